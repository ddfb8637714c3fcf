/*
 * IOException that also keeps a numeric code and its message for subclasses.
 */
package com.jalvirel.content;

import java.io.IOException;

public class MalformedContentException extends IOException{

	protected int code;
	protected String detail;

	public MalformedContentException(int c, String str){

		super(str);
		this.detail = str;
		this.code = c;

	}

}
