/*
 * Other classes read and write these public static fields directly, and nothing here synchronizes
 * access, so callers must coordinate their threads.
 */
package com.pelvobex.SYDReader;

import com.pelvobex.packet.IdCardBuffers;

import java.util.ArrayList;

/**
 * Static state shared by the reader classes.
 */
public final class SharedState {

    public static final ArrayList items = new ArrayList<Object>();
    public static byte[] buffer = null;
    public static boolean ready = false;

    public static IdCardBuffers helper = new IdCardBuffers();

}
