// Stand-in for the Appodeal ads SDK: see com.appodeal.ads.Appodeal.
package com.appodeal.ads.utils;

public class Log {
    public enum LogLevel { none, debug, verbose }
}
