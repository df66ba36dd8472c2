/*
 * Test stand-in for the ID-card / SIM reader hardware (Bluetooth, USB OTG, NFC and serial models).
 * It holds one ID card as the four files the reader exposes (0: trailer with Uuid, TimeTag and
 * SignStr; 1: 256-byte UTF-16LE text; 2: 1024-byte WLT photo; 3: fingerprint) and one SIM card,
 * and answers APDUs, length-prefixed stream frames and 64-byte USB packets from them.
 */
package cn.com.ralvivan.standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class CardReaderDevice {

	/** Device the USB, NFC and serial shadows talk to. */
	public static volatile CardReaderDevice active;

	private static final byte[] SW_OK = { (byte) 0x90, 0x00 };
	private static final int[] FILE_SIZES = { 320, 256, 1024, 1024 };

	public final byte[][] files = new byte[4][];
	public String serial = "ST710BM_0123456";
	public String iccid = "89860012345678901234";
	/** SIM EF 6F07 (IMSI); blank until a write. */
	public byte[] imsi = filled(9, 0xFF);
	/** false: the ID card is taken away and its commands get 6A82. */
	public volatile boolean cardPresent = true;
	public final List<String> apdus = Collections.synchronizedList(new ArrayList<String>());
	private byte[] current = new byte[0];
	private int simFile;

	/**
	 * fields: name, sex code, nation code, birth, address, number, authority, start, end (widths
	 * 15, 1, 2, 8, 35, 18, 15, 8, 8 characters).
	 */
	public CardReaderDevice(String[] fields, byte[] wlt, String uuid, String timeTag, String sign) {
		int[] widths = { 15, 1, 2, 8, 35, 18, 15, 8, 8 };
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < widths.length; i++) {
			text.append(String.format("%-" + widths[i] + "s", fields[i]));
		}
		files[0] = new byte[FILE_SIZES[0]];
		ByteArrayOutputStream trailer = new ByteArrayOutputStream();
		trailer.write(filled(5, 0xBB), 0, 5);
		for (String s : new String[] { uuid, timeTag, sign }) {
			byte[] b = s.getBytes(StandardCharsets.US_ASCII);
			trailer.write(b.length);
			trailer.write(b.length >> 8);
			trailer.write(b, 0, b.length);
		}
		System.arraycopy(trailer.toByteArray(), 0, files[0], 0, trailer.size());
		files[1] = Arrays.copyOf(String.format("%-128s", text).getBytes(StandardCharsets.UTF_16LE), FILE_SIZES[1]);
		files[2] = Arrays.copyOf(wlt, FILE_SIZES[2]);
		files[3] = new byte[FILE_SIZES[3]];
	}

	/** Replaces the Uuid/TimeTag/SignStr trailer by the other trailer kind, a 32-byte check code. */
	public void useCheckCode(String code) {
		Arrays.fill(files[0], (byte) 0);
		System.arraycopy(filled(5, 0xAA), 0, files[0], 0, 5);
		byte[] b = code.getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(b, 0, files[0], 5, Math.min(32, b.length));
	}

	public static CardReaderDevice sample() {
		byte[] wlt = new byte[1024];
		for (int i = 0; i < wlt.length; i++) {
			wlt[i] = (byte) (i * 7);
		}
		return new CardReaderDevice(new String[] { "张三", "1", "01", "19900102", "北京市东城区景山前街4号",
				"110101199001021234", "北京市公安局东城分局", "20200101", "20300101" }, wlt, "0123456789ABCDEF", "20261213",
				"SIGNATURE");
	}

	static byte[] filled(int n, int value) {
		byte[] b = new byte[n];
		Arrays.fill(b, (byte) value);
		return b;
	}

	static byte[] concat(byte[] a, byte[] b) {
		byte[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	static String hex(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte x : b) {
			s.append(String.format("%02X", x));
		}
		return s.toString();
	}

	/** Answers one APDU (response data followed by the status word). */
	public synchronized byte[] apdu(byte[] c) {
		apdus.add(hex(c));
		if (!cardPresent && c.length > 1 && (c[1] == (byte) 0xA4 || c[1] == (byte) 0xB0) && c[0] != (byte) 0xA0) {
			return new byte[] { 0x6A, (byte) 0x82 };
		}
		if (c.length >= 7 && c[0] == 0x00 && c[1] == (byte) 0xA4 && c[5] == 0x60) {
			current = files[Math.max(0, Arrays.asList(0x11, 0x12, 0x13, 0x21).indexOf((int) c[6]))];
			return c.length > 7 ? concat(current, SW_OK) : SW_OK;
		}
		if (c.length == 5 && c[0] == (byte) 0x80 && c[1] == (byte) 0xB0) {
			int offset = ((c[2] & 0xFF) << 8) | (c[3] & 0xFF);
			return concat(Arrays.copyOfRange(current, offset, offset + (c[4] & 0xFF)), SW_OK);
		}
		if (c.length >= 5 && c[0] == (byte) 0xA0) {
			switch (c[1]) {
			case (byte) 0xA4:
				// Every file id is accepted here; a GSM SIM answers 94 04 for a file it does not
				// hold.
				simFile = ((c[5] & 0xFF) << 8) | (c[6] & 0xFF);
				return new byte[] { (byte) 0x9F, 0x17 };
			case (byte) 0xB0:
				return concat(Arrays.copyOf(simFile == 0x2FE2 ? bcd(iccid) : simFile == 0x6F07 ? imsi : filled(0, 0), c[4] & 0xFF), SW_OK);
			// The answer here is all zeros; a GSM SIM gives the selected file's size, id and type.
			case (byte) 0xC0:
				return concat(new byte[c[4] & 0xFF], SW_OK);
			case (byte) 0xDC:
				return SW_OK;
			case (byte) 0xF4:
				imsi = Arrays.copyOfRange(c, 5, 14);
				return SW_OK;
			default:
			}
		}
		if (c.length > 0 && c[0] == (byte) 0xF2) {
			return SW_OK;
		}
		return new byte[] { 0x6D, 0x00 };
	}

	/** Digits packed two per byte with the nibbles swapped, as on the SIM. */
	static byte[] bcd(String digits) {
		byte[] b = new byte[digits.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt("" + digits.charAt(2 * i + 1) + digits.charAt(2 * i), 16);
		}
		return b;
	}

	static byte[] withLength(byte[] r) {
		int n = r.length + 2;
		return concat(new byte[] { (byte) n, (byte) (n >> 8) }, r);
	}

	/**
	 * Answers one length-prefixed request frame: [len LE][AA AA AA 96 69][len BE][06 00 FF][APDU][00]
	 * or [len LE][APDU]. Returns null for frames the reader does not answer (stop, data chunks).
	 */
	public byte[] frame(byte[] f) {
		int total = (f[0] & 0xFF) | ((f[1] & 0xFF) << 8);
		if (f.length > 8 && f[2] == (byte) 0xAA && f[3] == (byte) 0xAA && f[4] == (byte) 0xAA && f[5] == (byte) 0x96
				&& f[6] == 0x69) {
			if (f.length > 12 && f[9] == 0x06 && f[10] == 0x00 && f[11] == (byte) 0xFF) {
				return withLength(apdu(Arrays.copyOfRange(f, 12, total - 1)));
			}
			if (f[9] == 0x03) {
				return withLength(serial.getBytes(StandardCharsets.US_ASCII));
			}
			return null;
		}
		return total > 2 ? withLength(apdu(Arrays.copyOfRange(f, 2, total))) : null;
	}

	/** Answers one 64-byte USB packet with zero-padded 64-byte packets. */
	public List<byte[]> usb(byte[] packet) {
		List<byte[]> out = new ArrayList<byte[]>();
		int total = (packet[0] & 0xFF) | ((packet[1] & 0xFF) << 8);
		byte[] reply = total >= 2 && total <= packet.length ? frame(Arrays.copyOf(packet, total)) : null;
		for (int i = 0; reply != null && i < reply.length; i += 64) {
			out.add(Arrays.copyOf(Arrays.copyOfRange(reply, i, Math.min(reply.length, i + 64)), 64));
		}
		return out;
	}

	/**
	 * Serves a Bluetooth socket: reads frames from the socket's output sink and writes the answers
	 * to its input feeder. A pipe refuses writes while no reader thread is alive, so a refused
	 * answer is retried until the reader's next read.
	 */
	public Thread attach(final InputStream sink, final OutputStream feeder) {
		Thread t = new Thread("reader-device") {
			@Override
			public void run() {
				ByteArrayOutputStream pending = new ByteArrayOutputStream();
				byte[] buf = new byte[2048];
				while (true) {
					int n;
					try {
						n = sink.read(buf);
					} catch (IOException e) {
						n = 0;
						pause();
					}
					if (n < 0) {
						return;
					}
					pending.write(buf, 0, n);
					byte[] all = pending.toByteArray();
					int used = 0;
					while (all.length - used >= 2) {
						int len = (all[used] & 0xFF) | ((all[used + 1] & 0xFF) << 8);
						if (len < 2 || all.length - used < len) {
							break;
						}
						byte[] reply = frame(Arrays.copyOfRange(all, used, used + len));
						used += len;
						if (reply != null && !send(feeder, reply)) {
							return;
						}
					}
					pending.reset();
					pending.write(all, used, all.length - used);
				}
			}
		};
		t.setDaemon(true);
		t.start();
		return t;
	}

	private static boolean send(OutputStream feeder, byte[] reply) {
		for (int i = 0; i < 2000; i++) {
			try {
				feeder.write(reply);
				feeder.flush();
				return true;
			} catch (IOException e) {
				pause();
			}
		}
		return false;
	}

	private static void pause() {
		try {
			Thread.sleep(2);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
