/*
 * Runnable that ends a read by passing a new IDCardItem with code 105 to the client's returnData.
 */
package com.cyrelio.sdk;

/**
 * 绑定 SAMV 超时：服务器未在时限内回复 BINDSAMV 时，以 105 结束读卡。
 */
class BindTimeoutTask implements Runnable {
    final KaerReadClient client;

    BindTimeoutTask(KaerReadClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        client.returnData(new IDCardItem(105));
    }
}
