/*
 * Runnable that ends a read through readResult with code 128 and no data when it runs.
 */
package com.cyrelio.sdk;

/**
 * 选卡超时：读卡器未在时限内回复选卡命令时，以找卡失败（128）结束读卡。
 */
class SearchTimeoutTask implements Runnable {
    final KaerReadClient client;

    SearchTimeoutTask(KaerReadClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        client.readResult(128, null);
    }
}
