/*
 * Lets the user replace each of ten circular keypad images, for digits 0 to 9, with a cropped
 * photo, and edit a name label shown on the same screen. Tapping a node stores its index in
 * processingImageIndex and opens a content picker. The picked Uri goes to CropActivity with the
 * output name cropped_temp plus that index, and a successful crop redraws that one node.
 * addMaskImageView looks for that name in the cache directory and otherwise falls back to a
 * built-in drawable, then clips the image to the shared circle mask. The background, saved name
 * and random-wallpaper flag come from the SettingPreference preferences.
 */
package com.lorrono.lovelockscreen.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrono.lovelockscreen.R;
import com.lorrono.lovelockscreen.util.AdMobInterstitialHelper;
import com.lorrono.lovelockscreen.util.FileUtils;
import com.lorrono.lovelockscreen.util.PlatformUtils;
import com.lorrono.lovelockscreen.util.UtilView;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

public class SetKeypadPhotoActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Keypad node views for digits 0 to 9, drawn by addMaskImageView with the matching index.
     */
    ImageView img_pad0,img_pad1,img_pad2,img_pad3,img_pad4,img_pad5,img_pad6,img_pad7,img_pad8,img_pad9;
    /**
     * Request code for the gallery picker; onActivityResult tells it apart from REQUEST_CROP.
     */
    private final static int PICK_IMAGE = 121;
    private static final int REQUEST_CROP = 11;
    /**
     * Index of the node whose photo is being replaced, or -1 when none is pending; a node click
     * sets it and handleCrop resets it.
     */
    private int  processingImageIndex = -1;
    /**
     * Circle mask scaled to width by width pixels; its size fixes every node's bitmap size.
     */
    Bitmap mask;
    EditText edtRename;
    /**
     * Node side length in pixels, recomputed in onCreate from the screen width.
     */
    int width = 200;
    SharedPreferences prefs;
    TextView txtMyName;
    ImageView imgEditName;
    TextView txt_pad0,txt_pad1,txt_pad2,txt_pad3,txt_pad4,txt_pad5,txt_pad6,txt_pad7,txt_pad8,txt_pad9;

    @Override
    public void onClick(View v) {
        // Only the name edit icon is registered with this listener, so other ids do nothing.
        switch (v.getId()){
            case R.id.imgEditName:
                showDialogRename();
                break;
        }
    }
    /**
     * Builds the rename dialog from dialog_rename and keeps its field in edtRename, replacing the
     * previous one on each call; both buttons dismiss the dialog and hide the soft keyboard.
     */
    private void showDialogRename(){
        AlertDialog alertDialog = new AlertDialog.Builder(SetKeypadPhotoActivity.this).create();
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_rename, null);
        alertDialog.setView(view);
        edtRename = (EditText) view.findViewById(R.id.edtRename);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.str_03), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
                String txtTmp = edtRename.getText().toString();
                // Empty input keeps the old name; otherwise the label and MY_NAME are updated
                // together, so onCreate shows the same text next time.
                if (txtTmp != null && txtTmp.length() > 0){
                    txtMyName.setText(edtRename.getText().toString());
                    prefs.edit().putString("MY_NAME",edtRename.getText().toString()).commit();
                }
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(edtRename.getWindowToken(), 0);
            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.str_06), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(edtRename.getWindowToken(), 0);
            }
        });
        alertDialog.show();
        // Set after show(); once the field gains focus, the dialog window asks for the keyboard to
        // stay visible.
        edtRename.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });

    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_keypad_photo);
        // Shared preferences holding MY_NAME, RANDOM_WAL and CURRENT_WAL, all read in this
        // activity.
        prefs = getSharedPreferences("SettingPreference", Context.MODE_PRIVATE);

        //ad
        adMobInterstitialHelper = new AdMobInterstitialHelper(this);
        // Loaded up front so an ad can be ready for onBackPressed and for every second crop
        // result.
        adMobInterstitialHelper.load();

        initToolbar();
        // First child of the content frame, which is the root of activity_set_keypad_photo;
        // numberFadeOut looks up the number labels inside it.
        ViewGroup rootView = (ViewGroup) ((ViewGroup) this.findViewById(android.R.id.content)).getChildAt(0);
        numberFadeOut(rootView);

        img_pad0 = (ImageView) findViewById(R.id.img_pad0);
        // Node 1 is bound to the id img_pad, with no digit.
        img_pad1 = (ImageView) findViewById(R.id.img_pad);
        img_pad2 = (ImageView) findViewById(R.id.img_pad2);
        img_pad3 = (ImageView) findViewById(R.id.img_pad3);
        img_pad4 = (ImageView) findViewById(R.id.img_pad4);
        img_pad5 = (ImageView) findViewById(R.id.img_pad5);
        img_pad6 = (ImageView) findViewById(R.id.img_pad6);
        img_pad7 = (ImageView) findViewById(R.id.img_pad7);
        img_pad8 = (ImageView) findViewById(R.id.img_pad8);
        img_pad9 = (ImageView) findViewById(R.id.img_pad9);
        txtMyName = (TextView)findViewById(R.id.txtMyName);
        imgEditName = (ImageView)findViewById(R.id.imgEditName);
        imgEditName.setOnClickListener(this);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        // Takes the screen width in dp, subtracts 120 dp and converts back to pixels for the space
        // left for a row of three nodes.
        width = (int)UtilView.convertDpToPixel(UtilView.convertPixelsToDp(displaymetrics.widthPixels, this) - 120,this);

        // One third of the remaining width per keypad node, capped at 250
        width = width/3;
        // For example, 720 px of space gives 240 px per node and is kept, while 900 px gives 300
        // and is capped to 250.
        if(width > 250) {
            width = 250;
        }

        // Circle mask for the keypad nodes
        mask = BitmapFactory.decodeResource(getResources(), R.drawable.circle_mask_blue);
        // Scaled to a square, so every composed node bitmap is square as well.
        mask = Bitmap.createScaledBitmap(mask, width, width, true);

        // Needs mask and width set just above, since every node takes its size from the mask.
        refreshViewNodes(width, mask);
        setBackground();

        // Falls back to the i_love_you string until a name has been saved.
        String tmpTxt = prefs.getString("MY_NAME",getResources().getString(R.string.i_love_you));
        txtMyName.setText(tmpTxt);
    }

    /**
     * Picks a wallpaper scaled to the display size and sets it on layout_parent_bg.
     */
    private void setBackground(){
        Bitmap bitmap;
        Point size = PlatformUtils.getDimension(this);

        // RANDOM_WAL defaults to true, so random mode applies until it is turned off.
        boolean randomWal = prefs.getBoolean("RANDOM_WAL",true);
        if (randomWal) {
            Log.d("ScreenLock", "randomWal");
            Random rand = new Random();
            // A coin flip between the built-in and user wallpapers, forced to built-in when the bg
            // folder is empty.
            boolean shouldTakebuiltIn = rand.nextBoolean();
            File d = new File(this.getFilesDir() + "/bg/");
            if (FileUtils.isEmpty(d))
                shouldTakebuiltIn = true;

            if (shouldTakebuiltIn) {
                // nextInt(9) returns 0 to 8, so the resource is one of wall1 to wall9.
                int ran = rand.nextInt(9) + 1; // random integer
                bitmap = UtilView.getBitmapFromResByName("wall" + ran, this, size.x, size.y);
            } else {
                File[] listFile = d.listFiles();
                // Uniform pick among the files currently in filesDir/bg.
                int rInt = rand.nextInt(listFile.length);
                bitmap = UtilView.decodeSampledBitmapFromFile(listFile[rInt].getPath(), size.x, size.y);

            }
        } else {
            Log.d("LockSreen", "normalWal");
            // The stored value is a one-character source tag and one more character, followed by a
            // resource name or a file path; no saved value means wall2.
            String currentWal = prefs.getString("CURRENT_WAL", null);
            if (currentWal == null) {
                Log.d("LockSreen", "currentWal not set");
                bitmap = UtilView.getBitmapFromResByName("wall2",this, size.x,size.y);
            } else {
                // Tag '0' means a built-in resource name; any other tag means a file path, and
                // both skip the first two characters.
                if (currentWal.charAt(0) == '0') {
                    Log.d("LockSreen", "from built-in");
                    //is built-in wallpaper
                    String resName = currentWal.substring(2);
                    bitmap = UtilView.getBitmapFromResByName(resName,this, size.x,size.y);


                } else {
                    Log.d("LockSreen", "fromUser");
                    //is created or picked by user
                    String filePath = currentWal.substring(2);
                    bitmap = UtilView.decodeSampledBitmapFromFile(filePath, size.x, size.y);
                }
            }

        }
        ImageView imgBG = (ImageView) findViewById(R.id.layout_parent_bg);
        imgBG.setImageBitmap(bitmap);
    }

    private AdMobInterstitialHelper adMobInterstitialHelper = null;
    /**
     * Counts crop results so that handleCrop shows an interstitial on every second one.
     */
    private int admobCnt = 0;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Shown after the default back handling, as the activity leaves.
        adMobInterstitialHelper.show();
    }
    /**
     * Redraws all ten nodes, each choosing its cropped photo or its built-in image on its own.
     */
    private void refreshViewNodes(int width,Bitmap mask){
        addMaskImageView(img_pad0, this, width, mask,0);
        addMaskImageView(img_pad1, this, width, mask,1);
        addMaskImageView(img_pad2, this, width, mask,2);
        addMaskImageView(img_pad3, this, width, mask,3);
        addMaskImageView(img_pad4, this, width, mask,4);
        addMaskImageView(img_pad5, this, width, mask,5);
        addMaskImageView(img_pad6, this, width, mask,6);
        addMaskImageView(img_pad7, this, width, mask,7);
        addMaskImageView(img_pad8, this, width, mask,8);
        addMaskImageView(img_pad9, this, width, mask,9);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Callback for picked image from gallery
        super.onActivityResult(requestCode, resultCode, data);
        // A picker result is used only when it is RESULT_OK, while a crop result is handled for
        // any result code so that handleCrop can reset the pending index.
        if (requestCode == PICK_IMAGE && resultCode == RESULT_OK) {
            beginCrop(data.getData());
        } else if (requestCode == REQUEST_CROP) {
            handleCrop(resultCode,data);
        }
    }
    private void beginCrop(Uri source) {

        Intent intent = new Intent(SetKeypadPhotoActivity.this, CropActivity.class);
        intent.putExtra("KEY_SOURCE", source);
        // The same name addMaskImageView looks for in the cache directory, tying the crop output
        // to the node index.
        intent.putExtra("KEY_OUTPUT_NAME", "cropped_temp"+processingImageIndex);
        startActivityForResult(intent, REQUEST_CROP);
    }

    /**
     * Shows an ad on the 2nd, 4th and later crop results, cancelled ones included, and redraws the
     * chosen node only on success.
     */
    private void handleCrop(int resultCode, Intent result) {
        admobCnt++;
        if (admobCnt % 2 == 0) {
            adMobInterstitialHelper.show();
        }
        if (resultCode == RESULT_OK) {
            // Index -1 or any value outside 0 to 9 falls to default and redraws nothing.
            switch (processingImageIndex) {
                case 0:
                    addMaskImageView(img_pad0, this, width, mask,0);
                    break;
                case 1:
                    addMaskImageView(img_pad1, this, width, mask, 1);
                    break;
                case 2:
                    addMaskImageView(img_pad2, this, width, mask, 2);
                    break;
                case 3:
                    addMaskImageView(img_pad3, this, width, mask, 3);
                    break;
                case 4:
                    addMaskImageView(img_pad4, this, width, mask, 4);
                    break;
                case 5:
                    addMaskImageView(img_pad5, this, width, mask, 5);
                    break;
                case 6:
                    addMaskImageView(img_pad6, this, width, mask, 6);
                    break;
                case 7:
                    addMaskImageView(img_pad7, this, width, mask, 7);
                    break;
                case 8:
                    addMaskImageView(img_pad8, this, width, mask, 8);
                    break;
                case 9:
                    addMaskImageView(img_pad9, this, width, mask, 9);
                    break;
                default:
                    break;
            }
            //reset current processing index
            processingImageIndex = -1;
        } else {
            processingImageIndex = -1;
        }
    }
    /**
     * Copies the file behind the picked Uri to filesDir/bg/bg_tmp, creating the folder and
     * deleting any earlier copy first, then redraws all nodes; an IOException is only printed.
     */
    private void handleImagePickerResult(Intent data) {
        String path = FileUtils.getPath(data.getData(),this);
        File file = new File(path);

        File wallpaperFile = new File(this.getFilesDir() + "/bg/", "bg_tmp");
        File wallpaperDir = new File(this.getFilesDir() + "/bg/");
        if (!wallpaperDir.exists())
            wallpaperDir.mkdir();
        if (wallpaperFile.exists())
            wallpaperFile.delete();
        try {
            FileUtils.copyFile(new FileInputStream(file), new FileOutputStream(wallpaperFile));
            refreshViewNodes(width,mask);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Composes one node: picks its source image, scales it to the mask size, keeps only the pixels
     * under the opaque part of the circle, and attaches press feedback and a click that starts the
     * photo picker.
     */
    public void addMaskImageView(ImageView mImageView, Activity ctx, int width, Bitmap mask,int imgIndex) {
        // Use the cropped photo if one exists, otherwise the built-in number image
        File croppedFile = new File(this.getCacheDir()+"/cropped_temp"+imgIndex);
        Bitmap image;
        if(croppedFile.exists()){
            // Decoded with a 300 by 300 sampling target and then rescaled to the mask size below.
            image = UtilView.decodeSampledBitmapFromFile(croppedFile.getPath(),300,300);
        }else{
            // Built-in fallback: index 5 uses logo_5, while index 0 and any unlisted index use
            // number5.
            switch (imgIndex) {
                case 1:
                    image = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.number1);
                    break;
                case 2:
                    image = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.number2);
                    break;
                case 3:
                    image = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.number3);
                    break;
                case 4:
                    image = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.number4);
                    break;
                case 5:
                    image = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.logo_5);
                    break;
                case 6:
                    image = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.number6);
                    break;
                case 7:
                    image = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.number7);
                    break;
                case 8:
                    image = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.number8);
                    break;
                case 9:
                    image = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.number9);
                    break;
                default:
                    image = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.number5);
                    break;
            }
        }

        int targetWidth = mask.getWidth();
        int targetHeight = mask.getHeight();
        // Must match the mask exactly, because both bitmaps are drawn at the origin of a canvas of
        // the mask's size.
        image = Bitmap.createScaledBitmap(image, targetWidth, targetHeight, true);
        Bitmap targetBitmap = Bitmap.createBitmap(targetWidth,targetHeight,Bitmap.Config.ARGB_8888);

        Canvas mCanvas = new Canvas(targetBitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // With DST_IN, the pixels already on the canvas keep only as much alpha as the mask has at
        // that point, so the photo must be drawn before the mask.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        mCanvas.drawBitmap(image, 0, 0, null);
        mCanvas.drawBitmap(mask, 0, 0, paint);
        paint.setXfermode(null);

        mImageView.setImageBitmap(targetBitmap);
        mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        // Click for changing photo
        mImageView.setClickable(true);
        mImageView.setFocusable(true);
        // Dims the node to 0.85 alpha while it is pressed and restores it on release; returning
        // false lets the click listener still fire.
        mImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP){
                    v.setAlpha(1.0f);
                }else{
                    v.setAlpha(0.85f);
                }
                return false;
            }
        });
        mImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
                try {
                    // Set before launching so that onActivityResult and handleCrop know which node
                    // the picked image belongs to.
                    processingImageIndex = imgIndex;
                    ctx.startActivityForResult(intent, PICK_IMAGE);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(ctx, "error", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
    /**
     * Installs the toolbar as the action bar and gives its title the Roboto Medium font from
     * assets.
     */
    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        TextView titleView = UtilView.getToolbarTextView(toolbar);

        Typeface titleFont = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Medium.ttf");
        titleView.setTypeface(titleFont);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_custom_node, menu);
        return true;
    }

    /**
     * The restore item asks for confirmation and returns false for every item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_restore_settings) {
            new MaterialDialog.Builder(this)
                    .theme(Theme.LIGHT)
                    .title(R.string.confirm)
                    .content(R.string.question_01)
                    .positiveText(R.string.yes)
                    .negativeText(R.string.no)
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            super.onPositive(dialog);
                            // Deletes cropped_temp0 to cropped_temp9 so that every node falls back
                            // to its built-in image, then closes the screen.
                            for(int i = 0;i<10;i++){
                                File d = new File(getCacheDir()+"/cropped_temp"+i);
                                if(d.exists()){
                                    d.delete();
                                }
                            }
                            finish();
                        }
                    }).show();
        }

        return false;
    }
    /**
     * Fades the ten number labels in over 300 ms, then starts fading them out 1000 ms after this
     * call over 5000 ms, so they are hidden about 6 seconds in; label 1 uses the id txt_pad.
     */
    public static void numberFadeOut(ViewGroup root) {
        final View txt0 = root.findViewById(R.id.txt_pad0);
        final View txt1 = root.findViewById(R.id.txt_pad);
        final View txt2 = root.findViewById(R.id.txt_pad2);
        final View txt3 = root.findViewById(R.id.txt_pad3);
        final View txt4 = root.findViewById(R.id.txt_pad4);
        final View txt5 = root.findViewById(R.id.txt_pad5);
        final View txt6 = root.findViewById(R.id.txt_pad6);
        final View txt7 = root.findViewById(R.id.txt_pad7);
        final View txt8 = root.findViewById(R.id.txt_pad8);
        final View txt9 = root.findViewById(R.id.txt_pad9);

        // Fade in the number labels
        animateView(txt0);
        animateView(txt1);
        animateView(txt2);
        animateView(txt3);
        animateView(txt4);
        animateView(txt5);
        animateView(txt6);
        animateView(txt7);
        animateView(txt8);
        animateView(txt9);

        // A Handler created without a looper argument posts to the calling thread's looper, here
        // the UI thread that runs onCreate.
        Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                animateViewOut(txt0);
                animateViewOut(txt1);
                animateViewOut(txt2);
                animateViewOut(txt3);
                animateViewOut(txt4);
                animateViewOut(txt5);
                animateViewOut(txt6);
                animateViewOut(txt7);
                animateViewOut(txt8);
                animateViewOut(txt9);
            }
        }, 1000);
    }
    /**
     * Starts from alpha 0 while visible so the fade always begins transparent; animateViewOut
     * later replaces this listener on the view's shared animator.
     */
    public static void animateView(View view) {
        view.setVisibility(View.VISIBLE);
        view.setAlpha(0.0f);
        view.animate()
                .setDuration(300)
                .alpha(1f)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        view.setVisibility(View.VISIBLE);
                    }
                });
    }

    /**
     * Forces alpha 1 first so the fade starts opaque even if the fade-in was cut short; INVISIBLE
     * keeps the label's layout space.
     */
    public static void animateViewOut(final View view) {
        view.setVisibility(View.VISIBLE);
        view.setAlpha(1f);
        view.animate()
                .setDuration(5000)
                .alpha(0.0f)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        view.setVisibility(View.INVISIBLE);
                    }
                });

    }
}
