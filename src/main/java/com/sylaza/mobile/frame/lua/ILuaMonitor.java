package com.sylaza.mobile.frame.lua;

/**
 * lua监控
 */
public interface ILuaMonitor {

    /**
     * 调试
     * @param msg
     * @throws Exception
     */
    public void debug(String msg) throws Exception;

    /**
     * 错误
     * @param error
     * @throws Exception
     */
    public void error(String error) throws Exception;

    /**
     * 跟踪
     * @param trace
     * @throws Exception
     */
    public void trace(String trace) throws Exception;
    
    /**
     * 获取lua错误信息
     * @return
     */
    public String getError();
    
    /**
     * 获取跟踪信息
     * @return
     */
    public String getTrace();
    
}
