// Stand-in for the calls that stand where the ad SDKs' load() and show() calls were (com.PinkiePie, not in
// the tree): no ad is loaded or shown here, so each call does nothing and DianePieNull answers "not shown".
package com;

public class PinkiePie {
    public static void DianePie() {
    }

    public static boolean DianePieNull() {
        return false;
    }
}
