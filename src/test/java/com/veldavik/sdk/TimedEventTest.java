/*
 * Unit tests for TimedEvent and TimedEventInfo. They age each event by moving its beginTimeMilli
 * back instead of sleeping, then check the whole seconds reported as intervalSec and that Java
 * serialization keeps the state.
 */
package com.veldavik.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collections;

import org.junit.Test;

public class TimedEventTest {
	/** Lets millis pass for the events: each clock reading since their begin time grows by it. */
	private static void wait(int millis, TimedEvent... events) {
		for (TimedEvent event : events)
			event.beginTimeMilli -= millis;
	}

	/**
	 * Writes the object with Java serialization and reads it back, so the object must be
	 * Serializable; the cast is unchecked.
	 */
	@SuppressWarnings("unchecked")
	private static <T> T roundTrip(T object) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(object);
		}
		return (T) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
	}

	@Test
	public void intervalLeavesOutPausesUnlessStopOnPauseIsOff() throws Exception {
		TimedEvent stopping = new TimedEvent("stage", Collections.singletonMap("stage", "1"));
		TimedEvent running = new TimedEvent("stage", null, false);
		wait(2000, stopping, running);
		stopping.onPause();
		assertFalse(running.onPause());
		wait(5000, stopping, running);
		stopping.onResume();
		running.onResume();
		wait(1500, stopping, running);
		stopping.updateInterval();
		running.updateInterval();
		// Stopping leaves out the 5000 paused millis: 2000 + 1500 = 3500 gives "3". Running counts
		// all 8500 and gives "8", so the seconds are cut, not rounded.
		assertEquals("3", stopping.getParametersWithInterval().get("intervalSec"));
		assertEquals("1", stopping.getParametersWithInterval().get("stage"));
		assertEquals("8", running.getParametersWithInterval().get("intervalSec"));

		TimedEvent copy = roundTrip(stopping);
		assertEquals(stopping.toString(), copy.toString());
	}

	@Test
	public void timedEventInfoCountsFromItsBeginTime() throws Exception {
		TimedEventInfo info = new TimedEventInfo("load", null);
		info.beginTimeMilli -= 4000;
		// The 4000 millis before updateBeginTime do not count; only the 2999 after it do, and they
		// give "2".
		info.updateBeginTime();
		info.beginTimeMilli -= 2999;
		info.updateInterval();
		assertEquals("2", info.getParametersWithInterval().get("intervalSec"));

		TimedEventInfo copy = roundTrip(info);
		assertEquals(info.toString(), copy.toString());
		assertEquals(info.getParametersWithInterval(), new TimedEvent(copy).getParametersWithInterval());
	}
}
