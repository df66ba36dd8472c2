/*
 * Holds one process-wide instance that hands out the connect and message processers. Each getter
 * builds the default implementation the first time it is called if nothing was injected. An init
 * call must therefore come before the first get to take effect, and a later init simply replaces
 * the stored object.
 */
package com.ai.mobile.im.util;

import android.content.Context;

import com.ai.mobile.im.codec.IMessageProcesser;
import com.ai.mobile.im.codec.impl.MessageProcesser;
import com.ai.mobile.im.connect.IConnectProcesser;
import com.ai.mobile.im.connect.impl.ConnectProcesser;

/**
 * 编解码器连接处理器管理类
 */
public class ProcesserManager {

    private static ProcesserManager manager;

    private IConnectProcesser connectProcesser;
    private IMessageProcesser messageProcesser;

    private ProcesserManager() {
    }

    /**
     * Created lazily on the first call; every later call returns the same object.
     */
    public static ProcesserManager getInstance() {
        if (manager == null) {
            manager = new ProcesserManager();
        }
        return manager;
    }

    public void initConnectProcesser(IConnectProcesser connectProcesser) {
        this.connectProcesser = connectProcesser;
    }

    /**
     * The context is used only when no connect processer is stored yet.
     */
    public IConnectProcesser getConnectProcesser(Context context) {
        if (this.connectProcesser == null) {
            this.connectProcesser = new ConnectProcesser(context);
        }
        return this.connectProcesser;
    }

    public void initMessageProcesser(IMessageProcesser messageProcesser) {
        this.messageProcesser = messageProcesser;
    }

    public IMessageProcesser getMessageProcesser() {
        if (this.messageProcesser == null) {
            this.messageProcesser = new MessageProcesser();
        }
        return this.messageProcesser;
    }
}
