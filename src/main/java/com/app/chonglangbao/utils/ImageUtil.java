/*
 * Builds the intents for choosing a gallery picture or taking one with the camera, and afterwards
 * resolves the result to a local file path. A capture writes to the file named in the source
 * intent's EXTRA_OUTPUT, so retrievePath reads the path back from that source intent rather than
 * from the result. A picked content uri is copied into the picture directory under a new
 * time-based name.
 */
package com.app.chonglangbao.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Picking or taking a picture for upload.
 */
public class ImageUtil {

	/** The app's picture directory. */
	public static String getDirPath() {
		return OSUtils.getSdCardDirectory() + "/pictures";
	}

	/** Gallery pick. */
	public static Intent choosePicture() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		return intent;
	}

	/** Full-size camera capture into a new file under getDirPath(). */
	public static Intent takeBigPicture() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The file is named by the current time in milliseconds plus ".jpg".
		File file = new File(getDirPath(), System.currentTimeMillis() + ".jpg");
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		return intent;
	}

	/**
	 * Path of the picture a pick or capture returned: the capture's output file, or the picked file;
	 * picked content is copied into getDirPath() first.
	 */
	public static String retrievePath(Context context, Intent sourceIntent, Intent data) {
		Uri uri;
		// A camera source is recognised by its action, and its output uri is read from the source
		// intent, where the file was named.
		if (sourceIntent != null && MediaStore.ACTION_IMAGE_CAPTURE.equals(sourceIntent.getAction())) {
			uri = sourceIntent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		} else {
			uri = data == null ? null : data.getData();
		}
		if (uri == null) {
			return null;
		}
		// A uri with no scheme, or a file uri, already names a local path, so no copy is made.
		if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		File dir = new File(getDirPath());
		// Creates the directory if it does not exist yet; if it already exists, nothing changes.
		dir.mkdirs();
		File file = new File(dir, System.currentTimeMillis() + ".jpg");
		try {
			InputStream in = context.getContentResolver().openInputStream(uri);
			OutputStream out = new FileOutputStream(file);
			byte[] buf = new byte[8192];
			// Copies in 8 KB chunks until read reports no more bytes.
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			in.close();
			out.close();
			return file.getPath();
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure while opening or copying gives null, the same result as having no uri.
			return null;
		}
	}
}
