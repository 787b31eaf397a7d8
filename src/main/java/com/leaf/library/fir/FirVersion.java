package com.leaf.library.fir;

/** Version reply of the fir.im app host (fields named as its JSON keys). */
public class FirVersion {

    private String name;
    private int version;
    private String versionShort;
    private String changelog;
    private String installUrl;

    public String getName() {
        return name;
    }

    public int getVersion() {
        return version;
    }

    public String getVersionShort() {
        return versionShort;
    }

    public String getChangelog() {
        return changelog;
    }

    public String getInstallUrl() {
        return installUrl;
    }
}
