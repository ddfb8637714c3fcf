package com.jalvirel.offbeat.database;

/**
 * Implementation of Pooler, this is a fixed size, statically created pool 
 * of objects.
 * @see		com.jalvirel.offbeat.database.PoolHandler
 * @see		com.jalvirel.offbeat.database.FetchException
 * @see		com.jalvirel.offbeat.database.CreateException
 */

public class FixedPooler implements Pooler {

	/**
	 * Slots 0 to availPos hold idle objects and act as a stack, and slots above availPos are null.
	 */
	protected Object[] pool;
	protected PoolHandler handler;
	protected int availPos;

	/**
	 * Constructor for pool of objects with no-argument constructor
	 * @param	classname		Class for object in pool, must support 
	 *							no-arg constructor
	 * @param	numObjs			Size of pool
	 */
	public FixedPooler(Class classname, int numObjs) throws CreateException {
		this(new NoArgHandler(classname), numObjs);
	}

	/**
	 * Constructor for generic pool of objects
	 * @param	handler			PoolHandler subclass for pool of objects
	 * @param	numObjs			Size of pool
	 */
	public FixedPooler(PoolHandler handler, int numObjs) throws CreateException {
		this.handler = handler;
		pool = new Object[numObjs];
		availPos = -1;
		fillPool();
	}

	/**
	 * Fetch an object
	 * @return		Available, valid object
	 * @exception	FetchException		If can't fetch object
	 */
	public synchronized Object fetch() throws FetchException {
		Object o = null;
		// Invalid objects are destroyed and the loop tries the next one, so this creates a new
		// object only once the pool is empty.
		while (o == null) {
			if (availPos >= 0) {
				// Get the next one from the pool
				o = pool[availPos];
				pool[availPos--] = null;
				if (!handler.verify(o)) {
					handler.destroy(o);
					o = null;
				}
			} else {
				// pool is empty, create a new object
				try {
					// An empty pool never blocks. It creates an extra object that release later
					// destroys if the pool is already full.
					o = handler.create();
				} catch (CreateException ex) {
					throw new FetchException(ex.toString());
				}
			}
		}
		return o;
	}

	/**
	 * Release an object back to the pool
	 * @param	obj			Object to return to pool
	 */
	public synchronized void release(Object obj) {
		// Objects returned to a full pool are destroyed rather than kept, so the pool never holds
		// more than its capacity.
		if (obj == null)
			throw new NullPointerException();
		else if (availPos < pool.length - 1)
			pool[++availPos] = obj;
		else
			handler.destroy(obj);
	}

	/**
	 * How many objects in the pool
	 * @return		Number of objects in the pool
	 */
	public int size() {
		return availPos + 1;
	}

	/**
	 * How big is the pool
	 * @return		Pool size
	 */
	public int capacity() {
		return pool.length;
	}

	/**
	 * Change the pool size
	 * @param		newsize		new size for pool
	 */
	public synchronized void resize(int newsize) {
		if (newsize != capacity()) {
			Object[] tmppool = new Object[newsize];
			// Shrinking keeps the lowest slots. For example, with 5 idle objects resized to 3, two
			// are destroyed.
			int min = (newsize < size()) ? newsize : size();
			System.arraycopy(pool, 0, tmppool, 0, min);
			for (int i=min;i<size();i++)
				handler.destroy(pool[i]);
			pool = tmppool;
			availPos = min - 1;
		}
	}

	/**
	 * Fills the pool with newly created objects
	 */
	protected void fillPool() throws CreateException {
		// A failure partway through destroys the objects created before it.
		try {
			for (int i=0;i<pool.length;i++) {
				pool[i] = handler.create();
				availPos++;
			}
		} catch (CreateException ex) {
			for (;availPos>=0;availPos--)
				handler.destroy(pool[availPos]);
			throw ex;
		}
	}
}
