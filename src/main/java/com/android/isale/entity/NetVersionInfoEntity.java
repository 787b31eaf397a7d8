/*
 * Holds a version reply: name, version, changelog, update time, build number, several install or
 * update links and a BinaryEntity. Only versionShort and installUrl can be read back; every other
 * field is reachable only through its setter. installUrl and install_url are separate fields, so a
 * value set on one is not seen through the other.
 */
package com.android.isale.entity;

import java.io.Serializable;

/** Version reply of the app host. */
public class NetVersionInfoEntity implements Serializable {

    private String name;

    private String version;

    private String changelog;

    private String updated_at;

    private String versionShort;

    /**
     * A primitive int, so it reads as 0 when the reply sets no build.
     */
    private int build;

    private String installUrl;

    private String install_url;

    private String direct_install_url;

    private String update_url;

    private BinaryEntity binary;

    public void setName(String name) {
        this.name = name;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setChangelog(String changelog) {
        this.changelog = changelog;
    }

    public void setUpdated_at(String updated_at) {
        this.updated_at = updated_at;
    }

    public String getVersionShort() {
        return versionShort;
    }

    public void setVersionShort(String versionShort) {
        this.versionShort = versionShort;
    }

    public void setBuild(int build) {
        this.build = build;
    }

    public String getInstallUrl() {
        return installUrl;
    }

    public void setInstallUrl(String installUrl) {
        this.installUrl = installUrl;
    }

    public void setInstall_url(String install_url) {
        this.install_url = install_url;
    }

    public void setDirect_install_url(String direct_install_url) {
        this.direct_install_url = direct_install_url;
    }

    public void setUpdate_url(String update_url) {
        this.update_url = update_url;
    }

    public void setBinary(BinaryEntity binary) {
        this.binary = binary;
    }
}
