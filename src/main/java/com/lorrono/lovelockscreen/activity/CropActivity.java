/*
 * Everything happens inside onCreate: it reads the two extras, decodes the image, crops it, writes
 * the PNG, sets the result and finishes, so no layout is ever shown.
 */
package com.lorrono.lovelockscreen.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Cuts the largest centred square out of the image behind KEY_SOURCE and writes it to
 * cacheDir/KEY_OUTPUT_NAME. RESULT_CANCELED, and no file, when the image can't be read.
 */
public class CropActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Uri source = getIntent().getParcelableExtra("KEY_SOURCE");
		String outputName = getIntent().getStringExtra("KEY_OUTPUT_NAME");

		int result = RESULT_CANCELED;
		try {
			InputStream in = getContentResolver().openInputStream(source);
			Bitmap image = BitmapFactory.decodeStream(in);
			in.close();
			// decodeStream returns null for data it can't decode, which leaves RESULT_CANCELED; a
			// source file that doesn't exist makes openInputStream throw instead, and the catch
			// keeps the same result.
			if (image != null) {
				// A 60x30 image gives side 30 and offsets (60-30)/2 = 15 and 0, so columns 15 to
				// 44 are kept. An odd leftover rounds the offset down.
				int side = Math.min(image.getWidth(), image.getHeight());
				Bitmap square = Bitmap.createBitmap(image, (image.getWidth() - side) / 2,
						(image.getHeight() - side) / 2, side, side);
				FileOutputStream out = new FileOutputStream(new File(getCacheDir(), outputName));
				square.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.close();
				result = RESULT_OK;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		setResult(result);
		finish();
	}
}
