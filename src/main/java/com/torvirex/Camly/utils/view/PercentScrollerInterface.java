/*
 * The calls other code makes on a PercentScroller, including View's visibility getter and setter,
 * which PercentScroller inherits.
 */
package com.torvirex.Camly.utils.view;

public interface PercentScrollerInterface {
    int getVisibility();
    void setListener(PercentScroller.Listener listener);
    void setPercent(double lutPower);
    void setFromZero(boolean zeroApproach);
    void setCountItems(int countLine);
    void setVisibility(int visibility);
    void setMultiplyIndex(final int multiplyIndex);
    double getPercent();
    boolean isFromZero();
}
