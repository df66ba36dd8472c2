// Replacement for the remote secure-module (SAM) decoding server that ReaderDriver/OtgCardReader
// talk to, on 127.0.0.1. Same frames as the readers (com.renletro.frame.CommandFrame). It checks the
// login (account and 3DES-encrypted password); after the open reply (0x90, or 0 from new-firmware
// readers) it authenticates the card by a challenge the reader must echo (-92), asks for the card
// block (-91: 256 bytes of text + photo) and answers -14 with the ID data laid out as the drivers
// read it: 3-byte header, text, 1 spare byte, photo length (2 bytes little-endian), photo, 3 bytes,
// 16-byte DN; 3DES-encrypted with the key when the client logged in (authorise).
package com.renletro.reader;

import com.renletro.crypto.CipherUtils;
import com.renletro.frame.AccessCommand;
import com.renletro.frame.CommandFrame;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.Arrays;

public class SamServer implements AutoCloseable {
	private final ServerSocket server;
	private final String account;
	private final String password;
	private final byte[] key;
	public final byte[] dn = new byte[16];

	public SamServer(String account, String password, byte[] key) throws Exception {
		this.account = account;
		this.password = password;
		this.key = key;
		new SecureRandom().nextBytes(dn);
		server = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(this::acceptLoop, "sam-server");
		t.setDaemon(true);
		t.start();
	}

	public int port() {
		return server.getLocalPort();
	}

	private void acceptLoop() {
		while (!server.isClosed()) {
			try {
				Socket s = server.accept();
				Thread t = new Thread(() -> serve(s), "sam-session");
				t.setDaemon(true);
				t.start();
			} catch (Exception e) {
				return;
			}
		}
	}

	private void serve(Socket s) {
		boolean encrypt = false;
		byte[] challenge = null;
		try (Socket socket = s) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			while (true) {
				CommandFrame req = CommandFrame.read(in);
				CommandFrame resp;
				if (req instanceof AccessCommand) {
					AccessCommand login = (AccessCommand) req;
					byte[] expected = new CipherUtils().encrypt(password.getBytes(), key);
					boolean ok = account.equals(login.get("ACCESS_ACCOUNT"))
							&& com.renletro.util.HexUtil.toHex(expected, expected.length).equals(login.get("ACCESS_PASSWORD"));
					encrypt = ok;
					resp = new AccessCommand().put("RESULT_CODE", ok ? 0 : 1).put("ACCESS_ID", ok ? "A" + port() : null);
				} else if (req.getStatus() != 0) {
					resp = new CommandFrame().setCommand((byte) -1);
				} else if (req.getCommand() == (byte) 0x90 || req.getCommand() == 0) {
					challenge = new byte[8];
					new SecureRandom().nextBytes(challenge);
					resp = new CommandFrame().setCommand((byte) -92).setData(challenge);
				} else if (req.getCommand() == (byte) -92) {
					resp = Arrays.equals(challenge, req.getData()) ? new CommandFrame().setCommand((byte) -91)
							: new CommandFrame().setCommand((byte) -1);
				} else if (req.getCommand() == (byte) -91 && req.getData().length >= 256) {
					resp = new CommandFrame().setCommand((byte) -14).setData(idData(req.getData(), encrypt));
				} else {
					resp = new CommandFrame().setCommand((byte) -1);
				}
				socket.getOutputStream().write(resp.toBytes());
				socket.getOutputStream().flush();
			}
		} catch (Exception e) {
			// client gone
		}
	}

	private byte[] idData(byte[] block, boolean encrypt) {
		int photoLen = block.length - 256;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { (byte) 0xAA, (byte) 0xAA, (byte) 0x96 }, 0, 3);
		out.write(block, 0, 256);
		out.write(0);
		out.write(photoLen & 0xFF);
		out.write(photoLen >> 8);
		out.write(block, 256, photoLen);
		out.write(new byte[3], 0, 3);
		out.write(dn, 0, 16);
		byte[] data = out.toByteArray();
		return encrypt ? new CipherUtils().encrypt(data, key) : data;
	}

	@Override
	public void close() throws Exception {
		server.close();
	}
}
