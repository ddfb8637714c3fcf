/*
 * One tree node: sorted parallel arrays of keys and objects, plus MAXKEYS+1 child pointers where
 * pageArray[i] lies left of key i and pageArray[i+1] right of it.
 */
package com.jalvirel.btree;

public class BTreeKeyPage {

  public static int MAXKEYS = 128;
	
  public int  numKeys = 0;
  public BTreeKey     keyArray[] = new BTreeKey[MAXKEYS];
  public BTreeKeyPage pageArray[] = new BTreeKeyPage[MAXKEYS + 1];
  public Object       dataArray[] = new Object[MAXKEYS];

  /**
   * Binary search; needs numKeys of at least 1. A miss returns -(slot)-1: for keys 10, 20, 30 and
   * the key 25, low ends at 2 and -3 is returned.
   */
  public int search(BTreeKey key) {
    int low = 0;
    int high = numKeys - 1;
    int index = 0;
    int compare;
    if (keyArray[low].compare(key) > 0)
      return -1;
    while (true) {
      index = (low + high) / 2;
      if ((compare = keyArray[index].compare(key)) == 0) {
        return index;
      } else if (compare > 0) {
        high = index - 1;
      } else {
        low = index + 1;
      }
      if ( low > high ) {
        return -low-1;
      }
    }
  }

  /**
   * Shifts keys and objects from index, and children from index+1, one slot right; the caller
   * needs a free slot and sets both children.
   */
  public void insert(BTreeKey key, Object object, int index) {
    if (index < numKeys) {
      for (int i=(numKeys-1); i>=index; i--) {
        keyArray[i+1] = keyArray[i];
        pageArray[i+2] = pageArray[i+1];
        dataArray[i+1] = dataArray[i];
      }
    }
    keyArray[index] = key;
    dataArray[index] = object;
    numKeys++;
  }

  /**
   * Removes the key and its right child pointer, keeping pageArray[index].
   */
  public void delete(int index) {
    int i;
    if ( index < (numKeys-1) ) {
      for (i=index; i<numKeys-1; i++) {
        keyArray[i] = keyArray[i+1];
        pageArray[i+1] = pageArray[i+2];
        dataArray[i] = dataArray[i+1];
      }
    }
    --numKeys;
    keyArray[numKeys] = null;
    pageArray[numKeys + 1] = null;
    dataArray[numKeys] = null;
  }

}
