/*
 * Tests RpcClient's shared link. It refuses when a link is already open and returns one cached
 * client. finalize closes the link only once no module is marked open, and after that a new client
 * is made.
 */
package pax.util;

import static org.junit.Assert.*;

import com.pax.api.PiccManager;
import com.pax.api.p;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RpcClientTest {
	@Test
	public void getInstanceOpensTheLinkOnceAndClosesItWhenAllModulesAreClosed() throws Throwable {
		assertEquals(0, OsPaxApi.open_rpc());
		try {
			RpcClient.getInstance();
			fail("a link opened elsewhere is reported");
		} catch (p e) {
			assertEquals("ERROR_DATA_INITED", e.getMessage());
		}
		OsPaxApi.close_rpc();

		RpcClient client = RpcClient.getInstance();
		assertSame(client, RpcClient.getInstance());

		PiccManager picc = new PiccManager();
		// While picc is marked open, finalize keeps the client, so the cached instance survives.
		RpcClient.setModuleState(picc, true);
		client.finalize();
		assertSame(client, RpcClient.getInstance());

		RpcClient.setModuleState(picc, false);
		client.finalize();
		assertNotSame(client, RpcClient.getInstance());
	}
}
