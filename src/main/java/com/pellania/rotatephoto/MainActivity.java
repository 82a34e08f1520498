/*
 * Runs the app's single activity. It builds a full-screen layout with a render view, keeps one
 * current Screen, and forwards lifecycle events, permission results and ad events to it. Images
 * arrive from a gallery pick, a camera capture, a photos-app pick, a document picker or a share
 * intent. Each route ends in loadImage, which passes a path to ImageLoader and, once the image is
 * decoded, sets up a blank edit bitmap and switches to RotatePhotoScreen. Request codes 5 to 8
 * name the pick routes, and 100 names the storage permission asked for a shared image. onCreate
 * sets up banner and interstitial ads only when storage reading is already allowed, and
 * interstitials are rate-limited.
 */
package com.pellania.rotatephoto;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.pellania.framework.impl.AndroidFastRenderView;
import com.pellania.framework.impl.AndroidPixmap;
import com.pellania.framework.impl.ImageOverlay;
import com.pellania.framework.screen.Screen;

import java.io.File;
import java.net.URLDecoder;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainActivity extends Activity {
	
	public AndroidFastRenderView renderView;
	public LifecycleWatcher input;
	/**
	 * System.nanoTime of the last interstitial shown, 0 until then. shouldShowAd reads it.
	 */
	long lastAdTime = 0;
	public ImageOverlay imageOverlay;
	public Bitmap editBitmap;
	public Screen currentScreen = null;
	public File shareFile = null;
	boolean adShowing = false;
	public boolean retriedLoad = false;
	public boolean soundOn = true;
	public int adShowCount = 0;
	public RelativeLayout rootLayout;
	private AdView adView = null;
	private InterstitialAd interstitialAd = null;
	private ProgressDialog loadingDialog;
	/**
	 * Key action handed to the current screen once the interstitial is closed.
	 */
	public int pendingAdAction;
	public AndroidPixmap currentPixmap;
	/**
	 * A shared image is kept here while the storage permission is being asked for, instead of
	 * being loaded.
	 */
	public Uri pendingUri = null;
	/**
	 * cameraPath is where the camera is told to write, and it survives activity recreation through
	 * the saved instance state. savedPath holds the trimmed copy after a successful capture.
	 */
	String cameraPath = "", savedPath = "";
	/**
	 * Last permission request code. onPostResume passes it to RotatePhotoScreen and then sets it
	 * to -1.
	 */
	private int pendingRequestCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
					 WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}
		
		rootLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.activity_main, null);
		setContentView(rootLayout);
		
		if (isPermissionGranted(Manifest.permission.READ_EXTERNAL_STORAGE))
			initAds();
		
		imageOverlay = new ImageOverlay(getAssets(), this);
		renderView = findViewById(R.id.render_view);
		renderView.init(this);
		input = new LifecycleWatcher(this);
		currentScreen = createMainScreen();
		// One update with zero delta prepares the first screen before anything is drawn.
		currentScreen.update(0);
		loadSoundSetting();
		// A camera shot may come back to an activity that was made anew while the camera ran.
		if (savedInstanceState != null) {
			cameraPath = savedInstanceState.getString("cameraPath", "");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("cameraPath", cameraPath);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adView != null) adView.resume();
		if (currentScreen != null) currentScreen.resume();
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		if (currentScreen != null) {
			if (currentScreen instanceof RotatePhotoScreen) {
				RotatePhotoScreen rotateScreen = (RotatePhotoScreen) currentScreen;
				// A false return from refreshIfIdle means the screen did not redraw, so the view
				// is invalidated instead.
				if (!rotateScreen.refreshIfIdle()) {
					renderView.invalidate();
				}
				// Called on every resume. After the reset below, -1 means no new permission result
				// has arrived.
				rotateScreen.onPermissionResult(pendingRequestCode);
			}
		}
		pendingRequestCode = -1;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if( adView != null ) adView.pause();
		// The render thread is stopped on every pause, but the screen is disposed only when the
		// activity is finishing.
		if (renderView != null) renderView.stopThread();
		if (currentScreen != null) currentScreen.pause();		
		if (isFinishing()) {
			if (currentScreen != null) currentScreen.dispose();
		}
	}
	
	@Override
	public void onBackPressed () {
		// Back is ignored while the screen reports that it is busy.
		if (!currentScreen.isBusy()) {
			finish();
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Kept so that onPostResume can pass it on.
		pendingRequestCode = requestCode;
		// On a grant, the menu screen starts the pick for any request code, and code 100 also
		// tells the loading screen. A denial is reported only for code 100, and only to the
		// loading screen.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			if (currentScreen instanceof MenuScreen) {
				MenuScreen menuScreen = (MenuScreen) currentScreen;
				menuScreen.startPick(requestCode);
			}
			if (requestCode == 100) {
				if (currentScreen instanceof LoadingScreen) {
					LoadingScreen loadingScreen = (LoadingScreen) currentScreen;
					loadingScreen.handleLoadResult(true);
				}
			}
		} else if (requestCode == 100 && currentScreen instanceof LoadingScreen) {
			LoadingScreen loadingScreen = (LoadingScreen) currentScreen;
			loadingScreen.handleLoadResult(false);
		}
	}
	
	public void requestPermission(String permission, int requestCode) {
		ActivityCompat.requestPermissions(this, new String[] { permission }, requestCode);
	}

	public boolean hasPermission(String permission) {
		// Before API 16 the permission is treated as granted without a check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			int result = ContextCompat.checkSelfPermission(this, permission);
			return (result == PackageManager.PERMISSION_GRANTED);
		} else {
			return true;
		}
	}

	/**
	 * Returns true when the permission is already held. Otherwise it starts the request and
	 * returns false, and the answer arrives later through onRequestPermissionsResult with the same
	 * code.
	 */
	public boolean requestPermissionIfNeeded(String permission, int requestCode) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			int result = ContextCompat.checkSelfPermission(this, permission);
			if (result != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this,
						new String[] { permission }, requestCode);
				return false;
			}
			return true;
		}
		return true;
	}

	public ImageOverlay getImageOverlay() {
		return imageOverlay;
	}

	/**
	 * The new screen is checked first, so a null leaves the old one running. The old screen is
	 * paused and disposed before the new one is resumed and updated once.
	 */
	public void setScreen(Screen screen) {
		if (screen == null)
			throw new IllegalArgumentException("Screen must not be null");
		currentScreen.pause();
		currentScreen.dispose();
		currentScreen = screen;
		currentScreen.resume();
		currentScreen.update(0);
	}

	public Screen getScreen() {
		return currentScreen;
	}

	public Screen createMainScreen() {
		return new LoadingScreen(this);
	}
	
	public void initAds() {
		// adView doubles as the already-set-up flag for both kinds of ad.
		if (adView == null) {
			interstitialAd = new InterstitialAd(this);
			interstitialAd.setAdUnitId(getString(R.string.admob_interstitial)); 
			
			interstitialAd.setAdListener(new AdListener() {
			    @Override
			    public void onAdClosed() {
			    	// Clears the showing flag, replays the action that was held back for the ad,
			    	// then loads the next interstitial.
			    	adShowing = false;
			    	currentScreen.handleKey(pendingAdAction);
			    	loadInterstitial();
			    }
			});
			
			adView = findViewById(R.id.adView);
			
			if (adView != null) {
				adView.setAdListener(new AdListener() {
					@Override
					public void onAdLoaded() {
						// The relayout is posted to the view's queue, so it runs on the UI thread
						// after the banner has loaded.
						adView.post(new Runnable() {
							@Override
							public void run() {
								Screen screen = getScreen();
								if (screen instanceof RotatePhotoScreen) {
									RotatePhotoScreen rotateScreen = (RotatePhotoScreen)screen;
									rotateScreen.refreshLayout();
								}
							}
						});
					}
				});

				AdRequest request = buildAdRequest();
				adView.loadAd(request);

				// The interstitial is loaded only when the layout contains the banner view.
				loadInterstitial();
			}
		}
	}
	
	/**
	 * Checks if the given permission is granted for the current context
	 */
	public boolean isPermissionGranted(String permission) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {			
			int result = ContextCompat.checkSelfPermission(this, permission);
			if (result == PackageManager.PERMISSION_GRANTED) {				
				return true;
			} else {				
				return false;
			}
		} else {			
			return true;
		}
	}

	private void loadInterstitial() {
		AdRequest request = buildAdRequest();
		interstitialAd.loadAd(request);
	}

	private AdRequest buildAdRequest() {
		// Devices listed here receive test ads instead of live ones.
		return new AdRequest.Builder()
				.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
				.addTestDevice("C7EC71F8ADF773CAF17EA0C21959AFDB")
				.addTestDevice("6C21B0E8F28623CF8FB7875C0A8A02C8")
				.addTestDevice("A5963CDAE7AD2B4705250A523BEA5100")
				.addTestDevice("59396E367B0D437E4336588108DBEB36")
				.addTestDevice("490136B4088EEAA33D12FE08D8165225")
				.addTestDevice("74997D69235F9244A2065CBBDCE707D4")
				.build();
	}

	public boolean isAdLoaded() {
		// False until initAds has created the interstitial.
		return interstitialAd != null && interstitialAd.isLoaded();
	}

	public void showInterstitial(int adAction) {
		// The render thread is stopped before the ad covers the screen, and the action is kept for
		// onAdClosed to replay.
		if (renderView != null) renderView.stopThread();
		pendingAdAction = adAction;
		interstitialAd.show();
		adShowing = true;
		adShowCount++;
		lastAdTime = System.nanoTime();
	}
	
	public boolean shouldShowAd() {		
		// Nanoseconds are turned into seconds and then minutes. An ad is allowed after more than
		// 12 minutes, provided one is loaded and fewer than 5 have been shown. For example, 780 s
		// since the last ad gives 13 minutes, which passes.
		return ((System.nanoTime() - lastAdTime) / 1000000000.0f) / 60.0f > 12.0f 
				&& isAdLoaded() && adShowCount < 5;
	}
	
	public void shareImage() {
		// Nothing happens until shareFile is set.
		if (shareFile != null) {			
			File shareImage = new File(shareFile.getAbsolutePath());
			Uri shareUri;
						
			// Up to API 23 a plain file URI is shared. From API 24 the file goes through
			// FileProvider, because file URIs handed to other apps are refused there.
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
				shareUri = Uri.fromFile(shareImage);				
			} else {
				shareUri = FileProvider.getUriForFile(this,
						"com.pellania.rotatephoto.provider", shareImage);				
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			Bundle extras = new Bundle();
			shareIntent.putExtras(extras);			
			shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
			shareIntent.setType("image/*");			
			startActivity(Intent.createChooser(shareIntent, getString(R.string.sharewith)));
		}
	}
	
	private void loadSoundSetting() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // Sound stays on unless a saved setting says otherwise.
        soundOn = prefs.getBoolean("soundOn", true);
	}
	
	public void toggleSound() {
		soundOn = !soundOn;
		
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		
	    editor.putBoolean("soundOn", soundOn);	    
	    // commit writes the setting before returning.
	    editor.commit();
	}
	
	@SuppressLint("NewApi")
	public void launchPicker(int requestCode) {
		// 5 is a gallery pick, 6 a camera capture, 7 a pick in a fixed photos app and 8 the
		// document picker. Other codes do nothing.
		switch (requestCode) {
		case 5:			
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setType("image/*");			
			try {
				startActivityForResult(intent, 5);				
			} catch (Exception e) {
				// When no app handles ACTION_PICK, the document picker is the fallback on API 19
				// and later.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					openDocumentPicker();
				} else {
					showToast(R.string.something_went_wrong);
				}
			}
			
			break;
		case 6:
			capturePhoto();			
			break;
		case 7:
			pickFromGooglePhotos();
			break;
		case 8:
			openDocumentPicker();
			break;
		}
	}
	
	@SuppressLint("NewApi")
	private void openDocumentPicker() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {			
			Intent fileIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			// Several files may be chosen, but onActivityResult loads only the first.
			fileIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
			fileIntent.addCategory(Intent.CATEGORY_OPENABLE);
			fileIntent.setType("image/*");			
			try {
				startActivityForResult(fileIntent, 8);
			} catch (Exception e) {
				e.printStackTrace();
				showToast(R.string.something_went_wrong);
			}
		}
	}
	
	public void pickFromGooglePhotos() {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_PICK);
		intent.setType("image/*");
		// The pick is limited to one app package. If that fails, it is retried against an explicit
		// picker activity in the same package, and a second failure shows a toast.
		intent.setPackage("com.google.android.apps.photos");
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
		}

		try {
			startActivityForResult(intent, 7);
		}
		catch(Exception e) {
			try {
				intent.setComponent(new ComponentName("com.google.android.apps.photos",
						"com.google.android.apps.photos.picker.external.ExternalPickerActivity"));
				startActivityForResult(intent, 7);
			} catch(Exception ex) {
				ex.printStackTrace();
				showToast(R.string.something_went_wrong);
			}
		}
	}
	
	public void capturePhoto() {		
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		File pictures = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		Calendar now = Calendar.getInstance();
		
		// The name carries day, month, year and time down to the second, with no zero padding.
		String currentDateTime = now.get(Calendar.DAY_OF_MONTH) + "-"
				+ (now.get(Calendar.MONTH) + 1) + "-" 
				+ now.get(Calendar.YEAR) + "_" 
				+ now.get(Calendar.HOUR_OF_DAY) + "-"
				+ now.get(Calendar.MINUTE) + "-" 
				+ now.get(Calendar.SECOND);
		
		String path = "RotatePhoto_" + currentDateTime + ".jpg"; 
		File f = new File(pictures, path);
		// Set before the camera starts, because onActivityResult reads the photo from this path,
		// not from the result intent.
		cameraPath = f.getPath();
		// Creates the Pictures folder if it is missing.
		pictures.mkdirs();
		Uri captureUri;
		
		// Uses the same API split as shareImage.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
			captureUri = Uri.fromFile(f);
		} else {			
			captureUri = FileProvider.getUriForFile(this, 
					"com.pellania.rotatephoto.provider", f);
		}
		
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
		startActivityForResult(cameraIntent, 6);
	}

	@SuppressLint("NewApi")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent result) {
		super.onActivityResult(requestCode, resultCode, result);
		Uri uri = null;
		String[] paths;
		
		// For codes 5 and 7, any result that carries an intent is read, and a null intent loads
		// nothing. The first ClipData item wins, then getData, then the first path in a
		// "|"-separated "data" extra.
		if (requestCode == 5) {
			if (result != null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					if (result.getClipData() != null) {
						ClipData clipData = result.getClipData();
						uri = clipData.getItemAt(0).getUri();
					} else if (result.getData() != null) {
						uri = result.getData();
					} else {
						if (result.getStringExtra("data") != null) {
							paths = result.getStringExtra("data").split("\\|");
							uri = Uri.fromFile(new File(paths[0]));
						} else {
							showToast(R.string.something_went_wrong);
						}
					}
				} else {
					uri = result.getData();
				}				
				if (uri != null) loadImage(uri);
			}
		} else if (requestCode == 7) {
			if (result != null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
					if (result.getClipData() != null) {
						uri = result.getClipData().getItemAt(0).getUri();
						// resolveMediaUri swaps an embedded media-store reference for a file URI
						// when the store knows the file's path.
						uri = resolveMediaUri(uri);
					} else if (result.getData() != null) {
						uri = result.getData();
						uri = resolveMediaUri(uri);
					} else if (result.getStringExtra("data") != null) {
						paths = result.getStringExtra("data").split("\\|");
						uri = Uri.fromFile(new File(paths[0]));
						uri = resolveMediaUri(uri);
					}
				} else {		
					uri = resolveMediaUri(result.getData());
				}
				if (uri != null) loadImage(uri);
			}
		} else if (resultCode == Activity.RESULT_OK && requestCode == 8) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				if (result.getClipData() != null) {
					ClipData clipData = result.getClipData();
					uri = clipData.getItemAt(0).getUri();
				} else {
					uri = result.getData();
				}
				loadImage(uri);
			}
		} else if (requestCode == 6 && resultCode == RESULT_OK) {
			// The camera wrote to cameraPath, which is trimmed and kept in savedPath before
			// loading.
			savedPath = cameraPath.trim();
			uri = Uri.parse("file://" + cameraPath.trim());
			loadImage(uri);
		}
		
		// Any result clears pickStarted, so the menu can start another pick.
		if (currentScreen instanceof MenuScreen) {
			MenuScreen menuScreen = (MenuScreen)currentScreen;
			menuScreen.pickStarted = false;
		}
	}
	
	public void showSavedToast(int screenState) {
		// Only screen state 4 shows the saved toast.
		if (screenState == 4) {
			Toast.makeText(this, R.string.imgsaved, Toast.LENGTH_LONG).show();			
		}
	}
	
	private void dismissProgress() {
		loadingDialog.dismiss();
	}
	
	private void showProgress() {
	    // The dialog is indeterminate and cannot be cancelled, so it stays until the decode
	    // callback dismisses it.
	    loadingDialog = ProgressDialog.show(this, null, getString(R.string.progress_dialog_loading), true);
	    loadingDialog.setCancelable(false);
	}
	
	public void loadImage(final Uri uri) {
		showProgress();
		BitmapCallback callback = new BitmapCallback() {
			@Override
			public void onBitmapReady(Bitmap bitmap, String mimeType) {
				dismissProgress();

				// A failed decode is tried once more with retriedLoad set, which skips the
				// percent-decoding below. A second failure shows a toast.
				if (bitmap == null) {
					if (!retriedLoad) {
						retriedLoad = true;
						loadImage(uri);
					} else {
						showToast(R.string.imagenotloaded);
					}
					return;
				}

				// The decoded bitmap is wrapped with its own config and MIME type.
				currentPixmap = new AndroidPixmap(bitmap, bitmap.getConfig(), mimeType, true);
				// The edit bitmap is a blank ARGB_8888 canvas the size of the decoded image. The
				// same instance is shared by imageOverlay and renderView.
				editBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
				imageOverlay.setBitmap(editBitmap);
				renderView.setBitmap(editBitmap);

				// The screen switch is posted to the render view. The new screen then gets an
				// update, a late update and a redraw.
				renderView.post(new Runnable() {
					@Override
					public void run() {	
						setScreen(new RotatePhotoScreen(MainActivity.this));
						getScreen().update(0);
						getScreen().lateUpdate(0);
						renderView.invalidate();
					}
				});
			}
		};
		
		String path = DensityUtil.getFilePath(getApplicationContext(), uri);
		
		if (!retriedLoad) {
			try {				
				if (!path.startsWith("content://com.")) {				
					path = URLDecoder.decode(path, "UTF-8");					
				}
			} catch (Exception e) {				
				path = path
						.replaceAll("\\%20", " ")
						.replaceAll("\\%2B", "+")
						.replaceAll("\\%3D", "=")
						.replaceAll("\\%3F", "?");				
			}
		}		
		
		ImageLoader imageLoader = new ImageLoader(this);
		imageLoader.load(path, callback);
	}

	public void handleIncomingIntent() {		
		// Runs on the UI thread because it may load an image or switch screens.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {				
				Intent intent = getIntent();
				String type = intent.getType();
				
				if (type != null) {
					// Only an image type with an EXTRA_STREAM URI is loaded. When the permission
					// has to be asked for, the URI is parked in pendingUri and the method returns
					// without showing the menu.
					if (type.contains("image/")) {
						Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
						
						if (imageUri != null) {
							if (requestPermissionIfNeeded(Manifest.permission.READ_EXTERNAL_STORAGE, 
									100)) {
								
								imageUri = resolveMediaUri(imageUri);
								
								if (imageUri != null) {
									loadImage(imageUri);
								}
							} else {
								pendingUri = imageUri;
							}
							
							return;
						}
					}
				}
				
				// Without a usable shared image, the app opens the menu screen.
				renderView.post(new Runnable() {
					@Override
					public void run() {
						setScreen(new MenuScreen(MainActivity.this));
						renderView.invalidate();
					}
				});
			}
		});
	}
	
	/**
	 * The pattern is searched in the decoded path, so it matches only when that path contains a
	 * full media-store image URI. The digits after it are taken as the image id.
	 */
	public Uri resolveMediaUri(Uri imageUri) {
		
		String path = imageUri.getPath();
		long imageId = -1;
		Pattern pattern = Pattern.compile("content://media/external/images/media/(\\d*)");
		Matcher matcher = pattern.matcher(path);
		
		if (matcher.find()) {
			imageId = Long.valueOf(matcher.group(1));
		}
		
		// A found id is swapped for a file URI built from the store's DATA column. Otherwise the
		// URI is returned unchanged.
		if (imageId != -1) {
			String correctPath = queryImagePath(imageId);				
			if (correctPath != null) {
				imageUri = Uri.parse("file://" + correctPath);
			}
		}
		
		return imageUri;
	}
	
	public void openUrl(String url) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); 
	}
	
	private String queryImagePath(long imageId) {
	    String[] projection = { MediaStore.Images.Media.DATA };
	    // The id is a long, so the selection holds only digits.
	    String where = MediaStore.Images.Media._ID + "=" + imageId;
	    Cursor cursor = getContentResolver().query(
	            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, where, null, null
	            );
	 
	    // The cursor is closed whether or not a row is found. Null means no row.
	    if(cursor != null && cursor.moveToFirst()) {
	        String imagePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
	        cursor.close();
	        return imagePath;
	    }
	    if(cursor != null) {
	        cursor.close();
	    }        
	    return null;
	}
	
	public void showToast(int messageId) {
		Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
	}
}
