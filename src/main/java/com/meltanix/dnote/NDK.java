/*
 * Native entry points whose code lives in the library that DNote's static block loads. DNote
 * parses the String results of list, listFolders and view as JSON, and shows those of init, impExp
 * and about as text.
 */
package com.meltanix.dnote;

public class NDK {

	public static native String about();

	public static native void setFolder(int rowId, String folder);

	public static native String save(int rowId, double lat, double lon, String title, String memo, boolean hasPassword);

	public static native void del(int rowId);

	public static native String list(String sortBy, String folderFilter);

	public static native void setStoragePath(String storagePath);

	public static native void setPassword(String pwd);

	public static native String makePassword();

	public static native String saveLatLon(int rowId, double lat, double lon);

	public static native String init(String isoLocale);

	public static native String listFolders();

	public static native String impExp(boolean isExport, boolean isCSV, String pwd, String path);

	public static native String view(int rowId);

	public static native String print(int rowId);

	public static native String add(int type, String title, double lat, double lon, String folder, String memo, boolean hasPassword);
}
