package com.velnenor.flix.debug;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Toast;

import com.velnenor.flix.components.Component;

import java.lang.ref.WeakReference;

/**
 * Provides access to various Flix related warnings. A warning is intended to convey information
 * that something seems to be wrong according to the current state of the library/app. The warning
 * may mean that something will not work as one might expect it to.
 *
 * <ul>
 *     <li>Independently configurable log and toast (and death) warnings</li>
 *     <li>Ancestry trees of components, displayed for specific warning types</li>
 *     <li>Enables and disables warnings globally</li>
 * </ul>
 *
 * Usage warnings are displayed based upon the settings of this class. Some warnings can be
 * disabled separately, and it is also possible to disable all warnings.
 *
 * @hide
 */
public class FlixUsageWarnings {

    /**
     * Enabled?
     */
    static boolean sEnabled = true;

    /**
     * Log warning penalty enabled?
     */
    static boolean sPenaltyLog = true;

    /**
     * Toast warning penalty enabled?
     */
    static boolean sPenaltyToast = false;

    /**
     * Death warning penalty enabled?
     */
    static boolean sPenaltyDeath = false;

    /**
     * Only warn once rather than every time warnings are generated?
     *
     * When this flag is turned on, any warnings that have been generated at least once will be
     * permanently disabled.
     */
    static boolean sNotifyOnlyOnce = false;

    /**
     * Show ancestry tree of component that caused the usage warnings?
     */
    static boolean sShowAncestors = true;

    /**
     * When logging stack traces, how long should they maximally be? Negative means no limit.
     */
    static int sStackTraceLength = 12;

    /**
     * Min time interval between two Log warnings.
     */
    static int sPenaltyLogInterval = 4000; // 4 seconds

    /**
     * Timestamp of the last Log warning penalty.
     */
    static long sPenaltyLogLastTime = Long.MIN_VALUE / 2; // super low (almost Long.MIN_VALUE)

    /**
     * Min time interval between two Toast warnings.
     */
    static int sPenaltyToastInterval = 4000; // 4 seconds

    /**
     * Timestamp of the last Toast warning penalty.
     */
    static long sPenaltyToastLastTime = Long.MIN_VALUE / 2; // super low (almost Long.MIN_VALUE)

    /**
     * Weak reference to Context (if toast warnings are used, set Context through setPenaltyToast)
     */
    static WeakReference<Context> sWeakContext;

    /**
     * Builds the text used in warnings to show where a component sits in the tree. The result
     * always starts with "Component: " and the component, and always ends with a newline. The
     * component must not be null, because its parent is read even when ancestors are hidden.
     */
    protected static String getAncestryTree(Component component) {
        String ancestryTree;
        if (sShowAncestors) {
            // The ancestors are counted first so the printing loop below can run a fixed number of
            // times. That way it never dereferences the null parent found past the root.
            int ancestors = 0;
            Component candidate = component.getParent();
            while (candidate != null) {
                ancestors++;
                candidate = candidate.getParent();
            }
            StringBuilder stringBuilder = new StringBuilder("Component: ").append(component);
            stringBuilder.append('\n');
            Component parent = component.getParent();
            // Each deeper ancestor gets two more leading spaces on top of the fixed 13. For a
            // component C with parent P and grandparent G the output is "Component: C", then 13
            // spaces and P, then 15 spaces and G.
            for (int i = 0; i < ancestors; i++) {
                for (int j = 0; j < i; j++) {
                    stringBuilder.append("  ");
                }
                stringBuilder.append("             ").append(parent).append('\n');
                // After the last iteration this becomes null, but the loop ends before it is used.
                parent = parent.getParent();
            }
            ancestryTree = stringBuilder.toString();
        } else {
            // With ancestry turned off the output still has the same first line and trailing
            // newline, so the warning messages that append it keep their layout.
            ancestryTree = "Component: " + component + "\n";
        }

        return ancestryTree;
    }

    /**
     * Globally enable or disable Flix usage warnings.
     *
     * @param enabled True if enabled.
     */
    public static void setEnabled(boolean enabled) {
        sEnabled = enabled;
    }

    /**
     * Set whether toast warnings will be used by the usage warnings.
     *
     * @param enabled True to display toast warnings, false if not.
     * @param interval Minimum time between warnings, in milliseconds.
     * @param context Application context.
     */
    public static void setPenaltyToast(boolean enabled, int interval, Context context) {
        sPenaltyToast = enabled;
        sPenaltyToastInterval = interval;
        // The context is held weakly so this static field does not keep it alive. Passing null
        // clears it. When the context is gone, toast warnings are skipped without error and their
        // throttle time is left unchanged.
        sWeakContext = context != null ? new WeakReference<>(context) : null;
    }

    /**
     * Create, and handle how the warning is to emerge, based on the current usage warning
     * settings.
     *
     * @param format String format of warning message.
     * @param args Any arguments belonging to format.
     */
    public static void usageWarn(String format, Object... args) {
        // Frame 0 is this method and frame 1 is the specific warning method that called it, such
        // as ComponentWarnings.drawNull. Frames from 2 onward show the code that triggered the
        // warning.
        StackTraceElement[] stackTraceArray = new Throwable().getStackTrace();
        String className = stackTraceArray[1].getClassName();
        int dotIndex = className.lastIndexOf('.');
        // Strips the package and turns nested-class separators into dots. For example
        // "com.velnenor.flix.debug.FlixUsageWarnings$ComponentWarnings" becomes
        // "FlixUsageWarnings.ComponentWarnings".
        String componentName = dotIndex != -1 ? className.substring(dotIndex + 1) : className;
        componentName = componentName.replace('$', '.');
        String methodName = stackTraceArray[1].getMethodName();
        // Both penalties are throttled against this uptime value. A penalty fires only when the
        // time is strictly later than its last time plus its interval. The last times start at
        // Long.MIN_VALUE / 2, so the first warning always passes and adding the interval cannot
        // overflow.
        long currentTime = SystemClock.uptimeMillis();

        // Warning based on the log penalty.
        if (sPenaltyLog && (currentTime > sPenaltyLogLastTime + sPenaltyLogInterval)) {
            Logx.Short.d("Usage warning: " + componentName + "." + methodName + "()");
            // Every line of the message is indented by four spaces, including those after embedded
            // newlines. The arguments are then formatted into the indented text.
            Logx.Short.d(String.format("    " + format.replace("\n", "\n    "), args));
            // The +2 skips frames 0 and 1, so exactly sStackTraceLength frames of the triggering
            // code are logged. With the default of 12 and a 30-frame trace, frames 2 to 13 are
            // printed. A negative length prints every frame from 2 on.
            int upperBound = sStackTraceLength < 0
                    ? stackTraceArray.length : Math.min(sStackTraceLength + 2, stackTraceArray.length);
            for (int i = 2; i < upperBound; i++) {
                Logx.Short.d("     at " + stackTraceArray[i].toString());
            }
            Logx.Short.d();
            // The timestamp moves only when something was logged, so suppressed warnings do not
            // extend the quiet period.
            sPenaltyLogLastTime = currentTime;
        }

        // Warning based on the toast penalty.
        if (sPenaltyToast && (currentTime > sPenaltyToastLastTime + sPenaltyToastInterval)) {
            Context context = null;
            if (sWeakContext != null) {
                context = sWeakContext.get();
            }
            if (context != null) {
                // The toast drops everything up to the first dot, so
                // "FlixUsageWarnings.ComponentWarnings" shows as "ComponentWarnings". With no dot,
                // indexOf returns -1 and the whole name is kept.
                Toast.makeText(context,
                        "Usage warning: " + componentName.substring(componentName.indexOf('.') + 1) + "." + methodName + "()",
                        Toast.LENGTH_LONG).show();
                // This is updated only when a toast was actually shown. If the context has been
                // collected, the next warning tries again right away.
                sPenaltyToastLastTime = currentTime;
            }
        }

        // Thrown if the death penalty is active.
        if (sPenaltyDeath) {
            // The death penalty is checked after logging and toasting and is not throttled. Every
            // warning that reaches this point throws, even while the log and toast penalties are
            // suppressed.
            throw new RuntimeException("Usage warning: " + componentName + "." + methodName + "()");
        }
    }

    /**
     * Specific usage warnings concerning other libraries than Flix.
     *
     * @hide
     */
    public static class PlatformWarnings {
        private static boolean sDisableReflectionAccessFailed = false;
        private static boolean sDisableAll = false;

        /**
         * Access to a field, method or constructor using reflection failed.
         */
        public static void reflectionAccessFailed() {
            // Every warning method follows the same order: its own disable flag and the class-wide
            // one first, then the global switch, then the only-once latch, then the output.
            if (sDisableReflectionAccessFailed || sDisableAll) {
                return;
            }

            if (!sEnabled) {
                return;
            }

            // The latch is set before usageWarn runs, so the warning stays disabled even if the
            // death penalty throws. Nothing in this class clears it again.
            if (sNotifyOnlyOnce) {
                sDisableReflectionAccessFailed = true;
            }

            usageWarn("Access to a field, method or constructor using reflection\n" +
                      "failed. Perhaps the internal structure of the target class has\n" +
                      "been changed. Please investigate if something needs to be done to\n" +
                      "the affected Flix code in order to retain the same functionality\n" +
                      "as before.");
        }
    }

    /**
     * Specific usage warnings concerning components.
     *
     * @hide
     */
    public static class ComponentWarnings {
        private static boolean sDisableNotPreparedForDrawing = false;
        private static boolean sDisableIllegalValue = false;
        private static boolean sDisableProjectionShouldBe3d = false;
        private static boolean sDisableScalingChildrenNotSupportedIn3d = false;
        private static boolean sDisableClippingNotSupportedIn3d = false;
        private static boolean sDisableBackgroundAlphaColorZero = false;
        private static boolean sDisableDrawNull = false;
        private static boolean sDisableAll = false;

        /**
         * Ensure that a value is a legal Flix value.
         *
         * @param value Flix value
         */
        public static void assertLegalValue(Component component, float value) {
            // Legal values lie within plus or minus 1e7, and the bounds themselves pass because
            // the comparisons are strict. Infinities fail the range test and NaN is caught
            // explicitly, since every comparison with NaN is false.
            if (value > 10000000f || value < -10000000f || Float.isNaN(value))
                illegalValue(component, value);
        }

        /**
         * Ensure that two values are legal Flix values.
         *
         * @param value1 Flix value
         * @param value2 Flix value
         */
        public static void assertLegalValues(Component component, float value1, float value2) {
            assertLegalValue(component, value1);
            assertLegalValue(component, value2);
        }

        /**
         * Ensure that three values are legal Flix values.
         *
         * @param value1 Flix value
         * @param value2 Flix value
         * @param value3 Flix value
         */
        public static void assertLegalValues(Component component, float value1, float value2, float value3) {
            assertLegalValue(component, value1);
            assertLegalValue(component, value2);
            assertLegalValue(component, value3);
        }

        /**
         * Ensure that four values are legal Flix values.
         *
         * @param value1 Flix value
         * @param value2 Flix value
         * @param value3 Flix value
         * @param value4 Flix value
         */
        public static void assertLegalValues(Component component, float value1, float value2,
                                             float value3, float value4) {
            assertLegalValue(component, value1);
            assertLegalValue(component, value2);
            assertLegalValue(component, value3);
            assertLegalValue(component, value4);
        }

        /**
         * Warns that a background color has been set with alpha equal to zero.
         *
         * @param color ARGB integer.
         */
        public static void backgroundColorAlphaZero(Component component, int color) {
            if (sDisableBackgroundAlphaColorZero || sDisableAll) {
                return;
            }

            if (!sEnabled) {
                return;
            }

            if (sNotifyOnlyOnce) {
                sDisableBackgroundAlphaColorZero = true;
            }

            // %08X prints the color as eight hex digits, so 0x00FF0000 appears with its zero alpha
            // byte visible.
            usageWarn("Component background color '0x%08X' was set, with zero alpha.\n" +
                      "It will not be rendered. Don't forget to include the alpha\n" +
                      "component in 0xAARRGGBB when setting a background color.\n" +
                      getAncestryTree(component), color);
        }

        /**
         * Clipping is enabled for this component, and it's currently drawn in 3D, either because
         * an ancestor or itself has enabled PROJECTION_3D. Clipping in 3D is not supported. But
         * there is a workaround if an ancestor has enabled 3D projection. Set the projection of
         * this component or its parent to PROJECTION_2D. This allows clipping to work correctly,
         * even if we are rotated in 3D.
         */
        public static void clippingNotSupportedIn3d(Component component) {
            if (sDisableClippingNotSupportedIn3d || sDisableAll) {
                return;
            }

            if (!sEnabled) {
                return;
            }

            if (sNotifyOnlyOnce) {
                sDisableClippingNotSupportedIn3d = true;
            }

            usageWarn("Clipping is enabled for this component, and it's currently drawn\n" +
                      "in 3D, either because an ancestor or itself has enabled\n" +
                      "PROJECTION_3D. Clipping in 3D is not supported. But there is a\n" +
                      "workaround if an ancestor has enabled 3D projection. Set the\n" +
                      "projection of this component or its parent to PROJECTION_2D.\n" +
                      "This allows clipping to work correctly, even if we are rotated\n" +
                      "in 3D.\n" + getAncestryTree(component));
        }

        /**
         * Disables drawn null check.
         */
        public static void disableDrawNull() {
            // Nothing in this class clears this flag, so the drawNull warning stays off from now
            // on.
            sDisableDrawNull = true;
        }

        /**
         * Disables not prepared for drawing checks.
         */
        public static void disableNotPreparedForDrawing() {
            // Nothing in this class clears this flag, so the notPreparedForDrawing warning stays
            // off from now on.
            sDisableNotPreparedForDrawing = true;
        }

        /**
         * Warns if a component is trying to draw itself, but doesn't have any data to draw.
         */
        public static void drawNull(Component component) {
            if (sDisableDrawNull || sDisableAll) {
                return;
            }

            if (!sEnabled) {
                return;
            }

            if (sNotifyOnlyOnce) {
                sDisableDrawNull = true;
            }

            usageWarn("Component was drawn, but it's invisible because it doesn't have\n" +
                      "any data to draw (i.e. a bitmap or text was null or had no size).\n" +
                      "It is bad practice to have a component which is visible but has\n" +
                      "no data, and it may impact performance.\n" +
                      getAncestryTree(component));
        }

        /**
         * An illegal value has been set.
         *
         * @param value Bad value.
         */
        public static void illegalValue(Component component, float value) {
            if (sDisableIllegalValue || sDisableAll) {
                return;
            }

            if (!sEnabled) {
                return;
            }

            // Unlike the other warnings, this one ignores the only-once setting. Every illegal
            // value warns again, limited only by the penalty throttles.
            usageWarn("A component has set an illegal value '%s'.\n" +
                    "Components may be drawn in unexpected places, or drawing could\n" +
                    "stop completely due to Canvas transforms failing, and not being\n" +
                    "able to recover.\n" +
                    getAncestryTree(component), value);
        }

        /**
         * Warns if a Component is trying to do an operation that requires it to be prepared
         * for drawing, but it's not.
         */
        public static void notPreparedForDrawing(Component component) {
            if (sDisableNotPreparedForDrawing || sDisableAll) {
                return;
            }

            if (!sEnabled) {
                return;
            }

            if (sNotifyOnlyOnce) {
                sDisableNotPreparedForDrawing = true;
            }

            usageWarn("Component is trying to do an operation that requires it to be\n" +
                    "prepared for drawing, but it's not. The operation may have been\n" +
                    "called on the wrong component, or the component actually needs to\n" +
                    "be prepared, using Component.prepareForDrawing().\n" +
                    getAncestryTree(component));
        }

        /**
         * This component is moved or rotated in 3D (moved in Z or rotated around X or Y axes), but
         * it is currently drawn in 2D. Set this component's or an ancestor's projection to
         * PROJECTION_3D in order to see the effects of 3D transformations on the component.
         */
        public static void projectionShouldBe3d(Component component) {
            if (sDisableProjectionShouldBe3d || sDisableAll) {
                return;
            }

            if (!sEnabled) {
                return;
            }

            if (sNotifyOnlyOnce) {
                sDisableProjectionShouldBe3d = true;
            }

            usageWarn("This component is moved or rotated in 3D (moved in Z or rotated\n" +
                    "around X or Y axes), but it is currently drawn in 2D. Set this\n" +
                    "component's or an ancestor's projection to PROJECTION_3D in order\n" +
                    "to see the effects of 3D transformations on the component.\n" +
                    getAncestryTree(component));
        }

        /**
         * Scaling is enabled for this component and its children. It's currently drawn in 3D,
         * either because an ancestor or itself has enabled PROJECTION_3D. Scaling cannot be
         * propagated to children when 3D projection is enabled, so this component's children will
         * not be automatically scaled with this component.
         */
        public static void scalingChildrenNotSupportedIn3d(Component component) {
            if (sDisableScalingChildrenNotSupportedIn3d || sDisableAll) {
                return;
            }

            if (!sEnabled) {
                return;
            }

            if (sNotifyOnlyOnce) {
                sDisableScalingChildrenNotSupportedIn3d = true;
            }

            usageWarn("Scaling is enabled for this component and its children. It's\n" +
                      "currently drawn in 3D, either because an ancestor or itself has\n" +
                      "enabled PROJECTION_3D. Scaling cannot be propagated to children\n" +
                      "when 3D projection is enabled, so this component's children will\n" +
                      "not be automatically scaled with this component.\n" +
                      getAncestryTree(component));
        }
    }

    /**
     * Specific usage warnings concerning scenes. Focused upon user input not reaching the scene
     * as it is expected to do.
     *
     * @hide
     */
    public static class SceneWarnings {
        private static boolean sDisableTouchEventNotConsumed = false;
        private static boolean sDisableTouchNotEnabled = false;
        private static boolean sDisableAll = false;

        /**
         * Disables touch event not consumed checks.
         */
        public static void disableTouchEventNotConsumed() {
            // Nothing in this class clears this flag, so the touchEventNotConsumed warning stays
            // off from now on.
            sDisableTouchEventNotConsumed = true;
        }

        /**
         * Disables touch not enabled at scene level checks.
         */
        public static void disableTouchNotEnabled() {
            // Nothing in this class clears this flag, so the touchNotEnabled warning stays off
            // from now on.
            sDisableTouchNotEnabled = true;
        }

        /**
         * Touch input event was not consumed by the scene, meaning that no subsequent motion or up
         * events that are part of the current touch gesture will be received.
         *
         * @param motionEvent What touch input triggered the warning.
         */
        public static void touchEventNotConsumed(MotionEvent motionEvent) {
            if (sDisableTouchEventNotConsumed || sDisableAll) {
                return;
            }

            if (!sEnabled) {
                return;
            }

            if (sNotifyOnlyOnce) {
                sDisableTouchEventNotConsumed = true;
            }

            // The event is formatted with %s, so a null event prints as "null" instead of failing.
            usageWarn("Touch event was not consumed by the scene. No further events\n" +
                    "from this touch gesture will be forwarded to the scene,\n" +
                    "because Android will consume them. If this is not the desired\n" +
                    "behavior, then please make sure that one of your touchable\n" +
                    "components consumes the event, or use\n" +
                    "Scene.setConsumeTouchEvents(true).\n" +
                    "Touch event: %s", motionEvent);
        }

        /**
         * Touch is not enabled at the scene level.
         */
        public static void touchNotEnabled() {
            if (sDisableTouchNotEnabled || sDisableAll) {
                return;
            }

            if (!sEnabled) {
                return;
            }

            if (sNotifyOnlyOnce) {
                sDisableTouchNotEnabled = true;
            }

            usageWarn("Touch is currently disabled a the scene level. This is most\n" +
                    "likely intentional, but could lead to confusion if it isn't.\n");
        }
    }

    /**
     * Specific usage warnings concerning the view wrapper root.
     *
     * A component view wrapper root must be set up in order for proper usage of view wrappers.
     *
     * @hide
     */
    public static class ViewWrapperWarnings {
        private static boolean sDisableViewWrappersRootNotSetup = false;
        private static boolean sDisableAll = false;

        /**
         * A ViewWrapper was added to scene, but the ViewWrapperRoot has not been set up. This means
         * that the View within the ViewWrapper will not get any updates or invalidates (because
         * it's not connected to the Android view hierarchy).
         *
         * For static views, whose content does not change, this normally doesn't matter. But if
         * your view needs to get updates, call SceneView.setupViewWrappers() before creating any
         * wrappers.
         */
        public static void viewWrappersRootNotSetUp(Component component) {
            if (sDisableViewWrappersRootNotSetup || sDisableAll) {
                return;
            }

            if (!sEnabled) {
                return;
            }

            if (sNotifyOnlyOnce) {
                sDisableViewWrappersRootNotSetup = true;
            }

            usageWarn("A ViewWrapper was added to scene, but the ViewWrapperRoot has\n" +
                    "not been set up. This means that the View within the ViewWrapper\n" +
                    "will not get any updates or invalidates (because it's not\n" +
                    "connected to the Android view hierarchy).\n" +
                    "For static views, whose content does not change, this normally\n" +
                    "doesn't matter. But if your view needs to get updates, call\n" +
                    "SceneView.setupViewWrappers() before creating any wrappers.\n" +
                    getAncestryTree(component));
        }
    }

    /**
     * Specific usage warnings concerning the layout functionality.
     *
     * @hide
     */
    public static class LayouterWarnings {
        private static boolean sDisablePlaceBeforeAddingToParent = false;
        private static boolean sDisableAll = false;

        /**
         * Layout was likely performed on a component before adding it to another component.
         * This may lead to confusion. For example, when later adding the component to another,
         * the component will be moved based on its new parent's position. If you place the
         * component against a future sibling, it shouldn't be any problem though). Any
         * unexpected placement of components may be an effect of this. If so, simply add
         * the component to its designated parent before placing it.
         */
        public static void placeBeforeAddingToParent(Component component) {
            if (sDisablePlaceBeforeAddingToParent || sDisableAll) {
                return;
            }

            if (!sEnabled) {
                return;
            }

            if (sNotifyOnlyOnce) {
                sDisablePlaceBeforeAddingToParent = true;
            }

            usageWarn("Layout was performed on a component before adding it to another\n" +
                    "component. This may lead to confusion. When later adding the\n" +
                    "component to another, it will be moved based on its new parent's\n" +
                    "position. (If the component is placed against a future sibling,\n" +
                    "it shouldn't be any problem though.)\n" +
                    "Any unexpected placement of components may be an effect of this.\n" +
                    "If so, simply add the component to its designated parent before\n" +
                    "placing it.\n" +
                    getAncestryTree(component));
        }
    }
}
