/*
 * Sends two datagrams with UdpUtil to a loopback receiver on a free port. One carries text; the
 * other passes null, which must arrive as an empty datagram.
 */
package com.ai.ipu.basic.net.udp;

import static org.junit.Assert.assertEquals;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UdpUtilTest {

	@Test
	public void sendDeliversTheTextAndNullAsAnEmptyDatagram() throws Exception {
		DatagramSocket receiver = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		try {
			// The 3-second timeout makes a lost datagram fail the test instead of blocking it.
			receiver.setSoTimeout(3000);
			DatagramPacket packet = new DatagramPacket(new byte[512], 512);

			UdpUtil.send("127.0.0.1", receiver.getLocalPort(), "log line 1");
			receiver.receive(packet);
			assertEquals("log line 1", new String(packet.getData(), 0, packet.getLength()));

			UdpUtil.send("127.0.0.1", receiver.getLocalPort(), null);
			receiver.receive(packet);
			assertEquals(0, packet.getLength());
		} finally {
			receiver.close();
		}
	}
}
