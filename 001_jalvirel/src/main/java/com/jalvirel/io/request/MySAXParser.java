package com.jalvirel.io.request;

import java.io.Serializable;
import java.io.StringReader;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 *	This class parses a SAX document. It is used by the Request class to first parse the 
 *	client's request, and extract any data submitted.
 */
public class MySAXParser extends DefaultHandler implements Serializable
{
	private Element current;
	private String text;
	private Vector vector;
	private String encoding;
	
	public MySAXParser()
	{
		this.vector = new Vector();
		this.current = null; // no current element yet.
		this.encoding = new String("");
	}
	
	public String getEncoding()
	{
		return this.encoding;
	}
	
	/**
	 * Parses str and returns every element in document order as one flat list, nested elements
	 * included. A SAXException is only printed, so a malformed document returns the elements read
	 * before the error rather than throwing.
	 */
	public Vector parse( String str ) throws Exception
	{
		DefaultHandler handler = this;
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setValidating( false );
		// the request comes from the client, so external entities are never resolved
		factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
		factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
		SAXParser saxParser = factory.newSAXParser();
		XMLReader reader = saxParser.getXMLReader();
		reader.setContentHandler( handler );
		// The input is already a Java String, so the encoding set on the source only labels it and
		// does not decode any bytes.
		InputSource inSource = new InputSource( new StringReader( str ));
		inSource.setEncoding( "UTF-8" );
		this.encoding = "UTF-8";
		try
		{
			reader.parse( inSource );
		}
		catch( SAXException e )
		{
			System.out.println( "SAXException: " + e.getMessage() );
		}
		return( this.vector );
	}
	
	public void warning( SAXParseException e ) throws SAXException
	{
	}
	
	public void skippedEntity( String name ) throws SAXException
	{
	}
	
	public void startDocument() throws SAXException
	{
	}
	
	public void endDocument() throws SAXException
	{
	}
	
	/**
	 * Each element starts with empty text, so only character data that follows its own start tag
	 * is collected.
	 */
	public void startElement( String uri, String local, String qname, Attributes attrs )
	{
		this.current = new Element( uri, local, qname, attrs );
		this.vector.addElement( this.current );
		this.text = new String();
	}
	
	/**
	 * Only the most recently opened element gets a value. Clearing current means text that follows
	 * a nested child's end tag is not stored on the parent.
	 */
	public void endElement( String uri, String local, String qname )
	{
		if( this.current != null && this.text != null )
			this.current.setValue( this.text.trim() );	// remove extra spaces and the like.
		this.current = null;
	}
	
	/**
	 * SAX may deliver one text node in several chunks, so the chunks are appended rather than
	 * replaced.
	 */
	public void characters( char ch[], int start, int length )
	{
		if( this.current != null && this.text != null )
		{
			String str = new String( ch, start, length );
			this.text = this.text + str;	// add string to the old value.
		}
	}
}
