/*
 * Launches the two picture sources for an avatar. The camera writes straight into a fixed output
 * file, whose location is also left in MainUI.cmOutputFile. The gallery is opened through the Crop
 * library's picker.
 */
package com.app.chonglangbao.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.app.chonglangbao.MainUI;
import com.soundcloud.android.crop.Crop;

import java.io.File;

/**
 * Starts the avatar picture sources; MainUI.onActivityResult takes the result on to cropping.
 */
public class CropHelper {
	private final Activity activity;
	private final File output;

	public CropHelper(Activity activity, String outPath) {
		this.activity = activity;
		this.output = new File(outPath);
	}

	/** Camera capture into the output file. */
	public void startCamera() {
		// Stored before launching, so the result handler can find where the capture was written.
		MainUI.cmOutputFile = output;
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(output));
		activity.startActivityForResult(intent, MainUI.CONSULT_DOC_CAMERA);
	}

	/** Gallery pick. */
	public void startAlbum() {
		// The picked image comes back to this activity's onActivityResult.
		Crop.pickImage(activity);
	}
}
