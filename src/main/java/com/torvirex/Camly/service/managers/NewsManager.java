/*
 * Opens a news page in WebActivity at most once per news id: checkNews requests the latest news
 * through NewsInvoker and shows it only when its id is higher than the one stored in SettingsApp.
 */
package com.torvirex.Camly.service.managers;

import android.content.Context;
import android.text.TextUtils;

import com.torvirex.Camly.InitDI;
import com.torvirex.Camly.service.invokers.ApiListener;
import com.torvirex.Camly.service.invokers.NewsInvoker;
import com.torvirex.Camly.ui.shop.about.WebActivity;
import com.torvirex.Camly.utils.SettingsApp;

public class NewsManager {
    public void checkNews(final Context context) {
        checkNews(context, false);
    }

    public void checkNews(final Context context, final boolean isNewTask) {
        final SettingsApp settingsApp = InitDI.Companion.injectSettingsApp();
        // A negative stored id is reset to 0 and no request is made on this call; the next call
        // fetches normally.
        if (settingsApp.getNewsId() < 0) {
            settingsApp.setNewsId(0);
            return;
        }
        new NewsInvoker(context, new ApiListener<NewsInvoker.Responce>() {
            @Override
            public void onDataLoad(NewsInvoker.Responce data, Throwable error) {
                // Errors, and responses without an id or URL, are ignored silently.
                if (error != null)
                    return;
                if (data == null)
                    return;
                if (data.getId() == null)
                    return;
                if (TextUtils.isEmpty(data.getUrl()))
                    return;
                int id = data.getId();
                String url = data.getUrl();
                String headerColor = data.getHeaderColor();
                SettingsApp settingsApp = InitDI.Companion.injectSettingsApp();
                // The id is saved before the page is shown, so with stored 5 a response of 5 shows
                // nothing, while a response of 6 stores 6 and opens the page once.
                if (settingsApp.getNewsId() < id) {
                    settingsApp.setNewsId(id);
                    if (isNewTask)
                        WebActivity.showNewTask(context, url, headerColor);
                    else
                        WebActivity.show(context, url, headerColor);
                }
            }
        }).getNews();
    }
}
