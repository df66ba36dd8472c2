// Stand-in for the closed Newland audio-jack swiper decoder (com.newland.c.a_2, obfuscated names).
// A plain device stand-in: there is no audio to decode, so the bytes handed to a(byte[]) are taken
// as the decoded swipe. b() starts waiting for a swipe, d() stops, e() cancels, a() releases,
// c() gives the state, f() tells whether a read is under way, a(int) reports progress.
package com.newland.c;

import android.content.Context;

import com.renletro.swipe2.DecodeError;
import com.renletro.swipe2.ReadListener;
import com.renletro.swipe2.ReadState;

public abstract class a_2 {
	public static a_2 a(Context context, ReadListener listener) {
		return new Decoder(listener);
	}

	public abstract void a();

	public abstract void a(int i);

	public abstract void a(boolean enabled);

	public abstract boolean a(byte[] data);

	public abstract boolean b();

	public abstract ReadState c();

	public abstract void d();

	public abstract void e();

	public abstract boolean f();

	private static final class Decoder extends a_2 {
		private final ReadListener listener;
		private ReadState state = ReadState.STATE_IDLE;
		private boolean debug;

		Decoder(ReadListener listener) {
			this.listener = listener;
			listener.onReady();
		}

		public void a() {
			state = ReadState.STATE_IDLE;
			listener.onClose();
		}

		public void a(int progress) {
			listener.onProgress(progress);
		}

		public void a(boolean enabled) {
			debug = enabled;
		}

		public boolean a(byte[] data) {
			if (state != ReadState.STATE_WAITING_FOR_DEVICE && state != ReadState.STATE_RECORDING)
				return false;
			state = ReadState.STATE_DECODING;
			listener.onDecodeStart();
			if (data == null || data.length == 0) {
				listener.onDecodeError(DecodeError.DECODE_SWIPE_FAIL);
			} else {
				listener.onDataReceived(data, data.length);
				listener.onDecodeDone();
			}
			state = ReadState.STATE_IDLE;
			return true;
		}

		public boolean b() {
			if (state != ReadState.STATE_IDLE)
				return false;
			state = ReadState.STATE_WAITING_FOR_DEVICE;
			listener.onWaiting();
			return true;
		}

		public ReadState c() {
			return state;
		}

		public void d() {
			state = ReadState.STATE_IDLE;
		}

		public void e() {
			state = ReadState.STATE_IDLE;
			listener.onCancel();
		}

		public boolean f() {
			return state != ReadState.STATE_IDLE;
		}
	}
}
