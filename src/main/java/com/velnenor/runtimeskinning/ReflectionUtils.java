/*
 * Looks up declared fields and methods by name, makes them accessible and checks their type,
 * returning null when a member is missing or has an unsuitable type. invokeMethod does not throw
 * on invocation failure: it passes the error to an optional handler, logs it and returns null.
 */
package com.velnenor.runtimeskinning;

import android.util.Log;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

class ReflectionUtils {

    public static Field getField(Class<?> clazz, String name, Class<?> type) {
        Field field = null;
        try {
            // getDeclaredField only sees fields declared on clazz itself, not inherited ones.
            field = clazz.getDeclaredField(name);
            makeAccessible(field);
            // A type mismatch yields null; for example, asking for boolean.class on an int field
            // fails, because primitive classes only match themselves.
            if (!type.isAssignableFrom(field.getType())) {
                field = null;
            }
        } catch (NoSuchFieldException e) {
            // Field not found
        }
        return field;
    }

    public static Method getMethod(Class<?> clazz, String name, Class<?> retType, Class<?>... parameterTypes) {
        Method method = null;
        try {
            method = clazz.getDeclaredMethod(name, parameterTypes);
            makeAccessible(method);
            // Object.class would accept any reference return type, but not a primitive one.
            if (!retType.isAssignableFrom(method.getReturnType())){
                method = null;
            }
        } catch (NoSuchMethodException e) {
            // Method not found
        }
        return method;
    }

    public static <T> T invokeMethod(Method method, Object obj, Thread.UncaughtExceptionHandler exceptionHandler, Class<T> retType, Object... objects) {
        Object ret = null;
        try {
            // An InvocationTargetException wraps what the method itself threw and is handed on
            // still wrapped.
            ret = method.invoke(obj, objects);
        } catch (IllegalArgumentException e) {
            if (exceptionHandler != null) {
                exceptionHandler.uncaughtException(Thread.currentThread(), e);
            }
            Log.w("com.velnenor.runtimeskinning", "Error invoking " + method.getName(), e);
        } catch (IllegalAccessException e) {
            if (exceptionHandler != null) {
                exceptionHandler.uncaughtException(Thread.currentThread(), e);
            }
            Log.w("com.velnenor.runtimeskinning", "Error invoking " + method.getName(), e);
        } catch (InvocationTargetException e) {
            if (exceptionHandler != null) {
                exceptionHandler.uncaughtException(Thread.currentThread(), e);
            }
            Log.w("com.velnenor.runtimeskinning", "Error invoking " + method.getName(), e);
        }
        // After a failure ret is null, so this returns null.
        return retType.cast(ret);
    }

    private static void makeAccessible(AccessibleObject object) {
        if (!object.isAccessible()) {
            object.setAccessible(true);
        }
    }
}
