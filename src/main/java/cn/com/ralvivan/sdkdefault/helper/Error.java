/*
 * Defines numeric result codes for port, Bluetooth, SAM and card operations, and GetErrorText maps
 * any int to a Chinese description. All codes share one numbering space, and some constants repeat
 * a value: ERR_FIND and ERR_CLOSE_SUCCESS are both 0x80, and ERR_SELECT and ERR_CLOSE_FAILD are
 * both 0x81. For such a value the text is whatever its single switch case gives. Several codes,
 * such as 0x05 and 0x21, exist only as literals inside the switch.
 */
package cn.com.ralvivan.sdkdefault.helper;

public class Error {
	// 通用错误代码
	public static final int ERR_PORT = 0x01;// 端口打开失败
	public static final int ERR_TIMEOUT = 0x02;// 接收数据超时
	public static final int ERR_PCCHECKSUM = 0x03;// 校验和错误

	// SAM错误代码
	public static final int ERR_SELECT = 0x81;// 选卡失败

	// PC错误代码
	public static final int ERR_ACKHEAD = 0xf2;// 报头错误
	public static final int ERR_ACKLEN = 0xf3;// 长度错误
	public static final int ERR_FILE = 0xf4;// 读写文件失败
	public static final int ERR_BUFTOSMALL = 0xf6;// 缓存太小
	public static final int ERR_BTREAD = 0xf7;// 读数据失败
	public static final int ERR_BTWRITE = 0xf8;// 写数据失败
	public static final int ERR_ICCMD = 0xf9;// IC卡应答错误

	// 应答的错误代码
	public static final int FIND_SUCCESS = 0x9f;// 寻卡成功
	public static final int ERR_FIND = 0x80;// 寻卡失败
	public static final int RC_SUCCESS = 0x90;// 成功
	/**
	 * Because this equals ERR_FIND, GetErrorText reports 0x80 as "寻卡失败", never as a successful
	 * close.
	 */
	public static final int ERR_CLOSE_SUCCESS = 0x80;// 断开连接成功
	/**
	 * Because this equals ERR_SELECT, GetErrorText reports 0x81 as "选卡失败".
	 */
	public static final int ERR_CLOSE_FAILD = 0x81;// 断开连接失败
	public static final int ERR_CONNECT_SUCCESS = 0x70;// 连接成功
	public static final int ERR_CONNECT_FAILD = 0x71;// 连接失败
	/**
	 * 返回错误代码对应的说明文本。代码中错误码与返回码通用，所以放一块
	 * 
	 * @param res 错误码或返回码
	 * @return 关联码的实际意义文本
	 */
	public static String GetErrorText(int res) {
		String result = "";
		// Zero and negative values are never looked up. They are all reported as photo decode
		// failures with the number appended, so -3 yields "相片解码失败:-3".
		if (res < 1) {
			result = "相片解码失败:" + Integer.toString(res);

		} else
			switch (res) {
			case ERR_PORT:// 0x01:
				result = "端口打开失败";
				break;
			case ERR_TIMEOUT:// 0x02:
				result = "PC接收数据超时";
				break;
			case ERR_PCCHECKSUM:// 0x03:
				result = "PC判断校验和错";
				break;
			case 0x05:
				result = "SAM串口不可用";
				break;

			case 0x10:
				result = "SAM判断校验和错";
				break;
			// 0x02 + 0x0f is a compile-time constant, 0x11, so it is valid as a case label.
			case ERR_TIMEOUT + 0x0f:// 0x11:
				result = "SAM接收超时";
				break;

			case 0x21: // 接收业务终端的命令错误
				result = "接收业务终端的命令错误";
				break;
			case 0x23:
				result = "越权操作";
				break;
			case 0x24:
				result = "无法识别的错误";
				break;

			case 0x31: // 卡认证机具失败
				result = "卡认证机具失败";
				break;
			case 0x32: // 机具认证卡失败
				result = "机具认证卡失败";
				break;
			case 0x33: // 信息验证错误
				result = "信息验证错误";
				break;
			case 0x34: // 尚未找卡，不能进行对卡的操作
				result = "尚未找卡，不能进行对卡的操作";
				break;

			case 0x40: // 无法识别的卡类型
				result = "无法识别的卡类型";
				break;
			case 0x41: // 读卡操作失败
				result = "读卡操作失败";
				break;
			case 0x47: // 取随机数失败
				result = "取随机数失败";
				break;
			case 0x60: // 自检失败，不能接收命令
				result = "自检失败，不能接收命令";
				break;
			case 0x66: // SAM没经过授权,无法使用
				result = "SAM没经过授权,无法使用";
				break;
			// 0x70 and 0x71 sit in the same switch as the card and SAM status values, so these two
			// numbers always get the Bluetooth texts.
			case ERR_CONNECT_SUCCESS:// 蓝牙连接成功
				result = "蓝牙连接成功";
				break;
			case ERR_CONNECT_FAILD:// 蓝牙连接失败
				result = "蓝牙连接失败";
				break;
			case ERR_FIND:// 0x80:
				result = "寻卡失败";
				break;
			case ERR_SELECT:
				result = "选卡失败";
				break;
			case RC_SUCCESS:// 0x90:
				result = "操作成功";
				break;
			case 0x91:
				result = "卡中此项无内容";
				break;
			case FIND_SUCCESS:// 0x9f:
				result = "寻卡成功";
				break;
			case ERR_ACKHEAD:// 0xf2:
				result = "包头错误";
				break;
			case ERR_ACKLEN:// 0xf3:
				result = "应答长度错误";
				break;
			case ERR_FILE:// 0xf4:
				result = "读写文件失败";
				break;
			case ERR_BUFTOSMALL:// 0xf6:
				result = "缓冲区太小";
				break;
			case ERR_BTREAD:// 0xf7:
				result = "读蓝牙设备失败";
				break;
			case ERR_BTWRITE:// 0xf8:
				result = "写蓝牙设备失败";
				break;
			case ERR_ICCMD:// 0xf9:
				result = "IC卡应答错误";
				break;
			// Any positive code without a case, such as 0x04 or 0x22, falls through to here.
			default:
				result = "未知错误";
			}

		return result;

	}
}
