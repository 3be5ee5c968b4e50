/*
 * Native hooks from the cydalor library, loaded on class initialization.
 */
package com.cydalor.kaffe_ecos;

public class BreakPoint {
	static {
		System.loadLibrary("cydalor");
	}
	public native static void breakPoint();
	public native static void print(String msg);
}
