/*
 * Static helpers: an emptiness check for a folder, a lookup from a Uri to a file path, and a
 * stream copy that closes both streams it is given.
 */
package com.lorrono.lovelockscreen.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

	/**
	 * True for a folder that is missing or holds no file.
	 */
	public static boolean isEmpty(File dir) {
		File[] files = dir.listFiles();
		// listFiles returns null for a path that is missing or is not a folder, so both count as
		// empty.
		return files == null || files.length == 0;
	}

	/**
	 * The file path behind a file Uri or a media content Uri; null when there is none.
	 */
	public static String getPath(Uri uri, Context context) {
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			return uri.getPath();
		}
		// For a non-file Uri, the path is read from the DATA column of the first row. An empty
		// cursor gives null, and the finally closes the cursor on every exit.
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
		if (cursor == null) {
			return null;
		}
		try {
			return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow(projection[0])) : null;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Copies the whole stream, then closes both.
	 */
	public static void copyFile(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
		} finally {
			in.close();
			out.close();
		}
	}
}
