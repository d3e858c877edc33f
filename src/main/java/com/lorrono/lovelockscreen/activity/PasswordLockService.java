/*
 * Shows a full-screen passcode lock as a window overlay from a service, with a wallpaper, a clock,
 * a shimmering name line and a ten-key pad whose keys are images clipped to a round mask. onCreate
 * reads preferences, inflates the layout, builds the keypad and background, starts a minute clock
 * receiver and a call-state listener, and then adds the view to the WindowManager. Key presses
 * append digits to passwdBuilder and raise numClickCnt, and setPasswordImage fills one indicator
 * per press. On the fourth digit the entry is compared with the stored "Pattern" string. A match
 * counts the unlock and stops the service; a mismatch shakes the pad, vibrates and resets, and a
 * ringing or answered call also takes the overlay down.
 */
package com.lorrono.lovelockscreen.activity;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuffXfermode;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrono.lovelockscreen.R;
import com.lorrono.lovelockscreen.camera.TakePhoto;
import com.lorrono.lovelockscreen.util.AdMobInterstitialHelper;
import com.lorrono.lovelockscreen.util.FileUtils;
import com.lorrono.lovelockscreen.util.PlatformUtils;
import com.lorrono.lovelockscreen.util.UtilView;
import com.romainpiel.shimmer.Shimmer;
import com.romainpiel.shimmer.ShimmerTextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

public class PasswordLockService extends Service implements View.OnClickListener{
	Bitmap mask;
	ImageView img_pad0,img_pad1,img_pad2,img_pad3,img_pad4,img_pad5,img_pad6,img_pad7,img_pad8,img_pad9;
	ImageView txtPass1,txtPass2,txtPass3,txtPass4;
	TextView txtNum0,txtNum1,txtNum2,txtNum3,txtNum4,txtNum5,
			txtNum6,txtNum7,txtNum8,txtNum9;
	TextView txtXBtn;
	TextView txt_pad1,txt_pad2,txt_pad3,txt_pad4,txt_pad5,
			txt_pad6,txt_pad7,txt_pad8,txt_pad9;
	TextView txt_set_passwd_title;
	Handler mHandler = new Handler();
	View adParent;
	private WindowManager windowManager;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	ShimmerTextView txtMyName;
	SharedPreferences prefs;
	/**
	 * Count of successful unlocks, stored under "numberOpenLock". It starts at 1 when nothing is
	 * stored and goes up by one in setPasswordImage on each correct code.
	 */
	int numberOpenLock = 1;
	/**
	 * Side length in pixels of each square keypad image. initPasswordNumpad recomputes it before
	 * the mask is scaled to it.
	 */
	int width = 200;
	BroadcastReceiver _broadcastReceiver;
	private TextView timeTxt = null;
	private TextView dateTxt = null;
	private final SimpleDateFormat _sdfWatchTime = new SimpleDateFormat("HH:mm");
    private final SimpleDateFormat _sdfWatchDate = new SimpleDateFormat("EEE, dd MMM");
    Handler shakeHandler = new Handler();
    private final Random rand = new Random(System.currentTimeMillis());
    private ViewGroup lockView;
    
    private Shimmer shimmer = new Shimmer();
    private AdMobInterstitialHelper adMobInterstitialHelper = null;
    SharedPreferences sharedPreferences = null;
    private StateListener phoneStateListener;

	@Override
	public void onCreate() {
		super.onCreate();
		prefs = getSharedPreferences("SettingPreference", Context.MODE_PRIVATE);
		// Both fields open the same SettingPreference file. prefs serves most reads, and
		// sharedPreferences is only read for the AUTO_CAPTURE_IMG flag.
		sharedPreferences = getSharedPreferences("SettingPreference", Context.MODE_PRIVATE);

		numberOpenLock = prefs.getInt("numberOpenLock", 1);
		
		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		lockView = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.password_lock_service, null);
		SetKeypadPhotoActivity.numberFadeOut(lockView);
		
		// initPasswordNumpad and setBackground look views up inside lockView, so they must run
		// after the inflate above and before the view is attached.
		initPasswordNumpad();
		setBackground();
		
		phoneStateListener = new StateListener();
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // StateListener removes the overlay when a call rings or is answered; onDestroy later
        // unregisters the same listener with LISTEN_NONE.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

		// TYPE_PHONE draws the full-size view above other apps. FLAG_NOT_FOCUSABLE keeps key focus
		// off this window, while touches on it still reach the keypad.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.FILL_PARENT,
				WindowManager.LayoutParams.FILL_PARENT,
				WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
		
		params.gravity = Gravity.CENTER;
		params.x = 0;
		params.y = 100;
		params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		
		// The view is attached only after every child has been bound and filled, so the overlay
		// appears complete.
		windowManager.addView(lockView, params);
		showAdmobInter();
	}
	
	private void initPasswordNumpad(){
		
		txtXBtn = (TextView) lockView.findViewById(R.id.txtXBtn);
		txtXBtn.setOnClickListener(this);
		
		img_pad0 = (ImageView) lockView.findViewById(R.id.img_pad0);
		img_pad1 = (ImageView) lockView.findViewById(R.id.img_pad);
        img_pad2 = (ImageView) lockView.findViewById(R.id.img_pad2);
        img_pad3 = (ImageView) lockView.findViewById(R.id.img_pad3);
        img_pad4 = (ImageView) lockView.findViewById(R.id.img_pad4);
        img_pad5 = (ImageView) lockView.findViewById(R.id.img_pad5);
        img_pad6 = (ImageView) lockView.findViewById(R.id.img_pad6);
        img_pad7 = (ImageView) lockView.findViewById(R.id.img_pad7);
        img_pad8 = (ImageView) lockView.findViewById(R.id.img_pad8);
        img_pad9 = (ImageView) lockView.findViewById(R.id.img_pad9);
        
        
		txtPass1 = (ImageView)lockView.findViewById(R.id.txtPass1);
		txtPass2 = (ImageView)lockView.findViewById(R.id.txtPass2);
		txtPass3 = (ImageView)lockView.findViewById(R.id.txtPass3);
		txtPass4 = (ImageView)lockView.findViewById(R.id.txtPass4);
		
		DisplayMetrics displaymetrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(displaymetrics);
		
		float ww = displaymetrics.widthPixels;
		float w = UtilView.convertPixelsToDp(ww, this);
		
		// The width in dp, less 120, is turned back into pixels and split into three keys per row.
		// For example, a converted 720 becomes 240 and stays; a converted 900 gives 300, which is
		// capped to 250.
		width = (int)UtilView.convertDpToPixel(w-120, this);
		width = width/3;
		if(width > 250){
			width = 250;
		}
		
		// The mask is decoded once and scaled to width by width. Every key image is later cut to
		// this single bitmap.
		mask = BitmapFactory.decodeResource(this.getResources(), R.drawable.circle_mask_blue); // This is your mask image
		mask = Bitmap.createScaledBitmap(mask, width, width, true);
		refreshViewNodes(width, mask);
		
		
		int red = rand.nextInt(256); 
        int green = rand.nextInt(256);
        int blue = rand.nextInt(256);
        
		txtMyName = (ShimmerTextView)lockView.findViewById(R.id.txtMyName);
		txtMyName.setReflectionColor(Color.rgb(red, green, blue));
		// Falls back to the i_love_you string when no MY_NAME value has been saved.
		txtMyName.setText(prefs.getString("MY_NAME", this.getResources().getString(R.string.i_love_you)));
		
		shimmer.start(txtMyName);
        
        // This also binds the date and time views, so the clock runs as soon as the keypad is
        // built.
        startBroadcastReceiver();
	}
	
	/**
	 * Key i gets image i, and tapping it appends digit i.
	 */
	private void refreshViewNodes(int width, Bitmap mask){
		addMaskImageView(img_pad0, this, width, mask, 0);
		addMaskImageView(img_pad1, this, width, mask, 1);
        addMaskImageView(img_pad2, this, width, mask, 2);
        addMaskImageView(img_pad3, this, width, mask, 3);
        addMaskImageView(img_pad4, this, width, mask, 4);
        addMaskImageView(img_pad5, this, width, mask, 5);
        addMaskImageView(img_pad6, this, width, mask, 6);
        addMaskImageView(img_pad7, this, width, mask, 7);
        addMaskImageView(img_pad8, this, width, mask, 8);
        addMaskImageView(img_pad9, this, width, mask, 9);
	}
	
	/**
	 * Picks the key's image, scales it to the mask's size, and clips it through the mask into a
	 * new ARGB_8888 bitmap. It then sets the touch and click handlers that feed the shared
	 * passcode entry.
	 */
	public void addMaskImageView(ImageView mImageView, Context ctx, int width, Bitmap mask, final int imgIndex) {
        Bitmap bitmap = null;
        // A per-key custom picture in the cache directory, named by the key index, takes
        // precedence over the built-in drawable.
        final File croppedFile = new File(getCacheDir() + "/cropped_temp"+imgIndex);
    	if (croppedFile.exists()) {
    		// The cached file is decoded at a reduced sample size near 300 by 300 and then
    		// rescaled to the mask size below.
    		bitmap = UtilView.decodeSampledBitmapFromFile(croppedFile.getPath(), 300, 300);
    	}else{
    		switch (imgIndex) {
			case 0:
				bitmap = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.number5);
				break;
			case 1:
				bitmap = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.number1);
				break;
			case 2:
				bitmap = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.number2);
				break;
			case 3:
				bitmap = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.number3);
				break;
			case 4:
				bitmap = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.number4);
				break;
			case 5:
				bitmap = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.logo_5);
				break;
			case 6:
				bitmap = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.number6);
				break;
			case 7:
				bitmap = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.number7);
				break;
			case 8:
				bitmap = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.number8);
				break;
			case 9:
				bitmap = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.number9);
				break;
			default:
				bitmap = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.number5);
				break;
			}
    	}
        	
        	
        // Both sides come from the mask, so the key image and the mask line up pixel for pixel on
        // the canvas.
        int rwidth = mask.getWidth();
        int rheight = mask.getHeight();

        //Scale to Mask Size
        bitmap = Bitmap.createScaledBitmap(bitmap, rwidth, rheight,  true);
        
        // Mask the bitmap
        Bitmap result = Bitmap.createBitmap(rwidth, rheight, Bitmap.Config.ARGB_8888);
        Canvas mCanvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // DST_IN keeps the already drawn key image only where the mask is opaque, weighted by the
        // mask's alpha. The key image must therefore be drawn first, or nothing would be clipped.
        paint.setXfermode(new PorterDuffXfermode(android.graphics.PorterDuff.Mode.DST_IN));
        mCanvas.drawBitmap(bitmap, 0, 0, null);
        
        
        mCanvas.drawBitmap(mask, 0, 0, paint);
        paint.setXfermode(null);

        // Set the result image to an ImageView
        mImageView.setImageBitmap(result);
        // FIT_XY stretches the square result to fill the view's bounds.
        mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        
        mImageView.setClickable(true);
        mImageView.setFocusable(true);
        
        mImageView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Any event other than ACTION_UP dims the key to 0.85, and release restores full
				// alpha. Returning false lets the click listener below still receive the tap.
				if(event.getAction()==MotionEvent.ACTION_UP){
					v.setAlpha(1);
			    }
			    else{
			    	v.setAlpha(0.85f);
			    }
				return false;
			}
		});
        
        mImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This handler shares numClickCnt and passwdBuilder with onClick, so image keys
				// and text keys add to one entry.
				numClickCnt++;
				switch (imgIndex) {
				case 0:
					passwdBuilder.append('0');
					break;
				case 1:
					passwdBuilder.append('1');
					break;
				case 2:
					passwdBuilder.append('2');
					break;
				case 3:
					passwdBuilder.append('3');
					break;
				case 4:
					passwdBuilder.append('4');
					break;
				case 5:
					passwdBuilder.append('5');
					break;
				case 6:
					passwdBuilder.append('6');
					break;
				case 7:
					passwdBuilder.append('7');
					break;
				case 8:
					passwdBuilder.append('8');
					break;
				case 9:
					passwdBuilder.append('9');
					break;
				}
				
				// setPasswordImage works from numClickCnt, not from the builder's length, when it
				// decides which indicator to fill or whether to check.
				setPasswordImage();
			}
        });
	}
	
	/**
	 * Maps a SetPasswordActivity shape constant to a button selector drawable. Any value not
	 * listed keeps the circle selector.
	 */
	private void setButtonByPadType(int padType){
		int selector = R.drawable.shape_circle_selector;
		if(padType == SetPasswordActivity.SHAPE_STAR){
			selector = R.drawable.shape_star_selector;
		}else if(padType == SetPasswordActivity.SHAPE_HEX){
			selector = R.drawable.shape_hex_selector;
		}else if(padType == SetPasswordActivity.SHAPE_MUL){
			selector = R.drawable.shape_mul_selector;
		}else if(padType == SetPasswordActivity.SHAPE_HEART){
			selector = R.drawable.shape_heart_selector;
		}else if(padType == SetPasswordActivity.SHAPE_EGG){
			selector = R.drawable.shape_egg_selector;
		}else if (padType == SetPasswordActivity.SHAPE_16) {
			selector = R.drawable.shape_16_selector;
		}else if (padType == SetPasswordActivity.SHAPE_18) {
			selector = R.drawable.shape_18_selector;
		}
		
		txtNum0.setBackgroundResource(selector);
		txtNum1.setBackgroundResource(selector);
		txtNum2.setBackgroundResource(selector);
		txtNum3.setBackgroundResource(selector);
		txtNum4.setBackgroundResource(selector);
		txtNum5.setBackgroundResource(selector);
		txtNum6.setBackgroundResource(selector);
		txtNum7.setBackgroundResource(selector);
		txtNum8.setBackgroundResource(selector);
		txtNum9.setBackgroundResource(selector);
	}
	
	private void setBackground(){
		Point size = PlatformUtils.getDimension(this);
		Bitmap bitmap = null;
		
		// When RANDOM_WAL is unset, it defaults to true, so a fresh install shows a random
		// wallpaper.
		boolean randomWal = prefs.getBoolean("RANDOM_WAL", true);
		if (randomWal) {
			Log.d("ScreenLock", "randomWal");
			Random rand = new Random();
			// A coin flip chooses between a built-in wallpaper and one of the user's images in the
			// bg folder.
			boolean shouldTakebuiltIn = rand.nextBoolean();
			
			File file = new File(this.getFilesDir() + "/bg/");
			// When FileUtils reports the bg folder empty, the built-in choice is forced, so
			// listFiles below is reached only for a non-empty folder.
			if(FileUtils.isEmpty(file)){
				shouldTakebuiltIn = true;
			}
	
			
			if (shouldTakebuiltIn) {
				// nextInt(9) + 1 gives 1 to 9, so the resource is one of wall1 to wall9.
				int index = rand.nextInt(9) + 1;
				String resourceName = "wall" + index;
				bitmap = UtilView.getBitmapFromResByName(resourceName, this, size.x, size.y);
			} else {
				File[] listFile = file.listFiles();
	
				// Each file in the folder has the same chance of being picked.
				int index = rand.nextInt(listFile.length);
				bitmap = UtilView.decodeSampledBitmapFromFile(listFile[index].getPath(), size.x, size.y);
			}
		} else {
			Log.d("LockSreen", "normalWal");
			// CURRENT_WAL begins with a two-character prefix. A leading '0' means the rest is a
			// built-in resource name; any other first character means the rest is a file path.
			String currentWal = prefs.getString("CURRENT_WAL", null);
	
			if (currentWal == null) {
				Log.d("LockSreen", "currentWal not set");
				// With no saved choice, the view shows the wall2 resource.
				String resourceName = "wall2";
				bitmap = UtilView.getBitmapFromResByName(resourceName, this, size.x, size.y);
			} else if (currentWal.charAt(0) == '0') {
				Log.d("LockSreen", "from built-in");
				String resourceName = currentWal.substring(2);
				bitmap = UtilView.getBitmapFromResByName(resourceName, this, size.x, size.y);
			} else {
				Log.d("LockSreen", "fromUser");
				String filePath = currentWal.substring(2);
				bitmap = UtilView.decodeSampledBitmapFromFile(filePath, size.x, size.y);
			}
		}

		ImageView bg = (ImageView)lockView.findViewById(R.id.layout_parent_bg);
		bg.setImageBitmap(bitmap);
	}
		
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The key images are separate bitmaps drawn from the mask, so recycling the mask here
		// leaves them intact.
		if(mask != null && !mask.isRecycled()){
			mask.recycle();
			mask = null;
		}
		// The receiver, shimmer and call listener are released before the overlay is removed, so
		// no callback touches the views afterwards.
		stopBroadcastReceiver();
		shimmer.cancel();
		((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		// The call-state listener may already have removed the view
		if (lockView != null && lockView.isShown()) windowManager.removeView(lockView);
		System.gc();
	}
	
	/**
	 * Sets the date and time once, in one random colour, then registers a receiver that refreshes
	 * only the time. The date text is not updated again while the service runs.
	 */
	public void startBroadcastReceiver(){
		int red = rand.nextInt(256); 
        int green = rand.nextInt(256);
        int blue = rand.nextInt(256);
		dateTxt = (TextView) lockView.findViewById(R.id.txt_date);
		timeTxt = (TextView) lockView.findViewById(R.id.txt_time);
		dateTxt.setText(_sdfWatchDate.format(new Date()));
		timeTxt.setText(_sdfWatchTime.format(new Date()));
		int color = Color.rgb(red, green, blue);
		dateTxt.setTextColor(color);
		timeTxt.setTextColor(color);
		
		  _broadcastReceiver = new BroadcastReceiver() {
			@Override
	        public void onReceive(Context ctx, Intent intent) {
				if (intent.getAction().compareTo(Intent.ACTION_TIME_TICK) == 0) {
		        	try{
		        		timeTxt.setText(_sdfWatchTime.format(new Date()));
		        	}catch (Exception ex) {
						ex.printStackTrace();
					}
		        }
	        }
		};
		// ACTION_TIME_TICK is only delivered to receivers registered in code, and it arrives once
		// per minute.
		registerReceiver(_broadcastReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
	}
	
	/**
	 * The null check and reset let this run more than once without unregistering the same receiver
	 * twice.
	 */
	public void stopBroadcastReceiver(){
		if(_broadcastReceiver != null){
			unregisterReceiver(_broadcastReceiver);
			_broadcastReceiver = null;
		}
	}
	
	private void showAdmobInter(){
	}
	
	/**
	 * Number of digits shown as filled. It is kept apart from passwdBuilder and must track its
	 * length for the fourth-digit check to line up.
	 */
	int numClickCnt = 0;
	/**
	 * The digits entered so far. A wrong code replaces it with a new builder, and the backspace
	 * key shortens it.
	 */
	StringBuilder passwdBuilder = new StringBuilder();
	@Override
	public void onClick(View v) {
		// The count also rises for the backspace press, so that branch resets the count from the
		// builder's length before it edits.
		numClickCnt++;
		boolean isClear = false;
		switch (v.getId()) {
		case R.id.txtNum1:
			passwdBuilder.append('1');
			break;
		case R.id.txtNum2:
			passwdBuilder.append('2');
			break;
		case R.id.txtNum3:
			passwdBuilder.append('3');
			break;
		case R.id.txtNum4:
			passwdBuilder.append('4');
			break;
		case R.id.txtNum5:
			passwdBuilder.append('5');
			break;
		case R.id.txtNum6:
			passwdBuilder.append('6');
			break;
		case R.id.txtNum7:
			passwdBuilder.append('7');
			break;
		case R.id.txtNum8:
			passwdBuilder.append('8');
			break;
		case R.id.txtNum9:
			passwdBuilder.append('9');
			break;
		case R.id.txtNum0:
			passwdBuilder.append('0');
			break;
		case R.id.txtXBtn:
			isClear = true;
			try{
				Log.d("tag", "before: "+passwdBuilder.length());
				numClickCnt = passwdBuilder.toString().length();
				// Trace with "123": the count is reset to 3, the builder becomes "12", and the
				// count drops to 2. On an empty entry, deleteCharAt(-1) throws
				// StringIndexOutOfBoundsException, which the catch swallows, leaving everything as
				// it was.
				passwdBuilder.deleteCharAt(passwdBuilder.toString().length()-1);
				if(numClickCnt > 0) numClickCnt--;
				resetPasswordImage();
				// Refills one indicator per remaining digit. At most three digits can remain,
				// because a fourth digit always triggers the check and a reset.
				for(int i = 0; i < passwdBuilder.toString().length(); i++){
					if(i == 0){
						txtPass1.setImageResource(R.drawable.locked_symbol);
					}else if(i == 1){
						txtPass2.setImageResource(R.drawable.locked_symbol);
					}else if(i == 2){
						txtPass3.setImageResource(R.drawable.locked_symbol);
					}
				}
				Log.d("tag", "after: "+passwdBuilder.length());
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}
		
		// The backspace branch has already redrawn the indicators, so only digit presses go
		// through setPasswordImage.
		if(!isClear){
			setPasswordImage();
		}
	}
	
	/**
	 * Fills the indicator for the current count. On the fourth digit it compares the entry with
	 * the stored passcode, unlocking on a match and resetting on a mismatch.
	 */
	private void setPasswordImage(){
		if(numClickCnt == 1){
			txtPass1.setImageResource(R.drawable.locked_symbol);
		}else if(numClickCnt == 2){
			txtPass2.setImageResource(R.drawable.locked_symbol);
		}else if(numClickCnt == 3){
			txtPass3.setImageResource(R.drawable.locked_symbol);
		}else if(numClickCnt == 4){
			txtPass4.setImageResource(R.drawable.locked_symbol);
			
			String tmpCurr = passwdBuilder.toString();
			String savedPasswd = prefs.getString("Pattern", null);
			
			// When no passcode is stored, savedPasswd is null and equals returns false, so every
			// four-digit entry takes the wrong-code path.
			if(tmpCurr.equals(savedPasswd)){
				/* Correct password. Stop password_lock_service! */
				numClickCnt = 0;
				numberOpenLock++;
				prefs.edit().putInt("numberOpenLock", numberOpenLock).apply();
				// stopSelf leads to onDestroy, which removes the overlay and frees the receiver
				// and listener.
				stopSelf();
			}else{
				/* Wrong password. Reset password! */
				passwdBuilder = new StringBuilder();
				// The Thread is only used as a Runnable. mHandler runs its run() on the thread
				// that created the handler, where the view animation and indicator reset are
				// allowed.
				Thread shake = new Thread(){
					public void run(){
						Animation shake = AnimationUtils.loadAnimation(PasswordLockService.this, R.anim.shake);
						lockView.findViewById(R.id.li0).startAnimation(shake);
						numClickCnt = 0;
						resetPasswordImage();
					}
				};

				mHandler.post(shake);
				
				SetKeypadPhotoActivity.numberFadeOut(lockView);
				
				// A photo is taken on a wrong code only when AUTO_CAPTURE_IMG is true, and the
				// default is false.
				if (sharedPreferences != null && sharedPreferences.getBoolean("AUTO_CAPTURE_IMG", false)) {
					TakePhoto.takePhoto("PhotoKeypadLockScreen_WatchDog", this);
				}
				
				Vibrator v = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
				v.vibrate(300);
			}
		}else{
			// Reached for a count of 0 or above 4. The indicators and count are cleared, but
			// passwdBuilder keeps its digits.
			numClickCnt = 0;
			resetPasswordImage();
		}
	}
	
	private void resetPasswordImage(){
		txtPass1.setImageResource(R.drawable.empty_lock);
		txtPass2.setImageResource(R.drawable.empty_lock);
		txtPass3.setImageResource(R.drawable.empty_lock);
		txtPass4.setImageResource(R.drawable.empty_lock);
	}
	
	/**
	 * On a ringing or off-hook call, removes the overlay if it is still shown, then stops the
	 * service. The isShown check keeps removeView from running on a view that is already detached.
	 */
	class StateListener extends PhoneStateListener {
        public void onCallStateChanged(int state,String incomingNumber){
            super.onCallStateChanged(state, incomingNumber);
            switch(state){
                case TelephonyManager.CALL_STATE_RINGING:
                	if(windowManager != null && lockView != null && lockView.isShown()){
                		windowManager.removeView(lockView);
                	}
                	stopSelf();
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                	if(windowManager != null && lockView != null && lockView.isShown()){
                		windowManager.removeView(lockView);
                	}
                	stopSelf();
                    break;
                default:
                    break;
            }
        }
    }
}
