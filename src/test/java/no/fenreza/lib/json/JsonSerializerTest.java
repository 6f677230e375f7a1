/*
 * Tests JsonSerializer in both directions: a DataGroupNode tree is serialized and read back, and
 * hand-written JSON, good and bad, is read. read wraps a string as UTF-8 bytes and returns the
 * ParseResult from deSerialize, whose data and errors fields the tests check.
 */
package no.fenreza.lib.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;

import no.fenreza.lib.dm.DataGroupNode;
import no.fenreza.lib.dm.DataNode;
import no.fenreza.lib.dm.DataSerializer;
import no.fenreza.lib.dm.DataValueNode;
import no.fenreza.lib.dm.serialize.JsonSerializer;

public class JsonSerializerTest {
	JsonSerializer js = new JsonSerializer();

	DataSerializer.ParseResult read(String json) throws Exception {
		return js.deSerialize(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)), null);
	}

	/** Nested groups, arrays and escaped text are written and read back; \/ and \\uXXXX are resolved; an array inside an array and an exponent are read. */
	@Test
	public void roundTrip() throws Exception {
		DataGroupNode root = new DataGroupNode("");
		// Holds a quote, a backslash, a newline, a tab and a non-ASCII letter, all of which must
		// survive serializing and parsing.
		String text = "say \"hi\"\\ \n\tÅs";
		root.setValue("text", text);
		root.setValue("on", true);
		DataGroupNode pos = new DataGroupNode("pos");
		pos.setValue("lat", 59.83);
		root.addNode(pos);
		// Two group nodes with the same name leg become repeated entries and are read back as a
		// list of two.
		for (long i = 0; i < 2; i++) {
			DataGroupNode leg = new DataGroupNode("leg");
			leg.setValue("id", i);
			pos.addNode(leg);
		}
		// Two value nodes that are both named tag are added, so childNodes must count 2 after the
		// round trip.
		root.addNodeRaw(new DataValueNode("tag", "a")).addNodeRaw(new DataValueNode("tag", "b"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		js.serialize(root, out);
		// The output is decoded as UTF-8 here and encoded again by read.
		DataSerializer.ParseResult r = read(out.toString("UTF-8"));
		assertTrue(r.errors.toString(), r.errors.isEmpty());
		assertEquals(text, r.data.getString("text"));
		assertEquals(true, r.data.getBoolean("on"));
		DataGroupNode p = (DataGroupNode) r.data.getNodes("pos").get(0);
		assertEquals(59.83, p.getDouble("lat"), 0);
		List<DataNode> legs = p.getNodes("leg");
		assertEquals(2, legs.size());
		assertEquals(1L, ((DataGroupNode) legs.get(1)).getLong("id"));
		assertEquals(2, r.data.childNodes("tag"));
		DataGroupNode d = read("{ \"a\\\"b\" : \"x\\/y\\u00e6\\u20AC\", \"e\":[ ], \"n\":-1.5 }").data;
		assertEquals("x/yæ€", d.getString("a\"b"));
		assertEquals(-1.5, d.getDouble("n"), 0);
		// b must still read 4 after the nested array that comes before it.
		d = read("{\"a\":[[1,2],3],\"b\":4,\"c\":1e3}").data;
		assertEquals(4L, d.getLong("b"));
		assertEquals(1000.0, d.getDouble("c"), 0);
	}

	/** Bad or truncated input gives no data and one error, which the callers log. */
	@Test
	public void badInput() throws Exception {
		// The cases are: a missing closing brace, an unterminated string, the invalid escape \q, a
		// missing comma, a } that closes an array, and a top-level array.
		for (String bad : new String[] {"{\"a\":1", "{\"a\":\"x", "{\"a\":\"\\q\"}", "{\"a\":1 \"b\":2}", "{\"a\":[1,}", "[1]"}) {
			DataSerializer.ParseResult r = read(bad);
			assertNull(bad, r.data);
			assertEquals(bad, 1, r.errors.size());
		}
	}
}
