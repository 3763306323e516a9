/*
 * The contract for an ad source: it loads through a listener callback, reports whether it is
 * ready, and shows at a named place.
 */
package com.torvirex.Camly.service.managers.ads;

public interface IAdsManager {

    void onDestroy();

    void load(Listener listener);

    boolean isLoaded();

    boolean show(String place);

    String getIdent();

    interface Listener {
        void onLoaded();

        void onFail();
    }

}
