/*
 * Serializable base carrying an integer code that any caller can read but only subclasses and
 * same-package classes can set.
 */
package com.pelvobex.reader.transport;

import java.io.Serializable;

public abstract class CodedRecord
        implements Serializable
{
    private int code;

    public final int getCode()
    {
        return code;
    }

    protected final void setCode(int i)
    {
        code = i;
    }
}
