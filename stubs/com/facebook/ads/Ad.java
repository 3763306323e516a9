// Stand-in for Facebook Audience Network (com.facebook.ads): see InterstitialAd.
package com.facebook.ads;

public interface Ad {
}
