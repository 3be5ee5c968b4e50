/*
 * Adds classpath entries through native code, but only when the kaffe.embedded system property is
 * exactly "true".
 */
package com.cydalor.kaffe_ecos;

public class SystemResources {	
	static {
		System.loadLibrary("cydalor");
		embedded = System.getProperty("kaffe.embedded", "false").equals("true"); //$NON-NLS-1$ //$NON-NLS-2$
	}
	public final static boolean embedded;
	
	public static boolean addClasspath(String classpath) {
		// Non-embedded runs report failure without calling native code.
		if (embedded)
			return addClasspath0(classpath);
		return false;
	}
	
	public static native boolean addClasspath0(String classpath);
}
