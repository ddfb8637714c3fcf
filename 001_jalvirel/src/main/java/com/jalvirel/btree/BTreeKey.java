/*
 * Ordering contract: compare is positive when this key sorts after the argument.
 */
package com.jalvirel.btree;

public interface BTreeKey {

  public abstract int compare(BTreeKey key);
  public abstract Object getKey();
  
}
