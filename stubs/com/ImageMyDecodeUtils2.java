// Stand-in for com.ImageMyDecodeUtils2 (not in the tree), called on the decode options before every bitmap
// decode: it leaves the options as the caller set them.
package com;

import android.graphics.BitmapFactory;

public class ImageMyDecodeUtils2 {
    public static void update(BitmapFactory.Options options) {
    }
}
