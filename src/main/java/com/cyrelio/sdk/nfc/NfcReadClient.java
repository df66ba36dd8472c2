package com.cyrelio.sdk.nfc;

import com.cyrelio.sdk.KaerReadClient;

/**
 * NFC 读卡客户端：KaerReadClient 按此类型区分读卡方式（不需要 B 帧转换、没有进度），
 * 读卡结束时取消它自己的超时任务。
 */
public abstract class NfcReadClient extends KaerReadClient {
    /**
     * Called when a read ends, to cancel this client's own timeout tasks.
     */
    public abstract void removeCallbacks();
}
