/*
 * Checks that SessionList gives each started session a distinct non-null ID and that getSession
 * finds the session by that ID.
 */
package com.jalvirel.lists;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.Test;

public class SessionListTest {

	@Test
	public void eachSessionGetsItsOwnID() {
		SessionList sessions = new SessionList();
		String first = sessions.startSession(), second = sessions.startSession();
		assertNotNull(second);
		assertNotEquals(first, second);
		assertEquals(first, sessions.getSession(first).getSessionID());
	}
}
