/*
 * Holds the body of the version check reply as two strings, version and url, each with a plain
 * getter and setter.
 */
package com.android.isale.update;

/** The body of the version check reply. */
public class MobileVersion {

    private String version;

    private String url;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
