/*
 * Unit test of DataModel that builds a nav group with speed 3 from metadata, then checks a
 * handle's value and its subscriber calls across a commit and a cancel.
 */
package no.fenreza.lib.dm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import no.fenreza.lib.log.Flog;

public class DataModelTest {

	/** A committed transaction changes the value and tells the subscriber; a cancelled one does neither. */
	@Test
	public void transactionUpdatesValueAndTellsSubscriber() {
		DataModel dm = new DataModel(Flog.getLogger("test"));
		MetaGroupNode nav = new MetaGroupNode("nav");
		nav.putNode(new MetaItemNode("speed", 3));
		dm.addMetaNode(null, nav);
		// initFromMeta creates values from the meta nodes, so speed reads 3 before any
		// transaction.
		dm.initFromMeta();
		DataHandle h = dm.getDataHandle("nav");
		List<String> seen = new ArrayList<>();
		// The subscriber records the node name it is given; the commit reports the group nav, not
		// the item speed.
		h.addDataSubscriber(null, (data, node) -> seen.add(node.name));
		assertEquals(3, h.getInt("speed", -1));

		h.startTransaction();
		h.setValue("speed", 5);
		h.commitTransaction();
		assertEquals(5, h.getInt("speed", -1));
		assertEquals("[nav]", seen.toString());

		seen.clear();
		h.startTransaction();
		h.setValue("speed", 9);
		h.cancelTransaction();
		// Cancel drops the pending 9, so speed keeps the committed 5.
		assertEquals(5, h.getInt("speed", -1));
		assertTrue(seen.isEmpty());
	}
}
