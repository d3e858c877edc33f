/*
 * Finds a front-facing camera and opens it with an off-screen SurfaceTexture as its preview
 * target, then takes a picture asynchronously. The callback writes the JPEG bytes and releases the
 * camera, so takePhoto returns before any file exists.
 */
package com.lorrono.lovelockscreen.camera;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Takes one picture with the front camera, without a visible preview, for the lock screen's
 * wrong-code photo.
 */
public class TakePhoto {

	/**
	 * Saves the JPEG as a new file named by the time in the folder folderName under the external
	 * storage directory. The first camera is used when there is no front one.
	 */
	public static void takePhoto(final String folderName, Context context) {
		// This stays 0 when no camera reports CAMERA_FACING_FRONT.
		int cameraId = 0;
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				cameraId = i;
				break;
			}
		}

		Camera camera = null;
		try {
			camera = Camera.open(cameraId);
			// The camera API needs a started preview before takePicture. SurfaceTexture(0) gives
			// it a target that is never drawn on screen.
			camera.setPreviewTexture(new SurfaceTexture(0));
			camera.startPreview();
			camera.takePicture(null, null, new Camera.PictureCallback() {
				@Override
				public void onPictureTaken(byte[] data, Camera cam) {
					File folder = new File(Environment.getExternalStorageDirectory(), folderName);
					folder.mkdirs();
					File photo = new File(folder, System.currentTimeMillis() + ".jpg");
					try {
						FileOutputStream out = new FileOutputStream(photo);
						out.write(data);
						out.close();
					} catch (IOException e) {
						Log.e("TakePhoto", "photo not saved", e);
					}
					// After a successful takePicture the camera is released only here. If an
					// earlier step throws, the catch below releases it instead.
					cam.release();
				}
			});
		} catch (Exception e) {
			Log.e("TakePhoto", "camera not available", e);
			if (camera != null) {
				camera.release();
			}
		}
	}
}
