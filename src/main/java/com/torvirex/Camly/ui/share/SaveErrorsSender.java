/*
 * Keeps diagnostic details of a save attempt as JSON in app settings and later reports a stored
 * record through ACRA as a handled exception. A save flow fills the fields with setters and
 * addLog, writes a snapshot with updateAction and erases it with clearAction. A record still
 * stored when send runs is reported, then cleared.
 */
package com.torvirex.Camly.ui.share;

import android.content.Context;
import android.text.TextUtils;

import com.torvirex.Camly.InitDI;
import com.torvirex.Camly.service.errors.HandledException;
import com.torvirex.Camly.utils.SettingsApp;
import com.google.gson.Gson;

import org.acra.ACRA;
import org.acra.ErrorReporter;

public class SaveErrorsSender {
    /**
     * Transient, so Gson skips these when serializing. Instances rebuilt by fromJson have them
     * null, which clearAction tolerates.
     */
    private transient Context context;
    private transient SettingsApp settingsApp;

    private String historyJson = "";
    private String originalSize = "";
    private String uri = "";
    private String log = "";
    private String target;
    private String sizeType;

    public SaveErrorsSender(Context context) {
        this.context = context;
        settingsApp = InitDI.Companion.injectSettingsApp();
    }

    /**
     * A null context returns before anything is read or cleared. Otherwise the key is cleared even
     * when parsing or reporting throws, because setString runs after the catch.
     */
    public static void send(Context context){
        if (context == null) return;

        SettingsApp settingsApp = InitDI.Companion.injectSettingsApp();
        String state;
        try {
            state = settingsApp.getString("SaveErrorsSender", "");

            if (!TextUtils.isEmpty(state)){
                SaveErrorsSender saveErrorsSender = new Gson().fromJson(state, SaveErrorsSender.class);
                sendErrorToAcra(context, saveErrorsSender);
            }
        }catch(Throwable e){
            e.printStackTrace();
        }
        settingsApp.setString("SaveErrorsSender", "");
    }

    private static final void sendErrorToAcra(Context context, SaveErrorsSender sse){
        if (context == null) return;
        if (sse == null) return;

        ErrorReporter errorReporter = ACRA.getErrorReporter();
        // The logType tag is attached only for this one report and removed after.
        errorReporter.putCustomData("logType", "save");

        String report = "";
        report += "\nuri = " + sse.uri;
        report += "\nsize = " + sse.originalSize;
        report += "\ntarget = " + sse.target;
        // target and sizeType have no initial value, so unset ones appear as "null" in the report
        // text.
        report += "\nsizeType = " + sse.sizeType;

        report += "\n\nlog = " + sse.log;
        report += "\n\nhistory = " + sse.historyJson;

        errorReporter.handleException(new HandledException(report));

        errorReporter.removeCustomData("logType");
    }

    public void addLog(String text){
        // Appends with no separator; the text stays in memory until updateAction stores it.
        this.log += text;
    }

    public void clearAction(){
        if (settingsApp != null) settingsApp.setString("SaveErrorsSender", "");
    }

    public void setHistoryJson(String historyJson) {
        this.historyJson = historyJson;
    }

    public void setOriginalSize(String originalSize) {
        this.originalSize = originalSize;
    }

    public void setSizeType(String sizeType) {
        this.sizeType = sizeType;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public void updateAction(){
        Gson gson = new Gson();
        // Overwrites the stored record with the current fields, including the accumulated log.
        // Unlike clearAction, this does not check settingsApp for null.
        settingsApp.setString("SaveErrorsSender", gson.toJson(this));
    }
}
