/*
 * Callback ScreenshotManager invokes with the path of a detected screenshot.
 */
package com.telvolix.screenshot.lib;

public interface OnScreenshotListener {
    void onScreenshot(String absolutePath);
}
