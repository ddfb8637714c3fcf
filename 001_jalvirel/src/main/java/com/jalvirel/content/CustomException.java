/*
 * Checked exception with a public numeric code and the message kept as detail.
 */
package com.jalvirel.content;

public class CustomException extends Exception{

	public int code;
	public String detail;

    public CustomException(int c, String str){

		super(str);
		this.detail = str;
		this.code = c;

    }

}
