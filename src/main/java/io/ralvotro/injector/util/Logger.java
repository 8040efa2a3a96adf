/*
 * Writes debug lines to standard output and errors to standard error, tagged ones as "tag :
 * message".
 */
package io.ralvotro.injector.util;

/**
 * Prints to the build's output.
 */
public class Logger {
    public static void d(String msg) {
        System.out.println(msg);
    }

    public static void d(String tag, String msg) {
        System.out.println(tag + " : " + msg);
    }

    public static void e(String tag, String msg) {
        System.err.println(tag + " : " + msg);
    }
}
