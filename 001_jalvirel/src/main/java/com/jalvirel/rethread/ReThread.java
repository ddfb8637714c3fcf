package com.jalvirel.rethread;

/**
 * A thread that runs the given Runnable at the given priority.
 */
public class ReThread extends Thread {

	public ReThread(Runnable target, int priority) {
		super(target);
		// Must be 1 to 10, else IllegalArgumentException; it is capped at the thread group's
		// maximum.
		setPriority(priority);
	}
}
