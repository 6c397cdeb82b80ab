package app.util;

import android.content.Context;

import java.io.File;

/**
 * Where the app keeps its files.
 */
public class AppPaths {

	/**
	 * Folder of the database: the app's files folder.
	 */
	public static String storagePath(Context ctx) {
		return ctx.getFilesDir().getPath();
	}

	/**
	 * The file that export writes and import reads.
	 */
	public static String exportPath(Context ctx) {
		return new File(ctx.getExternalFilesDir(null), "dNote.export").getPath();
	}
}
