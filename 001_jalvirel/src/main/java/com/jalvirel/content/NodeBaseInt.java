/*
 * Exposes the node's type code, which Content switches on when rendering.
 */
package com.jalvirel.content;

public interface NodeBaseInt{

    public abstract int getType();

}
