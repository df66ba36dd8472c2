/*
 * Sends a long text through TestClient to a PushServer on a free local port. It then checks what
 * the client printed: the reply with the whole text echoed, and the elapsed-time line.
 */
import static org.junit.Assert.assertTrue;

import com.ai.mobile.im.server.PushServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TestClientTest {

	@Test
	public void sendPrintsServerReplyAndElapsedTime() throws Exception {
		PushServer server = new PushServer(0);
		StringBuilder data = new StringBuilder();
		// The 32-character block is appended 88 times, giving 2816 characters.
		while (data.length() < 2800) {
			data.append("2BC0A039329D8FF6F4CB8BAA71A45FED");
		}
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream out = System.out;
		// Standard output is swapped for an autoflushing UTF-8 buffer. It is restored in finally
		// before the client and server close, even if sending throws.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		TestClient client = new TestClient("127.0.0.1", server.getPort());
		try {
			client.connect();
			client.send(data.toString());
		} finally {
			System.setOut(out);
			client.close();
			server.close();
		}
		String text = printed.toString("UTF-8");
		assertTrue(text, text.startsWith("回传结果:("));
		assertTrue(text, text.contains("<type>reply</type>") && text.contains("<content>" + data + "</content>"));
		assertTrue(text, text.contains("程序运行时间(毫秒)： "));
	}
}
