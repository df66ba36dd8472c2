/*
 * Result of one read, built either from just an error code or from the raw reader response, whose
 * fields IDCardUtils fills; all fields are public and set directly.
 */
package com.cyrelio.sdk;

import android.graphics.Bitmap;

import com.cyrelio.sdk.utils.IDCardUtils;

/**
 * 身份证读卡结果。retCode 为 1 时读卡成功，其他值为错误码（见 CardCode）。
 */
public class IDCardItem {
    public int retCode;
    public String partyName;
    public String gender;
    public String genderCode;
    public String nation;
    public String nationCode;
    public String bornDay;
    public String certAddress;
    public String certNumber;
    public String certOrg;
    public String effDate;
    public String expDate;
    /** 证件类型：空-居民身份证 J-港澳台居民居住证 I-外国人永久居留证 */
    public String idCardType;
    public String englishName;
    public String passNumber;
    public String numberOfIssues;
    public Bitmap picBitmap;
    public byte[] picData;
    public String picBase64;
    public String timestamp;
    public String readUUID;
    public String uuid;
    public String procId;
    public String contentSign;
    public String photoSign;
    public String contentSignFields;
    public String photoSignFields;
    public String collectKey;
    public String deviceId;
    public String factoryId;
    public String Device_status;
    public String dn;
    public String nfcSignature;
    public String timeTag;

    /**
     * Only retCode is set, and every text field stays null, so callers check retCode before
     * reading them.
     */
    public IDCardItem(int retCode) {
        this.retCode = retCode;
    }

    /**
     * 由读卡器返回的完整读卡数据（命令 2 字节 + 状态 1 字节 + 长度 + 文字 + 照片 + 指纹）解析
     */
    public IDCardItem(byte[] data) {
        // retCode is set to 1 before parsing; getIDCardData fills the text fields, nation, gender
        // and picData but not picBitmap, picBase64 or the signature fields.
        this.retCode = 1;
        IDCardUtils.getIDCardData(this, data);
    }
}
