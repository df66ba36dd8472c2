/*
 * Helpers that turn errors into PushException and find the root cause of an exception chain. Every
 * error method throws on each call and never returns normally; none declares throws, so
 * PushException must be unchecked.
 */
package com.ai.mobile.im.util;

/**
 * 推送框架异常处理工具类
 */
public class PushUtility
{
    /**
     * 判断异常类型抛出异常
     * 
     * @throws PushException
     */
    public static void error(Throwable exception)
    {
        // An existing PushException is rethrown unchanged so it is not wrapped twice; any other
        // throwable becomes the cause of a new one.
        if(exception instanceof PushException)
        {
            throw (PushException) exception;
        }
        throw new PushException(exception);
    }

    /**
     * 指定不同异常类型时抛出异常
     * 
     * @param exceptionInfo
     * @param exception
     * @throws PushException
     */
    public static void error(String exceptionInfo, Throwable exception)
    {
        throw new PushException(exceptionInfo, exception);
    }

    /**
     * 指定不同异常类型时抛出异常
     * 
     * @throws PushException
     */
    public static void error(String exceptionInfo)
    {
        throw new PushException(exceptionInfo);
    }
    
    
    /**
     * 指定不同异常类型时抛出异常
     * 
     * @throws PushException
     */
    public static void error(String message, String exceptionInfo)
    {
        throw new PushException(message, exceptionInfo);
    }

    /**
     * 获取最底层的异常（根原因）
     * @param throwable
     * @return
     */
    public static Throwable getBottomException(Throwable throwable)
    {
        // Follows getCause until it reaches a throwable with no cause; for example, A caused by B
        // caused by C returns C, and a null input returns null.
        Throwable bottomThrowable = null;
        if(throwable != null)
        {
            bottomThrowable = throwable;
            while(true)
            {
                if(bottomThrowable.getCause() != null)
                {
                    bottomThrowable = bottomThrowable.getCause();
                }
                else
                {
                    break;
                }
            }
        }
        return bottomThrowable;
    }
    
}
