/*
 * Sends non-fatal reports through the ACRA error reporter. The static helpers wrap a message,
 * intent details or a stack trace in a HandledException and pass it to handleException. The report
 * is tagged with logType "info" only while it is being sent.
 */
package com.torvirex.Camly.service.errors;

import android.content.Intent;
import android.net.Uri;

import com.torvirex.Camly.BaseApplication;
import com.torvirex.Camly.InitDI;
import com.torvirex.Camly.utils.Utils;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.acra.ACRA;
import org.acra.ErrorReporter;

public class HandledException extends Exception {

    private static final String KEY_LOG_TYPE = "logType";
    private static final String LOG_TYPE_INFO = "info";

    public HandledException(String message) {
        super(message);
    }

    /**
     * Appends the intent's data Uri resolved to a file path, or a fixed marker when the intent or
     * its Uri is null.
     */
    private static String getGalleryUrl(Intent data){
        if (data == null)
            return " Intent Path: intent null";

        Uri uri = data.getData();
        if (uri == null){
            return " Intent Path: uri null";
        }else
            return " Intent Path: " + Utils.getPathFromURI(BaseApplication.getInstance(), uri);
    }

    /**
     * Reads the setting that turns on logging for images that fail to open; any failure while
     * reading it counts as off.
     */
    public static final boolean isLogImageNotOpenException() {
        try{
            return InitDI.Companion.injectSettingsApp().getImageNotOpenExceptionLog();
        }catch (Throwable e){ e.printStackTrace(); }
        return false;
    }

    public static final void logHandled(String message, Intent data){
        ErrorReporter instance = ACRA.getErrorReporter();

        instance.putCustomData(KEY_LOG_TYPE, LOG_TYPE_INFO);

        message = message + " \n intent data:\n" + Utils.intentToString(data) + getGalleryUrl(data) + "\n";

        instance.handleException(new HandledException(message));

        // The tag is removed right after sending, because custom data stays on the reporter and
        // would otherwise mark later reports as info too.
        instance.removeCustomData(KEY_LOG_TYPE);
    }

    public static final void logHandledThrow(String message, Throwable e){
        try{
            ErrorReporter instance = ACRA.getErrorReporter();
            instance.putCustomData(KEY_LOG_TYPE, LOG_TYPE_INFO);


            // The trace is flattened into the message text, so the report carries it even though
            // the new exception is created without a cause.
            StringWriter writer = new StringWriter();
            PrintWriter printWriter = new PrintWriter(writer);
            e.printStackTrace(printWriter);
            String stacktrace = writer.toString();

            HandledException handledException = new HandledException(
                    ((message == null) ? "" : message) + "  " + stacktrace);
            instance.handleException(handledException);

            instance.removeCustomData(KEY_LOG_TYPE);

        }catch (Throwable ee){ ee.printStackTrace(); }
    }

    public static final void logHandledThrow(Throwable e){
        logHandledThrow(null, e);

    }
}
