package com.renletro.swipe2;

import android.content.Context;

import com.newland.c.a_2;

/**
 * Every call forwards to one static delegate, so constructing a second reader replaces the
 * delegate used by all existing instances.
 */
public final class SwipeReader extends a_2 {
    // Shared by all instances; released and cleared by a()
    private static a_2 delegate = null;

    public SwipeReader(Context context, ReadListener readListener) {
        // Releases any earlier delegate before replacing it.
        if (delegate != null) {
            delegate.a();
        }
        delegate = a_2.a(context, readListener);
    }

    /**
     * Releases the delegate and clears it; later calls become no-ops returning false, and c()
     * reports STATE_IDLE.
     */
    @Override
    public void a() {
        if (delegate != null) {
            delegate.a();
        }
        delegate = null;
    }

    @Override
    public void a(int i) {
        if (delegate != null) {
            delegate.a(i);
        }
    }

    @Override
    public void a(boolean enabled) {
        if (delegate != null) {
            delegate.a(enabled);
        }
    }

    @Override
    public boolean a(byte[] data) {
        if (delegate != null) {
            return delegate.a(data);
        }
        return false;
    }

    @Override
    public boolean b() {
        if (delegate != null) {
            return delegate.b();
        }
        return false;
    }

    /**
     * After a() this reports STATE_IDLE, the state a released decoder is left in.
     */
    @Override
    public ReadState c() {
        if (delegate != null) {
            return delegate.c();
        }
        return ReadState.STATE_IDLE;
    }

    @Override
    public void d() {
        if (delegate != null) {
            delegate.d();
        }
    }

    @Override
    public void e() {
        if (delegate != null) {
            delegate.e();
        }
    }

    @Override
    public boolean f() {
        if (delegate != null) {
            return delegate.f();
        }
        return false;
    }
}
