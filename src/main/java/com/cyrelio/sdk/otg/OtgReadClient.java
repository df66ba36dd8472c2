package com.cyrelio.sdk.otg;

import com.cyrelio.sdk.KaerReadClient;

/**
 * OTG（USB）读卡客户端：KaerReadClient 按此类型选用 OTG 的超时时间。
 */
public abstract class OtgReadClient extends KaerReadClient {
}
