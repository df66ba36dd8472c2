package com.brilavex;

/** 读卡结果 */
public enum globalEnum {
	GetDataSuccess,		// 读卡成功
	D_ERROR,			// 通讯错误/无数据
	D_VALIDATE_ERROR	// 从卡中读取文字内容验证出错
}
