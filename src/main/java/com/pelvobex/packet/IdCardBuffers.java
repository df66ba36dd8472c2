/*
 * Holds fixed-size, zero-filled byte buffers for card text, photo, signature and status fields, a
 * fresh set for each instance. Nothing here fills or reads them, so writers must stay within each
 * array's length.
 */
package com.pelvobex.packet;

// 各字段数据缓冲区（字节数组形式）
public final class IdCardBuffers {
    public byte[] cardManagerId;
    public byte[] samId;
    public byte[] issueAuthority;
    public byte[] validStart;
    public byte[] validEnd;
    public byte[] nationName;
    public byte[] nameText;
    public byte[] birthDate;
    public byte[] sexCode;
    public byte[] reserved4A;
    public byte[] reserved4B;
    public byte[] addressText;
    public byte[] photoKey;

    public byte[] extraInfo;
    public byte[] certData;


    public byte[] signerName;

    public byte[] signature;
    public byte[] fingerprintInfo;
    public byte[] fingerprintFlags;
    public byte[] statusBytes;
    public byte[] deviceInfo;
    public byte[] cardFlags;
    public byte[] versionBytes;


    /**
     * Sizes are fixed here: most text fields get 21 or 31 bytes, photoData and signature get 256,
     * and versionBytes gets 2.
     */
    public IdCardBuffers() {
        cardManagerId = new byte[21];
        samId = new byte[21];
        issueAuthority = new byte[31];
        validStart = new byte[31];
        validEnd = new byte[31];
        nationName = new byte[21];
        nameText = new byte[21];
        birthDate = new byte[4];
        sexCode = new byte[4];
        reserved4A = new byte[4];
        reserved4B = new byte[4];
        addressText = new byte[21];
        photoKey = new byte[16];
        photoData = new byte[256];
        extraInfo = new byte[31];
        certData = new byte[51];
        signerName = new byte[21];
        signerId = new byte[21];
        signature = new byte[256];
        fingerprintInfo = new byte[17];
        fingerprintFlags = new byte[8];
        statusBytes = new byte[7];
        deviceInfo = new byte[10];
        cardFlags = new byte[20];
        versionBytes = new byte[2];
    }

    /**
     * These are declared after the constructor, but having no initializer they keep the arrays the
     * constructor assigned.
     */
    public byte[] photoData;
    public byte[] signerId;
}
