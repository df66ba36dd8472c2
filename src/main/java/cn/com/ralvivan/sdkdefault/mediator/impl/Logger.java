package cn.com.ralvivan.sdkdefault.mediator.impl;

/**
 * 读卡线程使用的日志名, 与 DeviceLog 为同一个日志.
 */
public class Logger extends DeviceLog {
}
