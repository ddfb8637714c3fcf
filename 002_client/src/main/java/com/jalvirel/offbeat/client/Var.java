/*
 * Holds a name and value string pair, each copied by the constructor, without setters.
 */
package com.jalvirel.offbeat.client;

class Var {

	 private String name;
	 private String value;

	 public Var(String varname, String varvalue) {
		name = new String(varname);
		value = new String (varvalue);
	 }

	 public String getName() {
		return name;
	 }

	 public String getValue() {
		return value;
	 }

}
