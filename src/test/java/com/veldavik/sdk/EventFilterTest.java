/*
 * Checks EventFilter's allow and block lists, and that a filter keeps its list through Java
 * serialization.
 */
package com.veldavik.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class EventFilterTest {
	@Test
	public void whiteAndBlackListsDecideAndAnEmptyListLetsAllThrough() throws Exception {
		EventFilter filter = new EventFilter();
		// An unset filter lets every event through. Passing true makes the set an allow list and
		// false a block list, and each setFilter call replaces the previous list.
		assertTrue(filter.doLetEventSend("anything"));
		filter.setFilter(new HashSet<String>(Arrays.asList("buy", "login")), true);
		assertTrue(filter.doLetEventSend("buy"));
		assertFalse(filter.doLetEventSend("quit"));
		filter.setFilter(new HashSet<String>(Arrays.asList("buy")), false);
		assertFalse(filter.doLetEventSend("buy"));
		assertTrue(filter.doLetEventSend("quit"));

		// The filter is written out and read back through object streams. The copy must print the
		// same as the original and still block "buy".
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(filter);
		}
		EventFilter copy = (EventFilter) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals(filter.toString(), copy.toString());
		assertFalse(copy.doLetEventSend("buy"));
	}
}
