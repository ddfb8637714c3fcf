/*
 * Checked exception carrying only a message about content processing.
 */
package com.jalvirel.content;

public class ContentException extends Exception{

	public ContentException(String str){

		super(str);

	}

}
