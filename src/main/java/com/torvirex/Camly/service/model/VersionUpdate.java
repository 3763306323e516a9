package com.torvirex.Camly.service.model;

/**
 * Answer of version.check: the newest version published.
 */
public class VersionUpdate {
    private String version;

    public String getVersion() {
        return version;
    }
}
