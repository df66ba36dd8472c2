/*
 * Declares only constants and no behaviour: string keys for contact data, settings and style
 * colours, an int request and result code pair, two default Chinese labels, and two pairs of int
 * flags for avatar shape and for normal versus WeChat-style layers.
 */
package com.sylaza.mobile.common.contacts.util;

/**
 * 通讯录常量类
 */
public class ContactsConstant {

	/**
	 * Some key values repeat the constant name in upper case while others are shorter camel-case
	 * strings, so refer to the constant rather than retyping the text.
	 */
	public final static String KEY_CONTACTS_DATA = "KEY_CONTACTS_DATA";
	public final static String KEY_RECORD_LIST = "recordList";
	public final static String KEY_NONE_TYPE_RECORD_LIST = "noneTypeRecordList";
	public final static String KEY_CONTACTS_SETTINGS = "KEY_CONTACTS_SETTINGS";
	public final static String KEY_HAS_CUSTOME_ID = "hasCustomeID";
	public final static String KEY_SELECT_RECORD = "KEY_SELECT_RECORD";
	public final static String KEY_NONE_TYPE_TEXT = "noneTypeText";
	public final static String KEY_WITH_IMAGE = "withImage";
	
	/** 样式参数 */
	public final static String KEY_GROUP_VIEW_BG_COLOR = "groupViewbgColor";
	public final static String KEY_CHILD_VIEW_NORMAL_BG_COLOR = "childViewNormalBgColor";
	public final static String KEY_CHILD_TEXT_COLOR = "childTextColor";
	public final static String KEY_GROUP_TEXT_COLOR = "groupTextColor";
	public final static String KEY_DIVIDER_COLOR = "dividerColor";	
	
	/**
	 * The two codes hold different values, so a returned result must be checked against
	 * RESULT_CODE, not REQUEST_CODE.
	 */
	public final static int REQUEST_CODE = 8001;
	public final static int RESULT_CODE = 80011;
	
	public final static String NONE_TYPE_TEXT = "功能";
	public final static String IMG_INFO = "图片";
	
	/** 联系人头像样式  */
	//方形
	public final static int RECT = 4081;
	//圆形
	public final static int ROUND = 4082;
	
	//标志：是显示普通层还是微信风格层
	public final static int NORMAL =  241;
	public final static int WE_CHAT  =  242;
}
