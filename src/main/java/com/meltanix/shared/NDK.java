/*
 * Native entry points for a pattern search and the search history.
 */
package com.meltanix.shared;

public class NDK {
	public static native String search( String pattern );
	public static native String getSearchHistory();
	
}
