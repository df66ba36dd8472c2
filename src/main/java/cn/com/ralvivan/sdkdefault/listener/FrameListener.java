/*
 * Callback that SocketConnection's reader thread invokes with each reassembled frame.
 */
package cn.com.ralvivan.sdkdefault.listener;

public interface FrameListener {
//负责数据接收
    void onReceive(byte[] data);
}
