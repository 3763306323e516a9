package com.torvirex.Camly.ui.home.view.gallery

/** Adapts a Kotlin function to [Runnable]. */
internal class FunctionRunnable(private val function: () -> Any): Runnable {
    override fun run() {
        // The function's result is discarded, since Runnable returns nothing.
        function.invoke()
    }
}
