/*
 * Checks FixedPooler with a Counter handler whose objects are the integers it creates in order, so
 * each value shows where it came from. The assertions show a pool that fills itself on
 * construction, hands out the last stored object first, creates a new one when empty, and destroys
 * objects that fail verify or find the pool full on release.
 */
package com.jalvirel.offbeat.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Vector;

import org.junit.jupiter.api.Test;

public class FixedPoolerTest {

	/** Hands out 1, 2, 3, ...; objects listed in invalid fail verify. */
	static class Counter extends BaseHandler {
		int created;
		Vector destroyed = new Vector(), invalid = new Vector();

		public Object create() throws CreateException {
			// The fifth create throws, which is how the test reaches a fetch that fails.
			if (created == 4) throw new CreateException("no more");
			return Integer.valueOf(++created);
		}

		public boolean verify(Object o) {
			return !invalid.contains(o);
		}

		public void destroy(Object o) {
			destroyed.add(o);
		}
	}

	@Test
	public void fetchAndRelease() throws Exception {
		Counter counter = new Counter();
		FixedPooler pool = new FixedPooler(counter, 2);
		assertEquals(2, pool.size());
		assertEquals(2, pool.capacity());
		// Construction created 1 and 2; the higher one comes out first.
		assertEquals(2, pool.fetch());
		assertEquals(1, pool.fetch());
		// an empty pool creates a new object rather than waiting
		assertEquals(3, pool.fetch());
		pool.release(Integer.valueOf(1));
		pool.release(Integer.valueOf(2));
		pool.release(Integer.valueOf(3));
		// Only two slots exist, so 1 and 2 are stored and 3, released last, is destroyed.
		assertEquals("[3]", counter.destroyed.toString());
		counter.invalid.add(Integer.valueOf(2));
		// 2 is tried first, fails verify and is destroyed, so fetch moves on to 1.
		assertEquals(1, pool.fetch());
		assertEquals("[3, 2]", counter.destroyed.toString());
		assertEquals(0, pool.size());
		assertEquals(4, pool.fetch());
		// The pool is empty and create throws on its fifth call, so fetch fails.
		assertThrows(FetchException.class, pool::fetch);
		assertThrows(NullPointerException.class, () -> pool.release(null));
	}

	@Test
	public void resizeKeepsTheLowestSlots() throws Exception {
		FixedPooler pool = new FixedPooler(new Counter(), 3);
		pool.resize(2);
		assertEquals(2, pool.size());
		assertEquals(2, pool.capacity());
		// After resize(2) the pool still holds 1 and 2, and 2 comes out first as before.
		assertEquals(2, pool.fetch());
		assertEquals(1, pool.fetch());
	}
}
