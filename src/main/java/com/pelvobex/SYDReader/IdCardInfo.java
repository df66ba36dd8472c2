/*
 * Plain data holder for one card's decoded text fields and raw photo bytes; all fields are public
 * and can be changed after construction.
 */
package com.pelvobex.SYDReader;

/**
 * 身份证信息: 姓名, 性别, 民族, 出生, 地址, 证号, 签发机关, 生效日期, 截止日期, 备注, 照片(1024字节)
 */
public class IdCardInfo {
    public String name;
    public String sex;
    public String nation;
    public String birth;
    public String address;
    public String cardNo;
    public String authority;
    public String startDate;
    public String endDate;
    public String remark;
    public byte[] photo;

    /**
     * Arguments are stored as given, in field order and with no checks; the photo array is kept by
     * reference, not copied.
     */
    public IdCardInfo(String name, String sex, String nation, String birth, String address, String cardNo,
                      String authority, String startDate, String endDate, String remark, byte[] photo) {
        this.name = name;
        this.sex = sex;
        this.nation = nation;
        this.birth = birth;
        this.address = address;
        this.cardNo = cardNo;
        this.authority = authority;
        this.startDate = startDate;
        this.endDate = endDate;
        this.remark = remark;
        this.photo = photo;
    }
}
