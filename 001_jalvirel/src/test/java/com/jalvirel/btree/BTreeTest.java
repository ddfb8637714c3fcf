/*
 * Fills a BTree with 3000 keys in shuffled order and checks order, lookups and counts. It then
 * deletes all but 10 keys in another order and checks the same again. walk reads the keys forwards
 * after rewind and backwards after toEnd, and requires both orders to agree, so links between
 * pages are tested in both directions.
 */
package com.jalvirel.btree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;

public class BTreeTest {

	private static BTreeStringKey key(int i) {
		BTreeStringKey key = new BTreeStringKey();
		// Zero padding to five digits makes string order match numeric order, so key(42) is
		// "00042" and sorts before "00100"; the index check in the loop below relies on it.
		key.key = String.format("%05d", i);
		return key;
	}

	/** Walks the tree forwards and backwards and returns the keys met, checking both orders agree. */
	private static List<Object> walk(BTree tree) {
		List<Object> keys = new ArrayList<Object>();
		tree.rewind();
		while (tree.gotoNextKey() == 0)
			keys.add(tree.currentKey.getKey());
		List<Object> back = new ArrayList<Object>();
		tree.toEnd();
		while (tree.gotoPrevKey() == 0)
			back.add(0, tree.currentKey.getKey());
		assertEquals(keys, back);
		return keys;
	}

	@Test
	public void pagesSplitAndMerge() {
		int n = 3000;
		List<Integer> order = new ArrayList<Integer>();
		for (int i = 0; i < n; i++)
			order.add(i);
		// The fixed seeds make both shuffles, and so the splits and merges they cause, the same on
		// every run.
		Collections.shuffle(order, new Random(7));
		BTree tree = new BTree("test");
		for (int i : order)
			assertEquals(0, tree.add(key(i), "v" + i));
		// A duplicate key is refused with ALREADYEXISTS, and numKeys stays at n.
		assertEquals(BTree.ALREADYEXISTS, tree.add(key(5), "again"));
		assertEquals(n, tree.numKeys);
		List<Object> keys = walk(tree);
		assertEquals(n, keys.size());
		for (int i = 0; i < n; i++) {
			assertEquals(key(i).key, keys.get(i));
			assertEquals("v" + i, tree.seek(key(i)));
		}

		Collections.shuffle(order, new Random(8));
		for (int i : order.subList(0, n - 10))
			assertEquals(0, tree.delete(key(i)), "delete " + i);
		// order.get(0) lies in subList(0, n - 10), so it was deleted just above and a second
		// delete finds nothing.
		assertEquals(BTree.NOTFOUND, tree.delete(key(order.get(0))));
		List<Object> left = walk(tree);
		assertEquals(10, left.size());
		for (int i = 0; i < n; i++)
			assertEquals(left.contains(key(i).key) ? "v" + i : null, tree.seek(key(i)));
		for (int i : order.subList(n - 10, n))
			assertEquals(0, tree.delete(key(i)));
		assertEquals(0, tree.numKeys);
		assertNull(tree.seek(key(1)));
	}
}
