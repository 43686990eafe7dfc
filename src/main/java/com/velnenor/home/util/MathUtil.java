package com.velnenor.home.util;

/**
 * Utility methods for dealing with numbers.
 */
public class MathUtil {

    /**
     * Clamps a value to be inside the given bounds.
     *
     * @param num
     *            Number to clamp
     * @param min
     *            Smallest allowed number
     * @param max
     *            Largest allowed number
     * @return Original number or range limit if outside range
     */
    public static float clamp(float num, float min, float max) {
        // Expects min <= max; with min 5 and max 3, the value 4 returns 5 because the lower bound
        // is checked first. A NaN fails both comparisons and comes back as NaN.
        if (num < min) {
            num = min;
        } else if (num > max) {
            num = max;
        }
        return num;
    }

    /**
     * Clamps a value to be inside the given bounds.
     *
     * @param num
     *            Number to clamp
     * @param min
     *            Smallest allowed number
     * @param max
     *            Largest allowed number
     * @return Original number or range limit if outside range
     */
    public static int clamp(int num, int min, int max) {
        // Same ordering as the float version: with min 5 and max 3, the value 4 returns 5.
        if (num < min) {
            num = min;
        } else if (num > max) {
            num = max;
        }
        return num;
    }

    /**
     * Finds the largest number.
     *
     * @param a
     *            First number
     * @param b
     *            Second number
     * @param c
     *            Third number
     * @return The largest number of the three
     */
    public static int max(int a, int b, int c) {
        // Math.max is applied to the last two values first, then to a.
        return Math.max(a, Math.max(b, c));
    }

    /**
     * Finds the smallest number.
     *
     * @param a
     *            First number
     * @param b
     *            Second number
     * @param c
     *            Third number
     * @return The smallest number of the three
     */
    public static float min(float a, float b, float c) {
        // Math.min returns NaN if any of the three values is NaN.
        return Math.min(a, Math.min(b, c));
    }

}
