package com.jalvirel.content;

public class NodeTypes{

    /**
     * Apart from NODE_TYPE_BASE, which is 0, the values are distinct powers of two, so each type
     * has its own bit.
     */
    public static final int NODE_TYPE_BASE = 0;

    public static final int NODE_TYPE_TEXT = 1;

    public static final int NODE_TYPE_RS = 2;

	public static final int NODE_TYPE_XML = 4;

	public static final int NODE_TYPE_WBXML = 8;

	public static final int NODE_TYPE_END = 16;

}
