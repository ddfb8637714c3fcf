package com.jalvirel.offbeat.client;

/**<p>An attribute of a Node: a name and its value.
 */

class Attribute extends Var {

	 /**
	  * Name and value are kept by Var; an Attribute adds nothing.
	  */
	 public Attribute(String name, String value) {
		super(name, value);
	 }
}
