/*
 * Runnable that holds an ImageViewInpaint2 and a shared AtomicBoolean and, when run, passes that
 * flag to the view's _lambda$onFingerUp$0$ImageViewInpaint2 method.
 */
package com.torvirex.Camly.ui.edit.view.retouch.inpaint.lines;

import java.util.concurrent.atomic.AtomicBoolean;

public final class ImageViewInpaint2FingerUpTask implements Runnable {
   private final ImageViewInpaint2 imageView;
   private final AtomicBoolean finished;

   public ImageViewInpaint2FingerUpTask(ImageViewInpaint2 imageView, AtomicBoolean finished) {
      this.imageView = imageView;
      this.finished = finished;
   }

   public final void run() {
      imageView._lambda$onFingerUp$0$ImageViewInpaint2(this.finished);
   }
}
