/*
 * Plain holder for one identity card read, with no logic of its own. It has public mutable string
 * fields for the card's text data, the face image as Base64 and as bytes, fingerprint and wlt
 * bytes, and the raw bytes and string the read returned. Callers fill and read the fields
 * directly.
 */
package cn.com.ralvivan.model;

public class IdentityCardZ {
    public String TimeTag;           //卡信息的时间字符串
    public String type;
    public String dn;
    public String name;
    public String sex;
    public String ethnicity;
    public String authority;
    public String enname;
    public String cardNo;
    public String birth;
    public String address;
    public String period;
    public String pictureBase64;			//Base64格式的头像

    public byte[] Fingerprint;    // 指纹信息

    public String SignStr;  // 签名

    public String SAMID;

    public String Uuid;

    public String version;

    public String checkcode;

    public byte[] picwlt;
    public byte[] avatar;

    public byte[] originalBytes;                  //最原始的读卡返回的字节数据
    public String originalString;             //最原始的读卡返回的可读字符串
}
