/*
 * Contract for a processContent method that builds a response and may throw.
 */
package com.jalvirel.content;

/**
 * @see Content
 */
public interface MetaAccess{

	public abstract void processContent()throws Exception, CustomException, ContentException;

}
