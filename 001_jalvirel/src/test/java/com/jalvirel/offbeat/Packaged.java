package com.jalvirel.offbeat;

import com.jalvirel.content.MetaContent;

/**
 * A content class declared in a package, deployed under meta_classes in its package's folders.
 */
public class Packaged extends MetaContent {
}
