/*
 * Mutable bean with getter and setter pairs for a version name, numeric code and detail text;
 * getters return null or 0 until set.
 */
package com.cyrelio.sdk;

/**
 * SDK 版本信息
 */
public class VersionInfo {
    private String versionName;
    private int versionCode;
    private String versionDetail;

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getVersionDetail() {
        return versionDetail;
    }

    public void setVersionDetail(String versionDetail) {
        this.versionDetail = versionDetail;
    }
}
