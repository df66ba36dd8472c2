/*
 * Holds what every reader test shares. The Robolectric config shadows the native comm libraries,
 * the serial port, USB and NFC tag access. A CardReaderDevice is made the active device, a
 * main-looper Handler records each message the readers post, and a free local port is picked for
 * the reader and photo servers. Helpers start a normal or a refusing photo server, wait for reader
 * threads to settle, and poll for a delivered message.
 */
package cn.com.ralvivan.mediator;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import android_serialport_api.ShadowSerialPort;
import cn.com.ralvivan.standin.CardReaderDevice;
import cn.com.ralvivan.standin.PhotoDecodeServer;
import cn.com.ralvivan.standin.ShadowNfcTagTechnology;
import cn.com.ralvivan.standin.ShadowReaderUsbConnection;
import cn.com.ralvivan.standin.ShadowRealTimeSleep;
import com.ralvivan.ndk.ShadowBluenetcomm;
import com.ralvivan.ndk.ShadowNfcnetcomm;
import com.ralvivan.ndk.ShadowOtgnetcomm;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The reader devices, native libraries and servers stand-ins shared by the reader tests. */
@Config(instrumentedPackages = { "com.ralvivan.ndk", "android_serialport_api", "app.framing" }, shadows = { ShadowBluenetcomm.class,
		ShadowNfcnetcomm.class, ShadowOtgnetcomm.class, ShadowRealTimeSleep.class, ShadowReaderUsbConnection.class,
		ShadowNfcTagTechnology.class, ShadowSerialPort.class })
public abstract class ReaderTestBase {

	final CardReaderDevice device = CardReaderDevice.sample();
	// messages keeps every what in arrival order, duplicates included. payloads keeps only the
	// last non-null obj for each what.
	final List<Integer> messages = new CopyOnWriteArrayList<Integer>();
	final Map<Integer, Object> payloads = new ConcurrentHashMap<Integer, Object>();
	final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			messages.add(msg.what);
			if (msg.obj != null) {
				payloads.put(msg.what, msg.obj);
			}
		}
	};
	protected Application app;
	/** Reader server port: port + 2 is the photo server. */
	int port;
	PhotoDecodeServer photoServer;

	@Before
	public void setUpReaderHost() throws Exception {
		// Phone-state and Bluetooth-connect permissions are granted up front so the readers can
		// use both.
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.BLUETOOTH_CONNECT);
		// The socket only finds a free port and is closed at once. port is set two below it, so
		// port + 2 (the photo server's port) is the one just seen free: if the system hands out
		// 40002, port is 40000.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort() - 2;
		}
		// The static active field now points at this test's device, replacing the previous test's.
		CardReaderDevice.active = device;
	}

	void startPhotoServer() throws Exception {
		photoServer = new PhotoDecodeServer(port + 2);
	}

	/** A photo server on port + 2 that refuses the photo (status 2); the caller closes it. */
	ServerSocket startRefusingPhotoServer() throws Exception {
		// Bound to loopback only, with a backlog of 5.
		final ServerSocket refusing = new ServerSocket(port + 2, 5, InetAddress.getByName("127.0.0.1"));
		new Thread() {
			@Override
			public void run() {
				try (Socket s = refusing.accept()) {
					// Reads the request (up to 8 bytes) and answers with 8 bytes whose first is
					// status 2. It then drains input until the reader closes the connection.
					s.getInputStream().read(new byte[8]);
					s.getOutputStream().write(new byte[] { 2, 0, 0, 0, 0, 0, 0, 0 });
					while (s.getInputStream().read() != -1) {
					}
				} catch (IOException e) {
					// the test is over
				}
			}
		}.start();
		return refusing;
	}

	@After
	public void stopPhotoServer() throws Exception {
		if (photoServer != null) {
			photoServer.close();
		}
	}

	/**
	 * The readers post to handlers their threads make once their loopers run: waits until no reader
	 * thread is still running.
	 */
	static final List<String> READER_THREADS = Arrays.asList("BlueTooth Handler", "NFCDevice Handler",
			"SerialPortCardReader Handler");

	// Polls at most 300 times at 10 ms, about three seconds. It returns once no thread with one of
	// these names is RUNNABLE, and after the last poll it returns without failing.
	static void awaitReaderThread() throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			Thread.sleep(10);
			boolean starting = false;
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				starting |= READER_THREADS.contains(t.getName()) && t.getState() == Thread.State.RUNNABLE;
			}
			if (!starting) {
				return;
			}
		}
	}

	/** Whether the handler got the message within five seconds (the readers post from their threads). */
	boolean delivered(int what) throws InterruptedException {
		// Up to 250 polls of 20 ms, five seconds in all. The main looper is idled each time so
		// messages posted from reader threads get handled and recorded.
		for (int i = 0; i < 250 && !messages.contains(what); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return messages.contains(what);
	}
}
