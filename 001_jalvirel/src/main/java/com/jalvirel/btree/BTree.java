/*
 * Keeps an in-memory B-tree of key/object pairs ordered by BTreeKey.compare, with one cursor
 * shared by every operation. search walks down from the root and records each page and the child
 * index it takes on a fixed stack. add, delete and seek start from that search, and add and delete
 * climb back with pop, splitting full pages on insert and merging thin ones on delete. rewind,
 * toEnd, gotoNextKey and gotoPrevKey move the same cursor, so any add, delete or seek changes
 * where the next step begins. Methods return 0 on success or one of the status constants.
 */
package com.jalvirel.btree;

public class BTree {

  public static int BOF = 1;
  public static int EOF = 2;
  public static int NOTFOUND = 3;
  public static int ALREADYEXISTS = 4;
  public static int STACKERROR = 5;
  public static int TREEERROR = 6;
  /**
   * Deepest path push can record; search and the seek helpers return false when a descent would
   * need more.
   */
  public static int MAXSTACK = 8;

  public	String			name;

  public BTreeKeyPage root;
  /**
   * Total keys in the whole tree; at zero, each public method returns before using the stack.
   */
  public int            numKeys;

  /**
   * currentPage and currentIndex mark a key slot, or a gap between keys; atKey says whether the
   * cursor is on a key.
   */
  public BTreeKeyPage		currentPage;
  public int						currentIndex;
  public BTreeKey				currentKey;
  public Object					currentObject;
  /**
   * Entry k holds the k-th page on the path from the root and the child index taken there;
   * stackDepth counts entries.
   */
  public BTreeKeyPage     keyPageStack[];
  public int							indexStack[];
  public int							stackDepth;
  public boolean					atKey;

  public BTree(String name) {
    this.name = name;
    keyPageStack = new BTreeKeyPage[MAXSTACK];
    indexStack = new int[MAXSTACK];	
	}

  /* ==============
     Main functions
     ============== */
  public Object seek(BTreeKey key) {
    // On a hit the cursor stays on the key, so gotoNextKey continues after it.
    if ( search(key) ) {
      setCurrent();
      return currentObject;
    }
    return null;
  }

  public int add(BTreeKey key, Object object) {

    BTreeKey tempKey = null;
    Object tempObject = null;
    BTreeKeyPage tempRightPage = null;
    BTreeKeyPage leftPage = null;
    BTreeKeyPage rightPage = null;
    boolean splitNeeded;
    int i;

    atKey = true;
		
    // First key: a new root page replaces whatever root held.
    if ( numKeys == 0 ) {
      root = currentPage = new BTreeKeyPage();
      currentIndex = 0;
      root.insert(key, object, currentIndex);
      numKeys++;
      return 0;
    }

    // When search stops at a leaf, currentIndex is the insertion slot and the ancestors are on the
    // stack.
    if ( search(key) )
      return ALREADYEXISTS;

    // Each pass inserts key, with leftPage and rightPage as its children (null at the leaf), into
    // currentPage; a full page splits, and its middle key goes up to the parent that pop returns.
    do {
      splitNeeded = false;
      i = currentPage.numKeys;
      // Full page: one key is held aside so the insert fits; if the new key belongs after the last
      // slot, it is the key held aside and no insert happens here.
      if ( i == BTreeKeyPage.MAXKEYS ) {
        splitNeeded = true;
        i--;
        if ( currentIndex == BTreeKeyPage.MAXKEYS ) {
          tempKey = key;
          tempObject = object;
          tempRightPage = rightPage;
        } else {
          tempKey = currentPage.keyArray[i];
          tempObject = currentPage.dataArray[i];
          tempRightPage = currentPage.pageArray[i+1];
          // The last key is held aside, so make room for the insert
          currentPage.numKeys--;
        }
      }
      if ( currentIndex != BTreeKeyPage.MAXKEYS ) {
        currentPage.insert(key, object, currentIndex);
        currentPage.pageArray[currentIndex] = leftPage;
        currentPage.pageArray[currentIndex+1] = rightPage;
      }
      if ( !splitNeeded ) {
        numKeys++;
        return 0;
      }
		
      // Split at the middle: with MAXKEYS 128, the key at 64 moves up, slots 0-63 stay left, slots
      // 65-127 move right, and the held-aside key is appended, leaving 64 keys on each side.
      i = BTreeKeyPage.MAXKEYS/2;
      key = currentPage.keyArray[i];
      currentPage.keyArray[i] = null;
      object = currentPage.dataArray[i];
      currentPage.dataArray[i] = null;
      leftPage = currentPage;
      rightPage = new BTreeKeyPage();

      int j = 0;
      for ( i=i+1; i<BTreeKeyPage.MAXKEYS; i++,j++ ) {
        rightPage.pageArray[j] = currentPage.pageArray[i];
        currentPage.pageArray[i] = null;
        rightPage.keyArray[j] = currentPage.keyArray[i];
        currentPage.keyArray[i] = null;
        rightPage.dataArray[j] = currentPage.dataArray[i];
        currentPage.dataArray[i] = null;
      }

      rightPage.pageArray[j] = currentPage.pageArray[BTreeKeyPage.MAXKEYS];
      rightPage.keyArray[j] = tempKey;
      rightPage.dataArray[j] = tempObject;
      rightPage.pageArray[j+1] = tempRightPage;

      leftPage.numKeys = (BTreeKeyPage.MAXKEYS/2);
      rightPage.numKeys = BTreeKeyPage.MAXKEYS - (BTreeKeyPage.MAXKEYS/2);
	
    } while ( pop() );

    // pop found no parent, so a new root holds the promoted key between the two halves and the
    // tree grows one level.
    root = currentPage = new BTreeKeyPage();
    currentIndex = 0;
    root.insert(key, object, currentIndex);
    root.pageArray[0] = leftPage;
    root.pageArray[1] = rightPage;
    numKeys++;

    return 0;
  }

  /**
   * Loops until no page needs work; after a success that leaves keys in the tree, search(key) puts
   * the cursor back where the key was.
   */
  public int delete(BTreeKey key) {

    BTreeKeyPage child;
    BTreeKeyPage leftPage;
    BTreeKeyPage rightPage;

    int i = 0;

    if ( !search(key) )
      return NOTFOUND;

    while(true) {
      // The key has at most one child here (none at a leaf), so it is removed and that child,
      // possibly null, takes the pointer slot.
      if ( (currentPage.pageArray[currentIndex] == null) || (currentPage.pageArray[currentIndex+1] == null) ) {
        if ( currentPage.pageArray[currentIndex] == null )
          child = currentPage.pageArray[currentIndex+1];
        else
          child = currentPage.pageArray[currentIndex];
        currentPage.delete(currentIndex);
        currentPage.pageArray[currentIndex] = child;
        if ( currentPage.numKeys == 0 ) {
          currentPage.pageArray[0] = null;
          // Page emptied: its remaining child, if any, takes its place in the parent or as the root.
          if ( pop() ) {
            currentPage.pageArray[currentIndex] = child;
            numKeys--;
            search(key);
            return 0;
          } else {
            root = child;
            currentPage = null;
            numKeys--;
            atKey = false;
            return 0;
          }
        }
        // The root may hold few keys, so nothing is merged there.
        if ( stackDepth == 0 ) {
          numKeys--;
          search(key);
          return 0;
        }
        // The parent and this page's index in it come from the top of the stack.
        BTreeKeyPage keyPage = keyPageStack[stackDepth - 1];
        int index = indexStack[stackDepth - 1];
        if ( index > 0 )
          leftPage = keyPage.pageArray[index - 1];
        else
          leftPage = null;
        if ( index < keyPage.numKeys )	
          rightPage = keyPage.pageArray[index + 1];
        else
          rightPage = null;
        // Parity of numKeys picks the sibling: even tries the left sibling first, odd the right,
        // and each uses the other when the first is missing.
        if ( (numKeys % 2) == 0 ) {
          if ( leftPage == null )
            leftPage = currentPage;
          else
            rightPage = currentPage;
        } else {
          if ( rightPage == null )
            rightPage = currentPage;
          else
            leftPage = currentPage;
        }
        // Merging with the left sibling takes the parent key left of this page
        if ( rightPage == currentPage )
          indexStack[stackDepth - 1] = --index;
        if ( (leftPage == null) || (rightPage == null) ) {
          return TREEERROR;
          } else {
            // Merge only if both pages plus the separator fit: 60 + 70 + 1 = 131 > 128 leaves the
            // page short and ends the delete.
            if ( (leftPage.numKeys + rightPage.numKeys + 1) > BTreeKeyPage.MAXKEYS ) {
              numKeys--;
              search(key);
              return 0;
            }
            // After the merge the parent's right pointer is cleared and pop lands on the
            // separator, so the next pass deletes it from the parent, keeping the merged page;
            // this can cascade up to the root.
            coalesce(keyPage,index,leftPage,rightPage);
            keyPage.pageArray[index+1] = null;
            pop();
          }
        } else {
          // Replace the key with its neighbour from a leaf, then delete that one
          BTreeKeyPage tempPage = currentPage;
          i = currentIndex;
          if ( currentPage.pageArray[currentIndex] != null ) {
            if ( !seekRightTree() )
              return STACKERROR;
          } else {
            if ( currentPage.pageArray[currentIndex+1] != null ) {
              ++currentIndex;
              if ( !seekLeftTree() )
                return STACKERROR;
						
            } else
              return TREEERROR;
          }
          // The neighbour key found at the leaf overwrites the deleted key; the next pass deletes
          // it from that leaf.
          tempPage.keyArray[i] = currentPage.keyArray[currentIndex];
          tempPage.dataArray[i] = currentPage.dataArray[currentIndex];
        }
      }
  }

  /**
   * Leaves the cursor before the first key, on the leftmost leaf at index 0 with atKey false, so
   * gotoNextKey returns that first key.
   */
  public void rewind() {
    currentPage = root;
    currentIndex = 0;
    if ( numKeys == 0 ) {
      atKey = false;
      return;
    }
    clearStack();
    if ( currentPage.pageArray[currentIndex] != null )
      seekLeftTree();
    atKey = false;
      return;
    }

  /**
   * Leaves the cursor just past the last key so gotoPrevKey returns it.
   */
  public void toEnd() {
    currentPage = root;
    if ( numKeys == 0 ) {
      currentIndex = 0;
      atKey = false;
      return;
    }
    clearStack();
    currentIndex = currentPage.numKeys;
    if ( currentPage.pageArray[currentIndex] != null ) {
      seekRightTree();
      // seekRightTree stops on the last key; this moves one past it.
      ++currentIndex;
    }
    atKey = false;
  }

  /**
   * In-order step: in a leaf, take the key at the index, or at the end climb with pop to an
   * ancestor with a key right of the finished subtree; in an inner page, descend to the leftmost
   * leaf of that child.
   */
  public int gotoNextKey() {
    if ( numKeys == 0 )
      return EOF;
    // After rewind or toEnd the cursor is in a gap, so it does not advance.
    if ( atKey )
      ++currentIndex;
    if ( currentPage.pageArray[currentIndex] == null ) {
      if ( currentIndex == currentPage.numKeys ) {
        while ( pop() ) {
          if ( currentIndex != currentPage.numKeys ) {
            setCurrent();
            return 0;
          }
        }
          atKey = false;
          return EOF;
        } else {
          setCurrent();
          return 0;
        }
      } else {
        if ( seekLeftTree() ) {
          setCurrent();
          return 0;
        } else {
          atKey = false;
          return EOF;
        }
      }
    }

  /**
   * Mirror of gotoNextKey: in a leaf, take the key to the left, climbing when at index 0; in an
   * inner page, take the rightmost key of the child at currentIndex.
   */
  public int gotoPrevKey() {
    if ( numKeys == 0 )
      return BOF;
    if ( currentPage.pageArray[currentIndex] == null ) {
      if ( currentIndex == 0 ) {
        while ( pop() ) {
          if ( currentIndex != 0 ) {
            --currentIndex;
            setCurrent();
            return 0;
          }
        }
        atKey = false;
        return BOF;
      }
      --currentIndex;
      setCurrent();
      return 0;
    } else {
      if ( seekRightTree() ) {
        setCurrent();
        return 0;
      } else {
        atKey = false;
        return EOF;
      }
    }
  }

  /* ================
     Private functions
     ================ */
  private void setCurrent() {
    atKey = true;
    currentKey = currentPage.keyArray[currentIndex];
    currentObject = currentPage.dataArray[currentIndex];
  }

  /**
   * Returns true with the cursor on the key, or false at the leaf gap where the key would go, with
   * the path stacked.
   */
  private boolean search(BTreeKey key) {
    if (numKeys == 0)
      return false;
    clearStack();
    currentPage = root;
    while (true) {
      currentIndex = currentPage.search(key);
      if ( currentIndex >= 0 ) {
        atKey = true;
        return true;
      }
      // Decodes a miss: -3 becomes slot 2, the child between keys 1 and 2.
      currentIndex = -currentIndex-1;
      if ( currentPage.pageArray[currentIndex] == null ) {
        atKey = false;
        return false;
      } else {
        if ( !push() )
          return false;
        currentPage = currentPage.pageArray[currentIndex];
      }
    }
  }

  /**
   * Descends through the child at currentIndex, then each first child, ending on a leaf's first
   * key.
   */
  private boolean seekLeftTree() {
    while ( push() ) {
      currentPage = currentPage.pageArray[currentIndex];
      currentIndex = 0;
      if ( currentPage.pageArray[currentIndex] != null )
        continue;
      else
        return true;
    }
    return false;
  }

  /**
   * Like seekLeftTree but follows last children and ends on the leaf's last key.
   */
  private boolean seekRightTree() {
    while ( push() ) {
      currentPage = currentPage.pageArray[currentIndex];
      currentIndex = currentPage.numKeys;
      if ( currentPage.pageArray[currentIndex] != null )
        continue;
      currentIndex--;
      return true;
    }
    return false;
  }

  private boolean push() {
    if ( stackDepth == MAXSTACK )
      return false;
    keyPageStack[stackDepth] = currentPage;
    indexStack[stackDepth++] = currentIndex;
    return true;
  }

  /**
   * The index restored is the child index taken, which is also the index of the key just right of
   * that subtree.
   */
  private boolean pop() {
    if ( stackDepth == 0 )
      return false;
    currentPage = keyPageStack[--stackDepth];
    currentIndex = indexStack[stackDepth];
    return true;
  }

  /**
   * Only page references are cleared; push overwrites stale indexes.
   */
  private void clearStack() {
    for (int i=0; i<MAXSTACK; i++)
      keyPageStack[i] = null;
    stackDepth = 0;
  }

  /**
   * Appends the parent's separator, then rightPage's keys, objects and children, to leftPage and
   * empties rightPage; the parent is left for delete to fix. Left 40 + 1 + right 50 gives 91 keys.
   */
  private void coalesce(BTreeKeyPage parentPage, int parentIndex, BTreeKeyPage leftPage, BTreeKeyPage rightPage) {
    int i, j;
    leftPage.keyArray[leftPage.numKeys] = parentPage.keyArray[parentIndex];
    leftPage.dataArray[leftPage.numKeys] = parentPage.dataArray[parentIndex];
    for (j=leftPage.numKeys+1, i=0; i<rightPage.numKeys; i++, j++) {
      leftPage.pageArray[j] = rightPage.pageArray[i];
      leftPage.dataArray[j] = rightPage.dataArray[i];
      leftPage.keyArray[j] = rightPage.keyArray[i];
    }
    leftPage.pageArray[leftPage.numKeys+rightPage.numKeys+1] = rightPage.pageArray[i];
    leftPage.numKeys+=rightPage.numKeys + 1;
    for (i=0; i<rightPage.numKeys; i++) {
      rightPage.pageArray[i] = null;
      rightPage.keyArray[i] = null;
      rightPage.dataArray[i] = null;
    }	
    rightPage.pageArray[i] = null;
  }

}
