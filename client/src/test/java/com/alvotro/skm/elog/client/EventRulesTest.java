/*
 * Unit checks of EventFilter.createEventFilter normalisation, EventFilter.fit and EventCache
 * visiting. event() builds events whose utc.from is fixed at 150, so time ranges alone decide the
 * time checks. visit() records each visited event as its id followed by its state letter, and
 * asserts the completeness flag that getEvents returns.
 */
package com.alvotro.skm.elog.client;

import static org.junit.Assert.*;

import com.alvotro.skm.elog.iface.Event;
import com.alvotro.skm.elog.iface.EventTS;
import com.alvotro.skm.fw.iface.ObjectInfo;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;

public class EventRulesTest {

	static Event event(int id, int objId, int priority, String msg) {
		Event e = new Event();
		e.id = id;
		e.objId = objId;
		e.priority = priority;
		e.msg = msg;
		e.utc = new EventTS();
		// 150 lies inside the 100–200 range and outside 160–200, which the fit test uses.
		e.utc.from = 150;
		return e;
	}

	static String visit(EventCache cache, boolean all, boolean complete) throws Exception {
		StringBuilder sb = new StringBuilder();
		assertEquals(complete, cache.getEvents(all, (e, state) -> sb.append(e.id).append(state).append(' ')));
		return sb.toString().trim();
	}

	@Test
	public void createEventFilter() throws Exception {
		// In this example: type 2 comes back as -1, priority -3 as 0, start 100 as 0, the message
		// text is upper-cased, and the ids may be separated by commas or spaces.
		EventFilter f = EventFilter.createEventFilter(7, false, 2, -3, "5001, 5002 5003", "door", 100, 0, 0, 100);
		assertEquals(-1, f.eventType);
		assertEquals(0, f.priority);
		assertEquals(0, f.startTs);
		assertEquals(100, f.pageSize);
		assertEquals("DOOR", f.getMessageText());
		assertEquals(new HashSet<Integer>(Arrays.asList(5001, 5002, 5003)), f.objids);
		// An empty id string gives a null set, which means no object restriction.
		f = EventFilter.createEventFilter(0, true, 1, 2, "", null, 100, 200, 3, 20);
		assertEquals(1, f.eventType);
		assertEquals(200, f.endTs);
		assertEquals(3, f.pageNum);
		assertEquals(20, f.pageSize);
		assertNull(f.objids);
		try {
			// A non-numeric id raises NumberFormatException.
			EventFilter.createEventFilter(0, true, -1, 0, "50x", null, 0, 0, 0, 0);
			fail();
		} catch (NumberFormatException e) {
		}
	}

	@Test
	public void fit() throws Exception {
		Event e = event(1, 5001, 2, "Door open");
		e.note = "by guard";
		// Matches on the note ("by guard" contains GUARD) as well as on the message.
		assertTrue(EventFilter.createEventFilter(0, true, 0, 2, "5001", "GUARD", 100, 200, 0, 0).fit(e));
		assertFalse(EventFilter.createEventFilter(0, true, -1, 3, null, null, 0, 0, 0, 0).fit(e));
		assertFalse(EventFilter.createEventFilter(0, true, 1, 0, null, null, 0, 0, 0, 0).fit(e));
		assertFalse(EventFilter.createEventFilter(0, true, -1, 0, null, "window", 0, 0, 0, 0).fit(e));
		assertFalse(EventFilter.createEventFilter(0, true, -1, 0, null, null, 160, 200, 0, 0).fit(e));
		assertFalse(EventFilter.createEventFilter(7, true, -1, 0, null, null, 0, 0, 0, 0).fit(e));
		assertTrue(EventFilter.createEventFilter(7, false, -1, 0, null, null, 0, 0, 0, 0).fit(e));
		// With tag 7 on the event, flag true now fits and flag false now refuses, the reverse of
		// the two cases above.
		e.tags = Collections.singleton(7);
		assertTrue(EventFilter.createEventFilter(7, true, -1, 0, null, null, 0, 0, 0, 0).fit(e));
		assertFalse(EventFilter.createEventFilter(7, false, -1, 0, null, null, 0, 0, 0, 0).fit(e));
		EventFilter byObject = EventFilter.createEventFilter(0, true, -1, 0, "5002", null, 0, 0, 0, 0);
		assertFalse(byObject.fit(e));
		ObjectInfo witness = new ObjectInfo();
		witness.objid = 5002;
		// A witness objid counts as one of the event's objects for the object filter.
		e.witnesses = Arrays.asList(witness);
		assertTrue(byObject.fit(e));
	}

	@Test
	public void cache() throws Exception {
		EventCache cache = new EventCache();
		assertEquals("", visit(cache, false, true));
		EventFilter f = EventFilter.createEventFilter(0, true, -1, 1, null, null, 0, 0, 0, 3);
		// Loaded newest first but visited in ascending id, each in state A. A second incremental
		// visit finds nothing and reports the set as incomplete.
		cache.load(new Event[] { event(3, 5001, 1, "c"), event(2, 5001, 1, "b"), event(1, 5001, 1, "a") }, f);
		assertEquals("1A 2A 3A", visit(cache, false, true));
		assertEquals("", visit(cache, false, false));
		cache.addEvent(event(2, 5001, 1, "b2"));
		cache.addEvent(event(4, 5001, 1, "d"));
		// The priority-0 event fails the filter's priority 1 and is not added. So the incremental
		// visit shows 2 as U and 4 as A. The full visit keeps only three events, 2, 3 and 4 in
		// state S, because the page size is 3.
		cache.addEvent(event(5, 5001, 0, "low priority"));
		assertEquals("2U 4A", visit(cache, false, false));
		assertEquals("2S 3S 4S", visit(cache, true, true));
		cache.clear();
		assertEquals("", visit(cache, true, true));
	}
}
