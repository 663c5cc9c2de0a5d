/*
 * Looks up the simple name of the class at a given depth of the current thread's stack and passes
 * it, with a message, to write. Because write does nothing, logging through this helper produces
 * no output.
 */
package com.privaria.utils;

public class LogHelper {

    public static void logWithCaller(String log){
        // Index 4 is meant to pass the frames of the stack walk itself, getCallerClassName and
        // logWithCaller; the exact count depends on the runtime's stack layout.
        String callerClassName = getCallerClassName(4);
        write(callerClassName, log);
    }

    public static String getCallerClassName(int num){
        String callerClassName = "";
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        // An out-of-range depth or a class that cannot be loaded returns the empty name.
        if (null != stackTraceElements && num >=0 && num < stackTraceElements.length ){
            String fullClassName = stackTraceElements[num].getClassName();
            try {
                Class<?> aClass = Class.forName(fullClassName);
                callerClassName = aClass.getSimpleName();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }

        return callerClassName;
    }

    public static void write(String tag, String msg){
        // No-op: nothing is written.
    }

}
