package com.cyrelio.sdk.union;

import com.cyrelio.sdk.KaerReadClient;

/**
 * 蓝牙读卡客户端：KaerReadClient 按此类型区分读卡方式（不需要 B 帧转换、重试次数）。
 */
public abstract class BtReadClient extends KaerReadClient {
}
