package com.sun.media.rtsptoolbox.util;

/**
 * Log output of the toolbox.
 */
public class Logging {

    /**
     * Writes the line to standard output.
     */
    public static void println(String line) {
        System.out.println(line);
    }
}
