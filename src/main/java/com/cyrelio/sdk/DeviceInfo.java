/*
 * Plain holder for reader details; only readMode is set by the constructor, and every other field
 * starts null or zero until it is filled.
 */
package com.cyrelio.sdk;

/**
 * 读卡器设备信息。readMode：1-蓝牙 2-NFC 3-OTG 4-串口 5-其他；retCode 为 0 时信息有效。
 */
public class DeviceInfo {
    public int readMode;
    public int retCode;
    public String data;
    public String deviceType;
    public String hardwareVersion;
    public String softVersion;
    public byte[] id;

    public DeviceInfo(int readMode) {
        this.readMode = readMode;
    }

    @Override
    public String toString() {
        // id is shown by decoding its bytes with the platform default charset, or as null when
        // absent.
        return "DeviceInfo{readMode=" + readMode + ", retCode=" + retCode + ", data=" + data
                + ", deviceType=" + deviceType + ", hardwareVersion=" + hardwareVersion
                + ", softVersion=" + softVersion + ", id=" + (id == null ? null : new String(id)) + "}";
    }
}
