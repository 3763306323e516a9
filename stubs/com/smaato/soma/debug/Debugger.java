// Stand-in for the Smaato SOMA ads SDK (com.smaato.soma), which no registry serves.
package com.smaato.soma.debug;

public class Debugger {
    public static void setDebugMode(int level) {
    }
}
