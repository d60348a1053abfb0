/*
 * Carries app update details: a download link, highlight text, platform, update time, a numeric
 * version code and a display version name, each with a getter and setter.
 */
package com.dorleno.entity;

public class UpdateObject {
    private String downloadUrl;
    private String highlight;
    private String platform;
    /**
     * updateTime is stored as text, with no parsing or validation here.
     */
    private String updateTime;
    /**
     * versionCode is a boxed Integer, so it is null until set. Comparing it with an int in that
     * state unboxes it and throws NullPointerException.
     */
    private Integer versionCode;
    private String versionName;

    public String getDownloadUrl() {
        return this.downloadUrl;
    }

    public String getHighlight() {
        return this.highlight;
    }

    public String getPlatform() {
        return this.platform;
    }

    public String getUpdateTime() {
        return this.updateTime;
    }

    public Integer getVersionCode() {
        return this.versionCode;
    }

    public String getVersionName() {
        return this.versionName;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public void setHighlight(String highlight) {
        this.highlight = highlight;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public void setVersionCode(Integer versionCode) {
        this.versionCode = versionCode;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }
}
