/*
 * Collects errors as XML ERROR elements with their codes, then wraps them in a MSG document whose
 * attributes carry the error count, request ID and file.
 */
package com.jalvirel.io;

public class ErrorResponse {

	private StringBuffer msg = new StringBuffer();
	private String encoding = new String();
	private String requestID = new String();
	private String metaFile = new String();
	private int errorCount=0;

	public ErrorResponse(String metaFile, String requestID, String encoding){
		// An empty encoding falls back to UTF-8, which then appears in the XML declaration.
		if(encoding.equals("")){
			this.encoding="UTF-8";
		}
		else {
			this.encoding=encoding;
		}
		this.requestID=requestID;
		this.metaFile=metaFile;
	}

	public void addError(String message, int code){
		msg.append("<ERROR CODE=\"" + code + "\">" + message + "</ERROR>");
		errorCount++;
	}

	public String getErrorMessage(){
		String xmlHeader = "<?xml version=\"1.0\" encoding=\"" + encoding + "\" standalone=\"no\"?>";
		return xmlHeader + "<MSG TYPE=\"0\" ERRORS=\"" + errorCount + "\" REQUEST_ID=\"" + requestID + "\" FILE=\"" + metaFile + "\">" + msg + "</MSG>";
	}
}
