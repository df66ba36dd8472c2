// Stand-in for a Bluetooth ID/SIM card reader (the device behind com.brisara.client.BtReaderClient
// and com.brilavex.BtReaderClient), on Robolectric's ShadowBluetoothSocket: it reads the frames the
// code writes (A5 A5 frames with XOR check; 8x0x55 + 0x04 frames with CRC16) and answers each from
// the data it was given for that command, framed the same way; unknown commands get no answer.
package com.brisara.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import com.pelvobex.packet.PacketCodec;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReaderDeviceStandIn extends Thread {
	private final InputStream fromCode;
	private final OutputStream toCode;
	private final Map<Integer, byte[]> answers = new ConcurrentHashMap<>();
	/** Frames received from the code, in order. */
	public final List<byte[]> received = new CopyOnWriteArrayList<>();
	private volatile boolean running = true;
	private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
	private final Queue<byte[]> outgoing = new ConcurrentLinkedQueue<>();

	/** Attaches to the (single) RFCOMM socket Robolectric hands out for the device with this address. */
	public ReaderDeviceStandIn(String mac) throws Exception {
		super("reader-device");
		BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)
				.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		ShadowBluetoothSocket shadow = Shadow.extract(socket);
		fromCode = shadow.getOutputStreamSink();
		toCode = shadow.getInputStreamFeeder();
		setDaemon(true);
	}

	/** Payload answered to an A5 A5 frame with this command byte (null: no answer). */
	public ReaderDeviceStandIn answerA5(int cmd, byte[] payload) {
		return answer(cmd & 0xff, payload);
	}

	/** Data answered to a 0x55 frame with this module and function number (null: no answer). */
	public ReaderDeviceStandIn answerUnicom(int module, int func, byte[] data) {
		return answer(0x10000 | (module & 0xff) << 8 | (func & 0xff), data);
	}

	private ReaderDeviceStandIn answer(int key, byte[] data) {
		if (data == null)
			answers.remove(key);
		else
			answers.put(key, data);
		return this;
	}

	/** Bytes the device sends on its own (e.g. a card read by the module), sent from its thread. */
	public void push(byte[] raw) {
		outgoing.add(raw);
	}

	private void send(byte[] raw) throws Exception {
		toCode.write(raw);
		toCode.flush();
	}

	public void close() {
		running = false;
	}

	@Override
	public void run() {
		byte[] buf = new byte[2048];
		try {
			while (running) {
				byte[] out = outgoing.poll();
				if (out != null)
					send(out);
				int n = fromCode.available();
				if (n <= 0) {
					Thread.sleep(5);
					continue;
				}
				n = fromCode.read(buf, 0, Math.min(n, buf.length));
				pending.write(buf, 0, n);
				byte[] frame;
				while ((frame = takeFrame()) != null)
					handle(frame);
			}
		} catch (Exception e) {
			if (running)
				e.printStackTrace();
		}
	}

	private byte[] takeFrame() {
		byte[] d = pending.toByteArray();
		int total;
		if (d.length >= 6 && (d[0] & 0xff) == 0xa5 && (d[1] & 0xff) == 0xa5)
			total = 7 + ((d[4] & 0xff) << 8) + (d[5] & 0xff);
		else if (d.length >= 11 && d[0] == 0x55)
			total = 12 + (d[9] & 0xff) + ((d[10] & 0xff) << 8);
		else
			return null;
		if (d.length < total)
			return null;
		byte[] frame = new byte[total];
		System.arraycopy(d, 0, frame, 0, total);
		pending.reset();
		pending.write(d, total, d.length - total);
		return frame;
	}

	private void handle(byte[] f) throws Exception {
		received.add(f);
		if ((f[0] & 0xff) == 0xa5) {
			byte x = f[2];
			for (int i = 3; i < f.length - 1; i++)
				x ^= f[i];
			byte[] payload = answers.get(f[3] & 0xff);
			if (x != f[f.length - 1] || payload == null)
				return;
			byte[] out = new byte[7 + payload.length];
			out[0] = out[1] = (byte) 0xa5;
			out[2] = f[2];
			out[3] = f[3];
			out[4] = (byte) (payload.length >> 8);
			out[5] = (byte) payload.length;
			System.arraycopy(payload, 0, out, 6, payload.length);
			byte y = out[2];
			for (int i = 3; i < out.length - 1; i++)
				y ^= out[i];
			out[out.length - 1] = y;
			send(out);
		} else {
			int n = f.length;
			char crc = com.pelvobex.packet.Crc16.crc16(f, 9, n - 12);
			byte[] data = answers.get(0x10000 | (f[12] & 0xff) << 8 | (f[13] & 0xff));
			if (f[n - 1] != 0x06 || f[n - 3] != (byte) crc || f[n - 2] != (byte) (crc >> 8) || data == null)
				return;
			byte[] out = new byte[17 + data.length];
			int len = PacketCodec.encodeSyncFrame(f[12], f[13], data, data.length, out);
			byte[] frame = new byte[len];
			System.arraycopy(out, 0, frame, 0, len);
			send(frame);
		}
	}
}
