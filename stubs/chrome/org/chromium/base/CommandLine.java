// Stand-in for Chrome's command line (Chrome is a host program, not rebuilt here): the switches
// that Chrome was started with.
package org.chromium.base;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class CommandLine {
    private final Set<String> a;

    public CommandLine(String... switches) {
        a = new HashSet<>(Arrays.asList(switches));
    }

    /**
     * Whether the switch was given.
     */
    public boolean c(String name) {
        return a.contains(name);
    }
}
