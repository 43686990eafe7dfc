package com.velnenor.flix.debug;

import android.util.Log;

/**
 * Customizable logging helper.
 */
public class Logx {

    static boolean sClickable;
    static boolean sFastLogging;
    static String sLogTag;
    static boolean sLoggingEnabled;
    static String sPrefix;
    static boolean sShowMethodName;
    static boolean sShowThreadName;

    static {
        setLoggingEnabled(true);
        setLogTag(Logx.class.getSimpleName());
        setPrefix("###");
        setShowThreadName(true);
        setShowMethodName(true);
        setClickable(false);
        setFastLogging(false);
    }

    public static void d(final String message) {
        if (sLoggingEnabled) {
            Log.d(sLogTag, formatMessage(message, 2, true));
        }
    }

    public static void e(final String message) {
        if (sLoggingEnabled) {
            Log.e(sLogTag, formatMessage(message, 2, true));
        }
    }

    static String formatMessage(final String message, final int stackTraceLevel, final boolean showMethodInformation) {
        if (sFastLogging) {
            // Skips the prefix as well as the thread and method information.
            return message;
        }
        final StringBuilder sb = new StringBuilder();
        String messageNew = message;
        if (sPrefix.length() != 0) {
            sb.append(sPrefix);
            // Repeats the prefix after every line break so each logged line carries it.
            messageNew = messageNew.replace("\n", "\n" + sPrefix);
        }
        if (!showMethodInformation) {
            sb.append(messageNew);
            return sb.toString();
        }
        StackTraceElement stackTraceElement = null;
        // The clickable suffix also reads the stack element, so the stack is fetched when either
        // flag is set.
        final boolean getStackTrace = sShowMethodName || sClickable;
        if (getStackTrace) {
            // Index 0 is formatMessage, 1 is the public d, e or w method, and 2 is that method's
            // caller. Every public method must therefore call formatMessage directly. An extra
            // wrapper layer would report the wrapper instead of the user's code.
            stackTraceElement = new Throwable().getStackTrace()[stackTraceLevel];
        }
        if (!getStackTrace && !sShowThreadName) {
            sb.append(messageNew);
            return sb.toString();
        }
        if (sShowThreadName) {
            sb.append("[").append(Thread.currentThread().getName()).append("] ");
        }
        if (sShowMethodName) {
            final String stackTraceElementClassName = stackTraceElement.getClassName();
            final int stackTraceElementClassNameLastDotPos = stackTraceElementClassName.lastIndexOf('.');
            // With no dot, lastIndexOf returns -1 and the whole name is kept; "com.a.Foo$Bar"
            // gives "Foo$Bar".
            final int stackTraceElementClassNameDotAfterPos = stackTraceElementClassNameLastDotPos >= 0 ? stackTraceElementClassNameLastDotPos + 1 : 0;
            sb.append(stackTraceElementClassName.substring(stackTraceElementClassNameDotAfterPos))
                    .append(".").append(stackTraceElement.getMethodName()).append("()");
        }
        final int length = sb.length() - 1;
        // Drops a trailing space left by the prefix or thread name when no method name follows.
        // For example, "### [main] " becomes "### [main]" before ": msg" is added.
        if (length >= 0 && sb.charAt(length) == ' ') {
            sb.setLength(length);
        }
        sb.append(": ");
        sb.append(messageNew);
        if (sClickable) {
            final String spaces = "                                                                                                                                                              ";
            // Pads with spaces until the line reaches the length of the spaces string, or with 4
            // spaces if it is already longer. It then appends " at Class.method(File:line)" in the
            // form of a stack trace line.
            sb.append(spaces, 0, Math.max(4, spaces.length() - sb.length())).append(" at ")
                    .append(stackTraceElement.getClassName() + "." + stackTraceElement.getMethodName() + "(" + stackTraceElement.getFileName()
                            + ":" + stackTraceElement.getLineNumber()).append(")");
        }
        return sb.toString();
    }

    /**
     * If enabled, the stack trace element (class, method, file and line) is added to the end of the message.
     * Default is false.
     */
    public static void setClickable(final boolean clickable) {
        Logx.sClickable = clickable;
    }

    /**
     * If enabled, messages will be added to logs directly, without being formatted.
     * Default is false.
     */
    public static void setFastLogging(boolean fastLogging) {
        Logx.sFastLogging = fastLogging;
    }

    /**
     * Tag used in calls to {@link Log}.
     * Default is the simple name of class Logx, i.e. Logx.
     */
    public static void setLogTag(final String tag) {
        Logx.sLogTag = tag;
    }

    /**
     * Whether logging is enabled or not.
     * Default is true.
     */
    public static void setLoggingEnabled(boolean enabled) {
        Logx.sLoggingEnabled = enabled;
    }

    /**
     * Prefix used at the beginning of all messages.
     * Passing null or empty string will remove the prefix.
     * Default is ###.
     */
    public static void setPrefix(final String prefix) {
        // The trailing space separates the prefix from the text. Null and empty both become "",
        // which formatMessage treats as no prefix.
        Logx.sPrefix = prefix == null || prefix.length() == 0 ? "" : (prefix + " ");
    }

    /**
     * If enabled, the class and method name is added before the message, e.g. Logx.d(): The message.
     * Default is true.
     */
    public static void setShowMethodName(boolean show) {
        Logx.sShowMethodName = show;
    }

    /**
     * If enabled, the thread name is added before the message, e.g. [AsyncTask #1]: The message.
     * Default is true.
     */
    public static void setShowThreadName(final boolean show) {
        Logx.sShowThreadName = show;
    }

    public static void w(final String message) {
        if (sLoggingEnabled) {
            Log.w(sLogTag, formatMessage(message, 2, true));
        }
    }

    /**
     * Sometimes "simple" logs are required instead of more complex ones.
     * The methods in this class will only log the given messages (with the prefix), without thread or method names
     * included.
     */
    public static class Short {
        public static void d() {
            if (sLoggingEnabled) {
                Log.d(sLogTag, formatMessage("", 2, false));
            }
        }

        public static void d(final String message) {
            if (sLoggingEnabled) {
                Log.d(sLogTag, formatMessage(message, 2, false));
            }
        }

        public static void e(final String message) {
            if (sLoggingEnabled) {
                Log.e(sLogTag, formatMessage(message, 2, false));
            }
        }

        public static void i(final String message) {
            if (sLoggingEnabled) {
                Log.i(sLogTag, formatMessage(message, 2, false));
            }
        }

        public static void w(final String message) {
            if (sLoggingEnabled) {
                Log.w(sLogTag, formatMessage(message, 2, false));
            }
        }
    }
}
