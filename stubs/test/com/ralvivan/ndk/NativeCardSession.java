/*
 * Test-side stand-in for the work the closed native libraries (libbluenetcomm, libnfcnetcomm,
 * libotgnetcomm) do after Connect: on their own thread they have the Java side read the card's
 * files (On*ReadFileCallBack), fetch each file (On*GetFileCallBack), and hand back the card
 * record framed as the Java side parses it (On*Result), or report a card error (On*Error).
 * The remote secure-module server is not rebuilt: the record is assembled from the files as read.
 */
package com.ralvivan.ndk;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;

class NativeCardSession {

	interface ResultCallback {
		void onResult(byte[] file, int sign, byte[] dn);
	}

	static boolean connect(String ip, int port, final BooleanSupplier readFiles, final IntFunction<byte[]> getFile,
			final IntConsumer error, final ResultCallback result) {
		if (ip == null || ip.trim().isEmpty() || port <= 0) {
			return false;
		}
		Thread t = new Thread("netcomm") {
			@Override
			public void run() {
				if (!readFiles.getAsBoolean()) {
					error.accept(1);
					return;
				}
				byte[][] files = new byte[4][];
				for (int i = 0; i < files.length; i++) {
					files[i] = getFile.apply(i);
					if (files[i] == null || files[i].length < 4) {
						error.accept(1);
						return;
					}
				}
				result.onResult(record(files), 0, new byte[0]);
			}
		};
		t.setDaemon(true);
		t.start();
		return true;
	}

	/**
	 * [8-byte header, payload length LE at 4][payload]; the payload is 65-byte frames ([0][length
	 * LE][62 bytes], then [n][64 bytes]) carrying [AA AA AA 96 69 00 00 00 00 90][text length BE]
	 * [photo length BE][text][photo][00][trailer].
	 */
	static byte[] record(byte[][] files) {
		byte[] text = files[1], photo = files[2], trailer = files[0];
		ByteBuffer data = ByteBuffer.allocate(14 + text.length + photo.length + 1 + trailer.length);
		data.put(new byte[] { (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69, 0, 0, 0, 0, (byte) 0x90 });
		data.putShort((short) text.length).putShort((short) photo.length).put(text).put(photo).put((byte) 0).put(trailer);
		byte[] d = data.array();
		int frames = 1 + (d.length - 62 + 63) / 64;
		byte[] payload = new byte[65 * frames];
		int total = payload.length - 1;
		payload[1] = (byte) total;
		payload[2] = (byte) (total >> 8);
		System.arraycopy(d, 0, payload, 3, 62);
		for (int k = 1, at = 62; k < frames; k++, at += 64) {
			payload[65 * k] = (byte) k;
			System.arraycopy(d, at, payload, 65 * k + 1, Math.min(64, d.length - at));
		}
		ByteBuffer out = ByteBuffer.allocate(8 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
		out.putInt(0).putInt(payload.length).put(payload);
		return out.array();
	}
}
