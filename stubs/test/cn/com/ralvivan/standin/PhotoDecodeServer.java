/*
 * Test stand-in for the remote photo-decoding server (reader server port + 2): takes
 * [02 00 00 90][length LE 4][WLT] and answers [02 00 01 90][length LE 4][BMP], decoding with the
 * DecodeWlt stand-in; any other request gets the error reply [02 00 00 00][00 00 00 00].
 */
package cn.com.ralvivan.standin;

import cn.com.shptbm.idcr.DecodeWlt;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

public class PhotoDecodeServer implements AutoCloseable {

	private final ServerSocket server;

	public PhotoDecodeServer(int port) throws IOException {
		server = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread("photo-server") {
			@Override
			public void run() {
				while (!server.isClosed()) {
					try (Socket s = server.accept()) {
						serve(s);
					} catch (IOException e) {
						// next client
					}
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	private void serve(Socket s) throws IOException {
		DataInputStream in = new DataInputStream(s.getInputStream());
		OutputStream out = s.getOutputStream();
		byte[] head = new byte[8];
		in.readFully(head);
		ByteBuffer reply = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).put(new byte[] { 2, 0, 0, 0 }).putInt(0);
		if (Arrays.equals(Arrays.copyOf(head, 4), new byte[] { 2, 0, 0, (byte) 0x90 })) {
			byte[] wlt = new byte[ByteBuffer.wrap(head, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt()];
			in.readFully(wlt);
			File wltFile = File.createTempFile("photo", ".wlt");
			File bmpFile = new File(wltFile.getPath() + ".bmp");
			Files.write(wltFile.toPath(), wlt);
			if (new DecodeWlt().Wlt2Bmp(wltFile.getPath(), bmpFile.getPath()) > 0) {
				byte[] bmp = Files.readAllBytes(bmpFile.toPath());
				reply = ByteBuffer.allocate(8 + bmp.length).order(ByteOrder.LITTLE_ENDIAN);
				reply.put(new byte[] { 2, 0, 1, (byte) 0x90 }).putInt(bmp.length).put(bmp);
			}
			wltFile.delete();
			bmpFile.delete();
		}
		out.write(reply.array());
		out.flush();
		// the client closes the connection once it has the photo
		while (in.read() != -1) {
		}
	}

	@Override
	public void close() throws IOException {
		server.close();
	}
}
