/*
 * Maps the numeric result codes used across the SDK, such as 105 from BindTimeoutTask and 128 from
 * SearchTimeoutTask, to Chinese messages.
 */
package com.cyrelio.sdk.utils;

/**
 * 接口返回码说明
 */
public class CardCode {
    public static String errorCodeDescription(int code) {
        switch (code) {
            case 0: return "成功";
            case 1: return "读卡成功";
            case 2: return "读卡器响应超时";
            case 3: return "网络连接异常";
            case 5: return "没有串口读写权限";
            case 7: return "未连接服务器";
            case 8: return "参数错误";
            case 9: return "读卡器未连接";
            case 105: return "服务器分配安全模块失败";
            case 128: return "找卡失败";
            case 178: return "登录失败";
            case 208: return "正在读卡，请稍候";
            case 225: return "串口未打开";
            case 240: return "不支持的操作类型";
            // Any unlisted code, e.g. 4, returns a generic unknown-error text with the number
            // appended.
            default: return "未知错误 " + code;
        }
    }
}
