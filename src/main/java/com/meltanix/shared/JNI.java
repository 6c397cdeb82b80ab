package com.meltanix.shared;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Each call runs prepare, then paramInt or paramStr, then getStr, then finalize on the same
 * handle. Finalize returns the error text, which is empty on success.
 */
public class JNI {
	// prepare JNI call
	public static native long prepare( String nodeName );
	
	// set int param for JNI call
	public static native void paramInt( long handle, String name, int value );
	
	// set str param for JNI call
	public static native void paramStr( long handle, String name, String value );
	
	// get str response for JNI call (if any)
	public static native String getStr( long handle );
	
	// finalize JNI call, returns error message (empty if none)
	public static native String finalize( long handle );
	

	public static void showException(Context ctx, Exception e) {
		String msg = e.getMessage();
		// An exception without a message falls back to its class name plus "!", so the dialog
		// never shows null.
		if (msg==null) msg = e.getClass().getName()+"!";
		showError(ctx, msg);
	}

	public static void showError( Context ctx, String errorMsg ) {
		new AlertDialog.Builder(ctx)
			.setTitle("JNI-error")
			.setMessage(errorMsg)
			.setPositiveButton(android.R.string.ok, null)
			.show();
	}

}
