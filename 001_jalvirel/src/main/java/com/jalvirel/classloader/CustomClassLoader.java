/*
 * Turns the bytes of a class file into a Class through defineClass.
 */
package com.jalvirel.classloader;

public class CustomClassLoader extends ClassLoader{

	public CustomClassLoader (){

	}

	public Class getClass (String className, byte [] buffer, int fileSize) {

		return defineClass(className, buffer, 0, fileSize);

	}

}
