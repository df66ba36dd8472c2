/*
 * Listener the app implements to follow a reader client, one method per event kind.
 */
package com.cyrelio.sdk;

/**
 * 读卡客户端回调：连接状态（1-已连接 2-已断开）、读卡开始时间、读卡进度（0-100）。
 */
public interface OnClientCallback {
    void onConnectChange(int state);

    void preExcute(long startTime);

    void updateProgress(int progress);
}
