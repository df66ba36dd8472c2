package cn.com.ralvivan.model;

/**
 * Plain holder for one card read; every field is public and no field is set here, so any may still
 * be null when a reader hands it over.
 */
public class IdentityCard {
	public String TimeTag;           //卡信息的时间字符串
	public String type;              //卡类别
	public String DN;

	 public  String name;             //姓名
	 public  String  sex;             //性别
	 public  String  ehtnic;          //民族
	 public  String  birthday;        //出生日期
	 public  String  address;         //住址
	 public  String number;           //身份证号码
	 public  String  signedBy;        //签发机关
	 public  String  startDate;       //使用期限开始日期
	 public  String  endDate;         //使用期限结束日期
	 public  String  enname;          //英文姓名
	 public  String  Uuid;                 //物理卡号
	 public  String  SAMID;               //samid
	 public  String  version;              //卡版本号
	 public  String  checkcode;            //校验码

	 public  String  pictureBase64;			//Base64格式的头像

	 public  byte[] picture;				//头像图片

	public byte[] Fingerprint;   // 指纹信息

	public String SignStr;  // 签名

	public byte[] picwlt;    // 最原始获取到的wlt文件

	 /**
	  * Raw reply kept beside the parsed fields so a caller can re-parse or log it when a field
	  * looks wrong.
	  */
	 public  byte[] originalBytes;                  //最原始的读卡返回的字节数据
	 public  String originalString;             //最原始的读卡返回的可读字符串
}
