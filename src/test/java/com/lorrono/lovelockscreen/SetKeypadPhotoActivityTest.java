/*
 * Tests the keypad photo feature end to end. Cache files named cropped_temp plus a pad number are
 * drawn as round nodes on every keypad screen. A tapped pad goes through ACTION_GET_CONTENT and
 * then CropActivity. The name dialog and the restore menu change preferences and files.
 */
package com.lorrono.lovelockscreen;

import static com.lorrono.lovelockscreen.SetPasswordActivityTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lorrono.lovelockscreen.activity.CropActivity;
import com.lorrono.lovelockscreen.activity.PasswordLockService;
import com.lorrono.lovelockscreen.activity.SetKeypadPhotoActivity;
import com.lorrono.lovelockscreen.activity.SetPasswordActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Native graphics mode makes getPixel and compress work on real pixel data, which the colour and
 * transparency checks need.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SetKeypadPhotoActivityTest {

	static File cache() {
		return RuntimeEnvironment.getApplication().getCacheDir();
	}

	/** A width x height PNG, green in its centred square and blue beside it. */
	static File png(File file, int width, int height) throws IOException {
		Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		image.eraseColor(Color.BLUE);
		int side = Math.min(width, height);
		// For 60x30, the side is 30 and the green columns run from 15 to 44 over all rows, which
		// is the same square CropActivity keeps.
		for (int x = (width - side) / 2; x < (width + side) / 2; x++) {
			for (int y = (height - side) / 2; y < (height + side) / 2; y++) {
				image.setPixel(x, y, Color.GREEN);
			}
		}
		FileOutputStream out = new FileOutputStream(file);
		image.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}

	/** The node is round (transparent corner) and shows colour in its middle. */
	static void assertRoundNode(View root, int id, int colour) {
		Bitmap node = ((BitmapDrawable) ((ImageView) root.findViewById(id)).getDrawable()).getBitmap();
		// The centre must show the photo colour and the top-left corner must be fully transparent,
		// as a circle cut from a square leaves its corners empty.
		assertEquals(colour, node.getPixel(node.getWidth() / 2, node.getHeight() / 2));
		assertEquals(0, Color.alpha(node.getPixel(0, 0)));
	}

	static void assertScreen(View root) {
		assertNotNull(((ImageView) root.findViewById(R.id.layout_parent_bg)).getDrawable());
		// img_pad7 matches the cropped_temp7 file the test writes. img_pad has no such file, so it
		// keeps its own colour.
		assertRoundNode(root, R.id.img_pad7, Color.GREEN);
		assertRoundNode(root, R.id.img_pad, Color.rgb(229, 57, 53)); // number1
	}

	@Test
	public void everyScreenDrawsACroppedPhotoAsItsRoundNode() throws IOException {
		// The file is written before any screen is built, since each screen reads the cropped
		// files when it creates its views.
		png(new File(cache(), "cropped_temp7"), 30, 30);
		assertScreen(Robolectric.buildActivity(SetKeypadPhotoActivity.class).setup().get().getWindow().getDecorView());
		assertScreen(Robolectric.buildActivity(SetPasswordActivity.class).setup().get().getWindow().getDecorView());
		// The lock service shows no activity; its view is found through LockPathTest's window
		// manager lookup.
		Robolectric.setupService(PasswordLockService.class);
		assertScreen(LockPathTest.lockView());
	}

	@Test
	public void pickedImageIsCroppedToASquareAndRedrawsItsNode() throws IOException {
		SetKeypadPhotoActivity activity = Robolectric.buildActivity(SetKeypadPhotoActivity.class).setup().get();
		activity.findViewById(R.id.img_pad3).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		// Tapping a pad asks the user to pick any content. The result is fed back by hand below.
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());

		Uri picked = Uri.fromFile(png(new File(cache(), "picked.png"), 60, 30));
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
		ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
		// The picked Uri leads straight to a crop request whose output name carries the tapped
		// pad's number, 3.
		assertEquals("cropped_temp3", crop.intent.getStringExtra("KEY_OUTPUT_NAME"));

		// CropActivity runs with the exact intent the activity built, so the extras under test are
		// its own.
		CropActivity cropActivity = Robolectric.buildActivity(CropActivity.class, crop.intent).setup().get();
		assertEquals(Activity.RESULT_OK, shadowOf(cropActivity).getResultCode());
		Bitmap cropped = BitmapFactory.decodeFile(new File(cache(), "cropped_temp3").getPath());
		// The 60x30 input crops to 30x30 from offset 15, so pixel (0,0) is already green and no
		// blue column survives.
		assertEquals(30, cropped.getWidth());
		assertEquals(30, cropped.getHeight());
		assertEquals(Color.GREEN, cropped.getPixel(0, 0));

		// Returning OK with no data is enough to make the activity redraw pad 3 from the new file.
		shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, null);
		assertRoundNode(activity.getWindow().getDecorView(), R.id.img_pad3, Color.GREEN);
	}

	@Test
	public void unreadableImageCancelsTheCrop() {
		// A file Uri to a missing file makes openInputStream throw, so CropActivity cancels
		// without writing its output.
		Intent intent = new Intent().putExtra("KEY_SOURCE", Uri.fromFile(new File(cache(), "missing.png")))
				.putExtra("KEY_OUTPUT_NAME", "cropped_temp4");
		CropActivity cropActivity = Robolectric.buildActivity(CropActivity.class, intent).setup().get();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cropActivity).getResultCode());
		assertFalse(new File(cache(), "cropped_temp4").exists());
	}

	static void rename(Activity activity, String name) {
		activity.findViewById(R.id.imgEditName).performClick();
		// Robolectric tracks the latest AlertDialog shown, which here is the rename dialog the
		// click opened.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.edtRename)).setText(name);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs whatever the positive button posted before the caller reads the name.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void nonEmptyNameIsShownAndSavedAndAnEmptyOneKeepsIt() {
		SetKeypadPhotoActivity activity = Robolectric.buildActivity(SetKeypadPhotoActivity.class).setup().get();
		TextView name = (TextView) activity.findViewById(R.id.txtMyName);
		assertEquals(activity.getString(R.string.i_love_you), name.getText().toString());

		rename(activity, "Anna");
		assertEquals("Anna", name.getText().toString());
		assertEquals("Anna", prefs().getString("MY_NAME", null));

		// An empty name is ignored: both the label and the stored MY_NAME keep the earlier name.
		rename(activity, "");
		assertEquals("Anna", name.getText().toString());
		assertEquals("Anna", prefs().getString("MY_NAME", null));
	}

	@Test
	public void restoreDeletesEveryCroppedPhoto() throws IOException {
		for (int i = 0; i < 10; i++) {
			// Files are created for all ten pads, 0 to 9, so the deletion of each one is checked.
			png(new File(cache(), "cropped_temp" + i), 8, 8);
		}
		SetKeypadPhotoActivity activity = Robolectric.buildActivity(SetKeypadPhotoActivity.class).setup().get();
		shadowOf(activity).clickMenuItem(R.id.action_restore_settings);
		MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
		// Restore is confirmed through the MaterialDialog's positive action, and the looper is
		// then idled so its callback runs.
		dialog.getActionButton(DialogAction.POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		for (int i = 0; i < 10; i++) {
			assertFalse(new File(cache(), "cropped_temp" + i).exists());
		}
		assertTrue(activity.isFinishing());
	}
}
