/*
 * Covers the JSON-backed data map and the JSON writer: parsing nested objects and arrays, typed
 * reads, a round trip through toString and the writer's unfinished state.
 */
package com.valvalio.common.data.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.valvalio.common.json.JSONStringer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataMapTest {

	@Test
	public void nestedJsonRoundTripsAndReadsTyped() throws Exception {
		DataMap data = new DataMap("{\"a\":{\"b\":[1,\"x\\\"y\"]},\"n\":\"7\"}");
		// The string "7" is read as the int 7.
		assertEquals(7, data.getInt("n"));
		assertEquals("x\"y", ((DatasetList) ((DataMap) data.get("a")).get("b")).get(1));
		assertEquals(data, new DataMap(data.toString()));
		assertNull(data.getString("missing"));
	}

	@Test
	public void unbalancedWriterGivesNoText() throws Exception {
		JSONStringer stringer = new JSONStringer();
		stringer.object().key("k").array().value(1);
		// While an object or array is still open, the writer returns null instead of text.
		assertNull(stringer.toString());
		stringer.endArray().endObject();
		assertEquals("{\"k\":[1]}", stringer.toString());
	}
}
