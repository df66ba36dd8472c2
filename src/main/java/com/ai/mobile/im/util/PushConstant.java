/*
 * Shared constants for the push framework: the buffer size, the default message order, the
 * character set, the byte that separates messages, and the type names used for client events and
 * message kinds.
 */
package com.ai.mobile.im.util;

/**
 * 推送框架使用的常量类
 */
public class PushConstant {
    public static final int INIT_SIZE = 1024; // 初始化大小
    public static final int PUSH_DEFAULT_MESSAGE_ORDER = 1; // 默认消息顺序号
    public static final String PUSH_RECEIVE_ORDER = "PUSH_RECEIVE_ORDER"; // 客户端接收顺序号

    public static final String ENCODE = "UTF-8";// 默认字符集
    public static final byte MESSAGE_SEPARATE = 8;// 消息分隔符（backspace键）

    public static final String MSG_TYPE_999 = "999"; // 消息类型表示PC/WEB消息

    // ↓↓↓↓↓↓↓↓↓ 以下是自定义消息类型 ↓↓↓↓↓↓↓
    public static final String CLIENT_REGISTER = "client_register"; // 注册APP到服务器端
    public static final String CLIENT_UNREGISTER = "client_unregister"; // 从服务器端注销APP
    public static final String CLIENT_HEARTBEAT = "client_heartbeat"; // 客户端心跳信息数据类型
    public static final String CLIENT_SEND_TEXT = "client_send_text"; // 客户端向服务端发送文本消息数据类型
    public static final String CLIENT_SESSION_CLOSED = "client_session_closed"; // 从服务器端被动注销APP

    /**
     * Short names for message kinds, kept apart from the client_ event names above.
     */
    public static final String TYPE_REGISTER = "register"; // 注册消息类型名称
    public static final String TYPE_REPLY = "reply"; // 响应(回复)消息类型名称
    public static final String TYPE_TEXT = "text"; // 文本消息类型名称
    public static final String TYPE_FILE = "file"; // 文件消息类型名称

    /**
     * Read from the system properties once, when the class loads, so it holds the platform's line
     * separator at that moment.
     */
    public static final String LINE_SEPARATOR = System.getProperties()
            .getProperty("line.separator");
}
