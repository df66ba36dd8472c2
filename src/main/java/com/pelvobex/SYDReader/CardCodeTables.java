/*
 * Static lookups that turn numeric codes into Chinese display labels, one for ethnic group and one
 * for sex. Both are stateless switch tables, so they can be called from any thread.
 */
package com.pelvobex.SYDReader;

public final class CardCodeTables {
	/**
	 * Codes 1 through 56 each map to one named group. Any other value, including 0 and negatives,
	 * falls to the default generic minority label, so the result is never empty. For example,
	 * getNation(3) returns 回族 and getNation(57) returns 少数民族.
	 */
	public static String getNation(int nation) {
		String nationStr= "";
		switch(nation) {
		case 1:
			nationStr="汉族";
			break;
		case 2:
			nationStr="蒙族";
			break;
		case 3:
			nationStr="回族";
			break;
		case 4:
			nationStr="藏族";
			break;
		case 5:
			nationStr="维吾尔族";
			break;
		case 6:
			nationStr="苗族";
			break;
		case 7:
			nationStr="彝族";
			break;
		case 8:
			nationStr="壮族";
			break;
		case 9:
			nationStr="布依族";
			break;
		case 10:
			nationStr="朝鲜族";
			break;
		case 11:
			nationStr="满族";
			break;
		case 12:
			nationStr="侗族";
			break;
		case 13:
			nationStr="瑶族";
			break;
		case 14:
			nationStr="白族";
			break;
		case 15:
			nationStr="土家族";
			break;
		case 16:
			nationStr="哈尼族";
			break;
		case 17:
			nationStr="哈萨克族";
			break;
		case 18:
			nationStr="傣族";
			break;
		case 19:
			nationStr="黎族";
			break;
		case 20:
			nationStr="僳僳族";
			break;
		case 21:
			nationStr="佤族";
			break;
		case 22:
			nationStr="畲族";
			break;
		case 23:
			nationStr="高山族";	
			break;
		case 24:
			nationStr="拉祜族";
			break;
		case 25:
			nationStr="水族";
			break;
		case 26:
			nationStr="东乡族";
			break;
		case 27:
			nationStr="纳西族";
			break;
		case 28:
			nationStr="景颇族";
			break;
		case 29:
			nationStr="柯尔克孜族";
			break;
		case 30:
			nationStr="土族";
			break;
		case 31:
			nationStr="达斡尔族";
			break;
		case 32:
			nationStr="仫佬族";
			break;
		case 33:
			nationStr="羌族";
			break;
		case 34:
			nationStr="布朗族";
			break;
		case 35:
			nationStr="撒拉族";
			break;
		case 36:
			nationStr="毛难族";
			break;
		case 37:
			nationStr="仡佬族";
			break;
		case 38:
			nationStr="锡伯族";
			break;
		case 39:
			nationStr="阿昌族";
			break;
		case 40:
			nationStr="普米族";
			break;
		case 41:
			nationStr="塔吉克族";
			break;
		case 42:
			nationStr="怒族";
			break;
		case 43:
			nationStr="乌孜别克族";
			break;
		case 44:
			nationStr="俄罗斯族";
			break;
		case 45:
			nationStr="鄂温克族";
			break;
		case 46:
			nationStr="崩龙族";
			break;
		case 47:
			nationStr="保安族";
			break;
		case 48:
			nationStr="裕固族";
			break;
		case 49:
			nationStr="京族";
			break;
		case 50:
			nationStr="塔塔尔族";
			break;
		case 51:
			nationStr="独龙族";
			break;
		case 52:
			nationStr="鄂伦春族";
			break;
		case 53:
			nationStr="赫哲族";
			break;
		case 54:
			nationStr="门巴族";
			break;
		case 55:
			nationStr="珞巴族";
			break;
		case 56:
			nationStr="基诺族";
			break;
		default:
			nationStr="少数民族";
			break;
		}
		return nationStr;
	}
	
	/**
	 * Codes 0, 1, 2 and 9 give the labels for unknown, male, female and not stated; getGender(2)
	 * returns 女.
	 */
	public static String getGender(int gender) {
		// Starts as a single space rather than empty, and there is no default case, so any code
		// other than 0, 1, 2 or 9 returns " " and never null.
		String genderStr= " ";
		switch(gender) {
		case 0:
			genderStr="未知";
			break;
		case 1:
			genderStr="男";
			break;
		case 2:
			genderStr="女";
			break;
		case 9:
			genderStr="未说明";
			break;
		}
		return genderStr;
	}
	

}
