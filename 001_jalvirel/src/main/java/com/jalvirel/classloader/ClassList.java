package com.jalvirel.classloader;

import com.jalvirel.btree.BTree;
import com.jalvirel.btree.BTreeStringKey;

/**
 * Class used for returning new instances of a class.  The class returned
 * is retrieved from the container class list (BTree class).  The instance returned is a new
 * instance of the class requested.
 * @see BTree
 */
public class ClassList{

	/** BTree which stores all classes loaded by the class loader */
	private BTree classList;
	private UserClassLoader ucl;
	private String rootPath;

/**
 * Constructor for class list.
 *
 * @param	path	root directory to seek classes from
 */
	public ClassList(String path){

		this.rootPath = path;
		classList = new BTree("classes");

		// Every class file under each application's meta_classes folder is defined once here, so
		// later lookups in getClass only read the tree.
		ucl = new UserClassLoader(rootPath);
		ucl.loadUserClasses(classList);

	}

/**
 * Returns a new instance of the class requested.  If the class path chosen was invalid
 * or class could not be loaded correctly, null is returned
 *
 * @param	path	class path (package path) of class requested
 * @return	Object instance of class requested.  Must be cast to appropriate type.
 */
	public Object getClass(String path) throws IllegalAccessException, InstantiationException{

		BTreeStringKey pathKey = new BTreeStringKey();
		pathKey.key = path;

		// The key has the form "<app>/<path under meta_classes>" with no ".class" suffix, as built
		// in UserClassLoader.loadUserClasses; a key in any other form finds nothing and null is
		// returned.
		Class instance = (Class)classList.seek(pathKey);
		if(instance != null)
			return instance.newInstance();
		else
			return null;

	}

	/**
	 * Returns object instance of all classes loaded by class loader.
	 *
	 * @return	object instance of all classes loaded
	 * @see BTree
	 */
	public BTree getAllClasses(){

		return classList;

	}


}
