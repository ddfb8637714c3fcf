package com.jalvirel.classloader;

import com.jalvirel.btree.BTree;
import com.jalvirel.btree.BTreeStringKey;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.LinkedList;

/**
 * Classes are loaded in the format of the following example:
 * <pre>
 * /root/project/mysql.class
 *
 * path (class index pseudo package) : /root (root)/project
 * className : mysql (file name of class, no class path)
 * class package path : /root/project/mysql.class (class folder/file structure path)
 * </pre>
 * Classes are loaded recursively for class files ending in .class.
 * <br><br>
 * Application folder tree structure :
 * <pre>
 * &lt;App Dir&gt;/meta_classes/XYZ.class
 * &lt;App Dir&gt;/meta_classes/com/jalvirel/offbeat/XYZ2.class
 * &lt;App Dir&gt;/meta_classes/com/jalvirel/xyz3/XYZ3.class
 * </pre>
 */
public class UserClassLoader extends ClassLoader{

    private String root;

	public UserClassLoader(String path){

		root = path;

	}

	/**
	 * Registers each class under "<app>/<relative path>", one application per subfolder of root.
	 */
	public void loadUserClasses(BTree classList) {

		LinkedList classPath = new LinkedList();
		LinkedList apps = new LinkedList();
		nonRecursiveDirListing(apps, root);

		for(int g=0; g<apps.size(); g++){

			// Reset for each application so files from a previous application are not registered
			// again.
			classPath = new LinkedList();
			System.out.print("\t-Loading application " + apps.get(g) + " ... ");
			classPath = listFiles(classPath, root + File.separator + apps.get(g) + File.separator + "meta_classes", 0);

			for(int f=0;f<classPath.size();f++) {

				Class lc = null;
				String t1 = (String) classPath.get(f);
				// Splits the path at the last separator into directory and bare class name;
				// listFiles has already removed ".class".
				lc = loadClass(t1.substring(0,t1.lastIndexOf(File.separator)) , t1.substring(t1.lastIndexOf(File.separator) + 1 , t1.length()));

				BTreeStringKey tpath = new BTreeStringKey();
				// Keys always use '/' so lookups match on every platform.
				if(File.separator.equals("\\"))
					t1 = t1.replace('\\', '/');
				// The prefix length is taken from a fixed "../apps/" layout, so this key only
				// comes out right when root is "../apps"; with "../apps" and app "chat",
				// ".../meta_classes/com/X" becomes "chat/com/X".
				String tstr = new String("../apps/" + apps.get(g) + "/meta_classes/");
				int startPos = tstr.length();
				tpath.key = apps.get(g) + "/" + t1.substring(startPos, t1.length());
				classList.add(tpath, lc);

			}
			System.out.println("done");
		}

	}

	/**
	 * Loads class requested by the classloader and returns a class object.
	 * @param classIndex class index pseudo package requested
	 * @param className name of class to load
	 * @return class object
	 */
	public Class loadClass(String classIndex, String className){

		Class c = null;
		CustomClassLoader ccl = null;

		try{

			ccl = new CustomClassLoader();

			File f = new File(classIndex + File.separator + className + ".class");
			FileInputStream input = new FileInputStream(f);

			// The buffer is sized from the file length, so a file that grows during the read
			// overflows the array, and that surfaces only as the printed exception.
			byte [] tbuffer = new byte[(int) f.length()];

			int ch;
			int i=0;
			while ((ch = input.read()) != -1) tbuffer[i++] = (byte) ch;
			input.close();

			// No name is given, so defineClass takes the class's own, package included; on any
			// failure null is returned and stored.
			c = ccl.getClass(null, tbuffer, (int) f.length());

		} catch (MalformedURLException e){

			System.out.println("MalformedURLException in class loader: " + e.getMessage());

		} catch (IOException e){

			System.out.println("IOException in class loader: " + e.getMessage());

		} catch (Exception e){

			System.out.println("Exception in class loader: " + e.getMessage());

		} catch (Error e){

			System.out.println("Error in class loader: " + e.getMessage());

		}

		return c;

	}

	/**
	 * Returns the same list it was given, with each .class file appended as a full path minus its
	 * extension; a missing directory leaves it unchanged.
	 */
	public LinkedList listFiles(LinkedList list, String dirName, int p_depth) {
		int o_depth = p_depth;
		o_depth ++;
		File dir = new File(dirName);
		String[] children = dir.list();
		if (children == null) {
		    // Either dir does not exist or is not a directory
		} else {
		    for (int i=0; i<children.length; i++) {
			// Get filename of file or directory
			String filename = children[i];
			File xf = new File(dir, filename);
			if (xf.isDirectory()) {
			    list = listFiles(list, dirName + File.separator + xf.getName(), o_depth );
			} else {
			    if(xf.getName().endsWith(".class"))
				list.add(new
					String(dirName
					+ File.separator
					+ xf.getName().substring(
						0,
						xf.getName().lastIndexOf("."))));
			}
		    }
		}
		return list;
	    }
	
	    public LinkedList nonRecursiveDirListing(LinkedList list, String dirName) {

		File dir = new File(dirName);
		String[] children = dir.list();
		if (children == null) {
		    // Either dir does not exist or is not a directory
		    return list;
		}

        for (int i=0; i<children.length; i++) {
        	// Get filename of file or directory
        	String filename = children[i];
        	File xf = new File(dir, filename);
			// Folders whose names start with "Inactive" are skipped and their applications are
			// never loaded.
			if (xf.isDirectory() && !xf.getName().startsWith("Inactive"))
				list.add(xf.getName());
        }

		return list;
	    }

}
