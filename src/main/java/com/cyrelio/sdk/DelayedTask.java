/*
 * Runnable that calls the client's cancelLatch when run, releasing callers waiting on it.
 */
package com.cyrelio.sdk;

/**
 * 延时任务：时间到后放开等待中的调用者。
 */
class DelayedTask implements Runnable {
    final KaerReadClient client;

    DelayedTask(KaerReadClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        client.cancelLatch();
    }
}
