/*
 * A concrete share screen whose behaviour all comes from ShareActivityBase.
 */
package com.torvirex.Camly.ui.share;

public class ShareActivity extends ShareActivityBase {
}
