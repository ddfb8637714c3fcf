package com.jalvirel.io;

/**
 * Collects error entries and wraps them in one XML MSG document. Messages, request ID and file
 * name are inserted without escaping.
 */
public class ErrorResponse {

	private StringBuffer msg = new StringBuffer();
	private String encoding = new String();
	private String requestID = new String();
	private String metaFile = new String();
	private int errorCount=0;

	public ErrorResponse(String metaFile, String requestID, String encoding){
		// A null encoding throws here; only an empty string falls back to UTF-8.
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
		msg.append(new StringBuffer().append("<ERROR CODE=\"").append(code).append("\">").append(message).append("</ERROR>").toString());
		errorCount++;
	}

	public String getErrorMessage(){
		String xmlHeader = new StringBuffer().append("<?xml version=\"1.0\" encoding=\"").append(encoding).append("\" standalone=\"no\"?>").toString();
		// ERRORS reports how many addError calls were made, so one call gives ERRORS="1".
		String msgStart = new StringBuffer().append(xmlHeader).append("<MSG TYPE=\"0\" ERRORS=\"").append(errorCount).append("\" REQUEST_ID=\"").append(requestID).append("\" FILE=\"").toString();
		String msgWithFile = new StringBuffer().append(msgStart).append(metaFile).append("\">").toString();
		String fullMsg = new StringBuffer().append(msgWithFile).append(msg.toString()).toString();
		return new StringBuffer().append(fullMsg).append("</MSG>").toString();
	}
}
