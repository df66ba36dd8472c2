/*
 * Logs Lua debug, error and trace messages under the class's simple name, and keeps the latest
 * error and trace text so callers can read them back through the getters.
 */
package com.sylaza.mobile.frame.lua.impl;

import android.util.Log;

import com.sylaza.mobile.frame.lua.ILuaMonitor;

/**
 * 默认lua监控
 */
public class LuaMonitor implements ILuaMonitor {
    public final String TAG = LuaMonitor.class.getSimpleName();

    /**
     * Holds only the latest error; each error() call overwrites it, and it stays null until the
     * first call.
     */
    private String error;
    private String trace;

    public LuaMonitor() {
        super();
    }

    @Override
    public void debug(String msg) throws Exception {
        Log.d(TAG, msg);
    }

    @Override
    public void error(String error) throws Exception {
        Log.e(TAG, error);
        this.error = error;
    }

    @Override
    public void trace(String trace) throws Exception {
        // Trace text is logged at error level, like errors, and replaces the previously stored
        // trace.
        Log.e(TAG, trace);
        this.trace = trace;
    }

    @Override
    public String getError() {
        return error;
    }

    @Override
    public String getTrace() {
        return trace;
    }
}
