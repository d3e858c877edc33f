/*
 * Lets the user pick a four-digit lock code on a keypad of ten photo buttons and enter it a second
 * time to confirm it. onCreate reads "SettingPreference" to choose the starting state, builds a
 * round-masked image for each pad and sets a background wallpaper. Each pad click appends a digit
 * to passwdBuilder and calls setPasswordImage, which lights one of four indicators per digit and,
 * on the fourth, moves the state machine from UNLOCK (old code) to INIT (new code) to CONFIRM
 * (repeat). A matching confirmation stores the code under "Pattern", sets RESULT_OK, starts
 * LockScreenService and finishes; the erase button drops the last digit and redraws the
 * indicators.
 */
package com.lorrono.lovelockscreen.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrono.lovelockscreen.R;
import com.lorrono.lovelockscreen.lock.screen.LockScreenService;
import com.lorrono.lovelockscreen.util.AdMobInterstitialHelper;
import com.lorrono.lovelockscreen.util.FileUtils;
import com.lorrono.lovelockscreen.util.PlatformUtils;
import com.lorrono.lovelockscreen.util.UtilView;

import java.io.File;
import java.util.Random;

public class SetPasswordActivity extends Activity  implements View.OnClickListener{
	TextView txt_set_passwd_title;
	
	ImageView img_pad0,img_pad1, img_pad2, img_pad3, img_pad4, img_pad5, img_pad6, img_pad7, img_pad8, img_pad9;
	TextView txt_pad1, txt_pad2, txt_pad3, txt_pad4, txt_pad5, txt_pad6, txt_pad7, txt_pad8, txt_pad9;
	
	TextView txtNum1, txtNum2, txtNum3,txtNum4, txtNum5, txtNum6,txtNum7, txtNum8, txtNum9, txtNum0, txtMyName, txtXBtn;
	
	ImageView txtPass1, txtPass2, txtPass3, txtPass4;
	/**
	 * Digits entered in the current round; setPasswordImage uses it to pick the indicator to
	 * light, and it returns to 0 after every fourth digit or failed check.
	 */
	int numClickCnt= 0;
	/**
	 * States of the entry flow: UNLOCK checks the stored code, INIT takes the new code, CONFIRM
	 * takes it again.
	 */
	public static final int STATE_PASSWD_UNLOCK = 0;
	public static final int STATE_PASSWD_INIT = 1;
	public static final int STATE_PASSWD_CONFIRM = 2;
	
	/**
	 * Starts in INIT; onCreate switches to UNLOCK when a code is already stored.
	 */
	int statePasswd= STATE_PASSWD_INIT;
	SharedPreferences prefs;
	
	/**
	 * Pad shape ids read only by setButtonByPadType; 2 and any unlisted value fall back to the
	 * circle selector.
	 */
	public static final int SHAPE_CIRCLE = 1;
	public static final int SHAPE_EGG = 3;
	public static final int SHAPE_HEART = 4;
	public static final int SHAPE_HEX = 5;
	public static final int SHAPE_MUL = 6;
	public static final int SHAPE_STAR= 7;
	public static final int SHAPE_16 = 8;
	public static final int SHAPE_18 = 9;
	
	/**
	 * Created on the activity's thread, so runnables posted to it run on the UI thread.
	 */
	Handler shakeHandler= new Handler();
	/**
	 * Digits of the current round; it is replaced by a new builder rather than cleared when a
	 * round ends.
	 */
	StringBuilder passwdBuilder= new StringBuilder();
	/**
	 * First entry of the new code, kept for comparison during CONFIRM.
	 */
	String currentPasswd= null;
	
	OnSetPassword listenerPasswd= null;
	
	private AdMobInterstitialHelper adMobInterstitialHelper= null;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_password);
		
		// The same preferences hold "Pattern", "RANDOM_WAL" and "CURRENT_WAL", all read in this
		// class.
		prefs = getSharedPreferences("SettingPreference", Context.MODE_PRIVATE);
		adMobInterstitialHelper= new AdMobInterstitialHelper(this);
		// Loaded up front so the interstitial can be shown as soon as the code is saved.
		adMobInterstitialHelper.load();
		
		
		// The first child of the content frame is the root of the inflated layout, passed on for
		// the number fade-out.
		ViewGroup rootView= (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
		SetKeypadPhotoActivity.numberFadeOut(rootView);
		
		txt_set_passwd_title= (TextView) findViewById(R.id.txt_set_passwd_title);
		
		// Any stored code, even empty, forces the user to enter the old code before setting a new
		// one.
		String tmp= prefs.getString("Pattern", null);
		if(tmp!= null){
			txt_set_passwd_title.setText(R.string.pattern_draw_unlock);
			statePasswd= STATE_PASSWD_UNLOCK;
		}
		
		img_pad0= (ImageView) findViewById(R.id.img_pad0);
		
		img_pad1= (ImageView) findViewById(R.id.img_pad);
		img_pad2= (ImageView) findViewById(R.id.img_pad2);
		img_pad3= (ImageView) findViewById(R.id.img_pad3);
		
		img_pad4= (ImageView) findViewById(R.id.img_pad4);
		img_pad5= (ImageView) findViewById(R.id.img_pad5);
		img_pad6= (ImageView) findViewById(R.id.img_pad6);
		
		img_pad7= (ImageView) findViewById(R.id.img_pad7);
		img_pad8= (ImageView) findViewById(R.id.img_pad8);
		img_pad9= (ImageView) findViewById(R.id.img_pad9);
	
		txtPass1= (ImageView) findViewById(R.id.txtPass1);
		txtPass2= (ImageView) findViewById(R.id.txtPass2);
		txtPass3= (ImageView) findViewById(R.id.txtPass3);
		txtPass4= (ImageView) findViewById(R.id.txtPass4);
		
		
		// Pad side: screen width minus 120 dp, split into three columns; a 360 dp screen leaves
		// 240 dp, so each pad is 80 dp in pixels.
		DisplayMetrics displaymetrics= new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		width= displaymetrics.widthPixels;
		
		float realWidth= UtilView.convertPixelsToDp(width, this);
		realWidth= realWidth - 120;
		
		width= (int) UtilView.convertDpToPixel(realWidth, this);
		width= width / 3;
		
		// Caps the pad side at 250 px so pads stay bounded on wide screens.
		if(width > 250){
			width= 250;
		}
		
		// Decoded once and scaled to width by width; all ten pads share this mask and take its
		// size.
		mask = BitmapFactory.decodeResource(this.getResources(), R.drawable.circle_mask_blue);
		
		mask= Bitmap.createScaledBitmap(mask, width, width, true);
		refreshViewNodes(width, mask);
		
		setBackground();
		
		txtXBtn= (TextView) findViewById(R.id.txtXBtn);
		txtXBtn.setOnClickListener(this);
				
	}
	Bitmap mask;
	
	/**
	 * Pad view i is given index i, which is both its cached photo suffix and the digit it enters.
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
	 * Builds one pad: picks a user photo or a stock image, clips it to the mask's shape, then
	 * wires the press feedback and the digit entry.
	 */
	public void addMaskImageView(ImageView mImageView, Activity ctx, int width, Bitmap mask, final int imgIndex) {
		Bitmap src= null;

		// A user photo saved as cropped_temp plus the index in the cache dir takes priority over
		// the built-in image.
		File file= new File(this.getCacheDir()+ "/cropped_temp"+ imgIndex);
		if(file.exists()){
			// Sampled for about 300 by 300 to limit memory, then rescaled to the mask size below.
			src= UtilView.decodeSampledBitmapFromFile(file.getPath(), 300,300);
		}else{
			switch (imgIndex) {
			case 1:
				src = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.number1);
				break;
	
			case 2:
				src = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.number2);
				break;		
			case 3:
				src = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.number3);
				break;
			case 4:
				src = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.number4);
				break;
			case 5:
				src = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.logo_5);
				break;
			case 6:
				src = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.number6);
				break;
			case 7:
				src = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.number7);
				break;
			case 8:
				src = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.number8);
				break;
			case 9:
				src = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.number9);
				break;
	
			// Only index 0 reaches this branch, so pad 0 shows the number5 drawable while pad 5
			// uses logo_5.
			default:
				src = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.number5);
				break;
			}
		}
		
		int srcWidth = mask.getWidth();
		int srcHeight = mask.getHeight();
		// Scaling to the mask's size lets both bitmaps line up at 0,0 on the canvas.
		src = Bitmap.createScaledBitmap(src, srcWidth, srcHeight, true);
		
		// keep only the part of the image covered by the mask
		Bitmap result = Bitmap.createBitmap(srcWidth, srcHeight, Bitmap.Config.ARGB_8888);
		Canvas mCanvas = new Canvas(result);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// DST_IN keeps the photo's pixels only where the mask is opaque, weighted by the mask's
		// alpha, so the pad takes the mask's outline.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		mCanvas.drawBitmap(src, 0, 0, null);
		mCanvas.drawBitmap(mask, 0, 0, paint);
		paint.setXfermode(null);
		
		mImageView.setImageBitmap(result);
		mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
	
		mImageView.setClickable(true);
		mImageView.setFocusable(true);
		
		// Dims the pad to 0.85 alpha while touched and restores it on ACTION_UP; returning false
		// leaves the event unconsumed so the click listener still fires.
		mImageView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()== MotionEvent.ACTION_UP){
					v.setAlpha(1f);
				}else{
					v.setAlpha(0.85f);
				}
				
				return false;
			}
		});
		
		mImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Counted before the digit is appended; setPasswordImage relies on the count, not
				// on the builder's length.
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
					
				default:
					break;
				}
				
				setPasswordImage();
				
			}
		});
		
	}
	
	/**
	 * Sets a shape for the numpad according to the given pad type.
	 * @param padType
	 */
	private void setButtonByPadType(int padType){
		
		
		// Picks a selector drawable per shape id, defaulting to the circle, and applies it to all
		// ten number views.
		int resId= R.drawable.shape_circle_selector;
				
		if(padType == SHAPE_EGG){
			resId= R.drawable.shape_egg_selector;
		}else if(padType ==SHAPE_HEART){
			resId= R.drawable.shape_heart_selector;
		}else if(padType == SHAPE_HEX){
			resId= R.drawable.shape_hex_selector;
		}else if(padType == SHAPE_MUL){
			resId= R.drawable.shape_mul_selector;
		}else if(padType == SHAPE_STAR){
			resId= R.drawable.shape_star_selector;
		}else if(padType== SHAPE_16){
			resId= R.drawable.shape_16_selector;
		}else if(padType==SHAPE_18){
			resId= R.drawable.shape_18_selector;
		}
		
		txtNum0.setBackgroundResource(resId);
		txtNum1.setBackgroundResource(resId);
		txtNum2.setBackgroundResource(resId);
		txtNum3.setBackgroundResource(resId);
		txtNum4.setBackgroundResource(resId);
		txtNum5.setBackgroundResource(resId);
		txtNum6.setBackgroundResource(resId);
		txtNum7.setBackgroundResource(resId);
		txtNum8.setBackgroundResource(resId);
		txtNum9.setBackgroundResource(resId);
		
	}
	

	@Override
	public void onClick(View view) {
		// Incremented for every click; the erase case overwrites it with the builder's length
		// before using it.
		numClickCnt++;
		switch (view.getId()) {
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
			try {
				// Example: with "12" entered the count becomes 2, the last digit is removed, and
				// the count drops to 1, matching the one digit left.
				numClickCnt=passwdBuilder.toString().length();
				// With an empty builder this throws StringIndexOutOfBoundsException, which the
				// catch absorbs, leaving the count at 0 so setPasswordImage resets the indicators.
				passwdBuilder.deleteCharAt(passwdBuilder.toString().length()-1);
				if(numClickCnt>0)
					numClickCnt--;
				
				resetPasswordImage();
				int len=passwdBuilder.toString().length();
				int i=0;
				// Relights an indicator per remaining digit; at most three can remain, since a
				// fourth digit always ends the round.
				while (i<len) {
					if(i==0)txtPass1.setImageResource(R.drawable.locked_symbol);
					else
					if(i==1)txtPass2.setImageResource(R.drawable.locked_symbol);
					else
					if(i==2)txtPass3.setImageResource(R.drawable.locked_symbol);
					i++;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			break;
			
			
		default:
			break;
		}
		
		// After erase the count is 0 to 3, so this either resets the indicators or relights the
		// one already set.
		setPasswordImage();
	}
	
	/**
	 * Lights the indicator for the count; on the fourth digit it acts on statePasswd, and for 0 or
	 * any count above 4 it clears all four.
	 */
	private void setPasswordImage(){
		if(numClickCnt==1)txtPass1.setImageResource(R.drawable.locked_symbol);
		else if(numClickCnt==2)txtPass2.setImageResource(R.drawable.locked_symbol);
		else if(numClickCnt==3)txtPass3.setImageResource(R.drawable.locked_symbol);
		else if(numClickCnt==4){
			txtPass4.setImageResource(R.drawable.locked_symbol);
			// First entry: stores it in currentPasswd and restarts the indicators and builder for
			// the confirmation round.
			if(statePasswd== STATE_PASSWD_INIT){
				statePasswd= STATE_PASSWD_CONFIRM;
				numClickCnt= 0;
				resetPasswordImage();
				
				txt_set_passwd_title.setText(R.string.set_passwd_again_title);
				currentPasswd= passwdBuilder.toString();
				passwdBuilder= new StringBuilder();
				
			}else if(statePasswd== STATE_PASSWD_CONFIRM){
				String confirmPasswd= passwdBuilder.toString();
				
				if(confirmPasswd.equals(currentPasswd)){//save the new password
					// commit writes synchronously, so the code is stored before LockScreenService
					// starts.
					prefs.edit().putString("Pattern", confirmPasswd).commit();
					
					Intent returnIntent= new Intent(this, MainActivity.class);
					returnIntent.putExtra("result", true);
					// Set before finish so the caller receives RESULT_OK with "result" true.
					setResult(RESULT_OK, returnIntent);
					
					this.startService(new Intent(this, LockScreenService.class));
					
					finish();
					
					if(adMobInterstitialHelper != null){
						adMobInterstitialHelper.show();
					}
									
				}else{
					// Mismatch: the title shows the error while the posted runnable shakes the pad
					// container and restores INIT with the original title.
					txt_set_passwd_title.setText(R.string.passwd_not_matched);
					passwdBuilder= new StringBuilder();
					
					// Used only as a Runnable; posted to shakeHandler its run executes on the UI
					// thread, and no new thread is started.
					Thread shake= new Thread(){
						public void run(){
							Animation shake= AnimationUtils.loadAnimation(SetPasswordActivity.this, R.anim.shake);
							SetPasswordActivity.this.findViewById(R.id.li0).startAnimation(shake);
							
							//reset
							statePasswd= STATE_PASSWD_INIT;
							numClickCnt= 0;
							resetPasswordImage();
							txt_set_passwd_title.setText(R.string.set_passwd_title);
						}
					};
					
					// Posting defers the shake and reset until the current click handling has
					// returned.
					shakeHandler.post(shake);
					
					ViewGroup rootView= (ViewGroup) ((ViewGroup) 
							findViewById(android.R.id.content)).getChildAt(0);
					SetKeypadPhotoActivity.numberFadeOut(rootView);
					
				}
				
			}else if(statePasswd == STATE_PASSWD_UNLOCK){
				// UNLOCK: the entry is checked against the stored code; a match moves to INIT so
				// the user can enter a new code.
				currentPasswd= passwdBuilder.toString();
				passwdBuilder= new StringBuilder();
				
				// The empty default can never equal a four-digit entry, so the check fails if no
				// code is stored.
				String tmp= prefs.getString("Pattern", "");
				
				if(tmp.equals(currentPasswd)){
					//set title as set password
					txt_set_passwd_title.setText(R.string.set_passwd_title);
					statePasswd= STATE_PASSWD_INIT;
					numClickCnt= 0;
					resetPasswordImage();
				}else{
					// Wrong old code: shakes and clears the indicators but stays in UNLOCK.
					Thread shake= new Thread(){
						public void run(){
							Animation shake= AnimationUtils.loadAnimation(SetPasswordActivity.this, R.anim.shake);
							SetPasswordActivity.this.findViewById(R.id.li0).startAnimation(shake);
							
							//reset
							numClickCnt= 0;
							resetPasswordImage();
						}
					};
					shakeHandler.post(shake);
					
					ViewGroup rootView= (ViewGroup) ((ViewGroup) 
							findViewById(android.R.id.content)).getChildAt(0);
					SetKeypadPhotoActivity.numberFadeOut(rootView);
				}
				
			}
			
		} else{
			// Reached for a count of 0 or above 4; restarts the round's indicators.
			numClickCnt= 0;
			resetPasswordImage();
		}
	}
	
	/**
	 * Sets all four indicators back to the empty symbol.
	 */
	private void resetPasswordImage(){
		txtPass1.setImageResource(R.drawable.empty_lock);
		txtPass2.setImageResource(R.drawable.empty_lock);
		txtPass3.setImageResource(R.drawable.empty_lock);
		txtPass4.setImageResource(R.drawable.empty_lock);
	}
	
	public interface OnSetPassword{
		public void onSetPasswordOk();
	}
	
	/**
	 * Chooses the background: with "RANDOM_WAL" on (the default), a random built-in or user
	 * wallpaper; otherwise the one named by "CURRENT_WAL", or wall2 if none is set.
	 */
	private void setBackground(){
		ImageView layout_parent_bg= (ImageView) findViewById(R.id.layout_parent_bg);
		
		Point dimension= PlatformUtils.getDimension(this);
		boolean randomWal= prefs.getBoolean("RANDOM_WAL", true);
		
		Bitmap bg= null;
		
		
		if(randomWal){
			Log.d("ScreenLock", "randomWal");
			Random rand= new Random();
			boolean shouldTakebuiltInWal= rand.nextBoolean();
			//fall back to a built-in wallpaper when the user wallpaper dir is empty
			File userWallpaperDir= new File(this.getFilesDir()+"/bg/");
			
			// An empty user wallpaper folder forces the built-in choice, so listFiles below always
			// has at least one entry.
			if(FileUtils.isEmpty(userWallpaperDir)){
				shouldTakebuiltInWal= true;
			}
			if(shouldTakebuiltInWal){
				// nextInt(9) gives 0 to 8, so after adding 1 the name runs from wall1 to wall9.
				int index= rand.nextInt(9);
				index= index + 1;
				bg= UtilView.getBitmapFromResByName("wall"+index, this, dimension.x, dimension.y);
			}else{
				
					File [] listFile= userWallpaperDir.listFiles();
					int index= rand.nextInt(listFile.length);
					bg= UtilView.decodeSampledBitmapFromFile(listFile[index].getPath(), dimension.x, dimension.y);
				}
			
			
		}else{
			Log.d("LockSreen", "normalWal");
			String currentWal= prefs.getString("CURRENT_WAL", null);
			
			if(currentWal == null){
				Log.d("LockSreen", "currentWal not set");
				bg= UtilView.getBitmapFromResByName("wall2", this, dimension.x, dimension.y);
			}else
			{
				// The first two characters are a prefix; a leading '0' means the rest is a
				// drawable name, any other character means it is a file path.
				if((currentWal.charAt(0))=='0'){//built-in wallpaper
					Log.d("LockSreen", "from built-in");
					String resName= currentWal.substring(2);
					bg= UtilView.getBitmapFromResByName(resName, this, dimension.x, dimension.y);
					
				}else{//wallpaper selected by the user
					Log.d("LockSreen", "fromUser");
					String filePath= currentWal.substring(2);
					bg= UtilView.decodeSampledBitmapFromFile(filePath, dimension.x, dimension.y);
					}
				}
			}
			
		layout_parent_bg.setImageBitmap(bg);
			
		}
	
	/**
	 * Default pad side; onCreate overwrites it with the computed size before any pad is built.
	 */
	int width= 200;
	
	}
