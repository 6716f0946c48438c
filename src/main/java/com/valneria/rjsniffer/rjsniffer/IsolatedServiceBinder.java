/*
 * Answers the binder's isRooted call by reading the mount table line by line and stopping at the
 * first line that contains any of Sniffer.ROOT_MARKERS. MOUNTS is a non-final static, and
 * SnifferTest points it at temporary files.
 */
package com.valneria.rjsniffer.rjsniffer;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class IsolatedServiceBinder extends IIsolatedService.Stub {

    // The mount table of the process this binder runs in.
    static String MOUNTS = "/proc/self/mounts";

    /**
     * True when a line of the mount table names one of Sniffer.ROOT_MARKERS. A table that can't be
     * read counts as not rooted.
     */
    @Override
    public boolean isRooted() {
        // Try-with-resources closes the reader on every exit, including the early return on the
        // first match.
        try (BufferedReader reader = new BufferedReader(new FileReader(MOUNTS))) {
            String line;
            while ((line = reader.readLine()) != null) {
                for (String marker : Sniffer.ROOT_MARKERS) {
                    if (line.contains(marker))
                        return true;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached when no line matched or the table could not be opened or read.
        return false;
    }
}
