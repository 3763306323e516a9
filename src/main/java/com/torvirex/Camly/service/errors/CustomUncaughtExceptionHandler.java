/*
 * Installs itself as the process-wide default crash handler, wrapping whatever handler was set
 * before. On each uncaught exception it increments a stored crash counter, prints the trace, and
 * then passes the crash to the wrapped handler so that handler still runs. Each call to init wraps
 * the current handler again, so calling init twice would count every crash twice.
 */
package com.torvirex.Camly.service.errors;

import android.app.Application;

import com.torvirex.Camly.InitDI;
import com.torvirex.Camly.utils.SettingsApp;

public class CustomUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    private Thread.UncaughtExceptionHandler oldHandler;

    private Application application;
    public CustomUncaughtExceptionHandler(Thread.UncaughtExceptionHandler oldHandler, Application application) {
        this.oldHandler = oldHandler;
        this.application = application;
    }

    public static void init(Application application){
        Thread.UncaughtExceptionHandler oldHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new CustomUncaughtExceptionHandler(oldHandler, application));
    }

    public void incCrashesCount(){
        if (application == null)
            return;
        // Failures are swallowed here so the crash still reaches the wrapped handler afterwards.
        try {
            SettingsApp settingsApp = InitDI.Companion.injectSettingsApp();
            settingsApp.setCrashesCount(settingsApp.getCrashesCount() + 1);
        }catch (Throwable e){ e.printStackTrace(); }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {

        incCrashesCount();

        ex.printStackTrace();

        if (oldHandler != null)
            oldHandler.uncaughtException(thread, ex);
    }
}
