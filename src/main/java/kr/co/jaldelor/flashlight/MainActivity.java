/*
 * Runs a single-screen flashlight that switches a camera's torch on and off and keeps two icons in
 * step with its state. On API 23 and later it drives CameraManager torch mode on a camera that
 * reports a flash unit, and it learns the on/off state from a registered torch callback. Below API
 * 23 it opens a camera with the old Camera API and sets its flash mode to torch while a preview
 * runs. The isFlashOn field drives updateFlashImage. The mFlashAuto preference decides whether
 * onCreate asks for the torch at start. onCreate must run loadSetup, checkCamera, setupCamera and
 * setupControls in that order, and Analytics events are sent for user actions and for failed
 * capability checks.
 */
package kr.co.jaldelor.flashlight;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashSet;

public class MainActivity extends AppCompatActivity {
	private static final String LOG_TAG = "MainActivity";
    private ImageView image_flash;
	private ImageView image_flash_auto;

	private Camera mCamera;
	private Camera.Parameters mParams;
	private Button button_power;

	/**
	 * On API 23 and later only the torch callback writes this; below API 23 setupCamera,
	 * turnOnFlash and turnOffFlash write it.
	 */
	private boolean isFlashOn;
    private boolean hasFlash;
    /**
     * Defaults to true, and loadSetup then overwrites it from the "flash_auto" preference.
     */
    private boolean mFlashAuto = true;

	private CameraManager mCameraManager;
	/**
	 * On API 23 and later this is the only camera id passed to setTorchMode, and the only one
	 * whose callbacks update isFlashOn.
	 */
	private String mCurrentCameraId;
	private CameraManager.TorchCallback mTorchCallback;

	/**
	 * After setupCamera this holds the flash-capable camera ids other than mCurrentCameraId.
	 */
	private final HashSet<String> mPendingCameraIds = new HashSet<>();


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// [START shared_tracker]
		// Obtain the shared Tracker instance.
		MainApplication application = (MainApplication) getApplication();
		Tracker mTracker = application.getTracker(MainApplication.TrackerName.APP_TRACKER);
		mTracker.setScreenName("MainActivity");
		// [END shared_tracker]
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setLogo(R.drawable.ic_launcher);
			actionBar.setDisplayUseLogoEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
		}

        // Views are looked up before loadSetup because loadSetup calls updateFlashImage, which
        // dereferences image_flash and image_flash_auto.
        image_flash = (ImageView)findViewById(R.id.image_flash);
        image_flash_auto = (ImageView)findViewById(R.id.image_flash_auto);
        button_power = (Button)findViewById(R.id.button_power);

		loadSetup();
        checkCamera();
        setupCamera();
        setupControls();

		// On API 23 and later the torch callback has not been delivered yet, so isFlashOn is still
		// false and auto mode always requests the torch. Below API 23 it reflects the flash mode
		// read in setupCamera.
		if (mFlashAuto && !isFlashOn)
			turnOnFlash();
	}

	public void loadSetup(){
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		mPref.edit();
		// A missing key reads as true, so a first launch turns the torch on automatically.
		mFlashAuto = mPref.getBoolean("flash_auto", true);
		Log.d(LOG_TAG, "loadSetup mFlashAuto: " + mFlashAuto);

		updateFlashImage();
	}

	public void checkCamera() {
        Log.d(LOG_TAG, "checkCamera");
		// isHasFlash runs first and stores hasFlash, which checkCameraHardware reads; if there is
		// no flash, the second check is skipped. The dialog does not block, so onCreate still
		// continues into setupCamera, and the activity finishes only when OK is pressed.
		if (!isHasFlash() || !checkCameraHardware(this)) {
			AlertDialog alert = new AlertDialog.Builder(this).create();
			alert.setTitle("Error");
			alert.setMessage("Sorry, your device doesn't support flash light!");

			alert.setButton("OK", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			alert.show();
		}
	}

	public void setupCamera() {
		Log.d(LOG_TAG, "setupCamera");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			mCameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);

			mTorchCallback = new CameraManager.TorchCallback() {
				@TargetApi(Build.VERSION_CODES.M)
				public void onTorchModeChanged(String cameraId, boolean enabled) {
					Log.d(LOG_TAG, "onTorchModeChanged cameraId: " + cameraId + ", enabled: " + enabled);
					// Torch changes on any other camera are ignored, so the icon tracks only the
					// camera this activity controls.
					if (cameraId.equals(mCurrentCameraId)) {
						isFlashOn = enabled;
						updateFlashImage();
					}
				}
			};

			try {
				String[] cameraIds = mCameraManager.getCameraIdList();
				for (String cameraId : cameraIds) {
					CameraCharacteristics info = mCameraManager.getCameraCharacteristics(cameraId);
					// Every camera reporting a flash unit is collected as a candidate for torch
					// control.
					if (info.get(CameraCharacteristics.FLASH_INFO_AVAILABLE)) {
						mPendingCameraIds.add(cameraId);
					}
				}
				// The Handler is created on the main thread, so callbacks run on the UI thread
				// after onCreate returns; by then mCurrentCameraId has been assigned below.
				mCameraManager.registerTorchCallback(mTorchCallback, new Handler());
				// Use the first camera that has a flash unit
				mCurrentCameraId = (String) mPendingCameraIds.toArray()[0];
				// The chosen id is removed, leaving only the other candidates in the set.
				mPendingCameraIds.remove(mCurrentCameraId);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			mCamera = getCameraInstance();
			// When no camera could be opened, mParams stays null, and turnOnFlash and turnOffFlash
			// then return without doing anything.
			if (mCamera == null) {
                MainApplication application = (MainApplication) getApplication();
                Tracker mTracker = application.getTracker(MainApplication.TrackerName.APP_TRACKER);
                // Build and send an error event.
                mTracker.send(new HitBuilders.EventBuilder()
								.setCategory("MainActivity")
								.setAction("getCameraInstance Error")
								.setLabel("getCameraInstance")
								.build()
                );
			} else {
				mParams = mCamera.getParameters();
				// The icon starts from the camera's current flash mode rather than assuming the
				// torch is off.
				if (Camera.Parameters.FLASH_MODE_TORCH.equals(mParams.getFlashMode())) {
					isFlashOn = true;
				} else {
					isFlashOn = false;
				}
				updateFlashImage();
			}
		}
	}

    public void setupControls() {
        Log.d(LOG_TAG, "setupControls");
		image_flash.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// On API 23 and later, turnOnFlash and turnOffFlash do not change isFlashOn
				// themselves; the new state arrives later through the torch callback.
				if(isFlashOn) {
					turnOffFlash();
				} else {
					turnOnFlash();
				}
				// [START send_event]
				// Get tracker.
				MainApplication application = (MainApplication) getApplication();
				Tracker mTracker = application.getTracker(MainApplication.TrackerName.APP_TRACKER);

				// Build and send an event.
				mTracker.send(new HitBuilders.EventBuilder()
								.setCategory("MainActivity")
								.setAction("onImageFlash")
								.setLabel("onImageFlash")
								.build()
				);
				// [END send_event]
			}
		});
		image_flash_auto.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				SharedPreferences.Editor editor = mPref.edit();
				// The new value is committed synchronously so the next onCreate reads it in
				// loadSetup; it only affects auto turn-on at the next start.
				if (mFlashAuto){
					mFlashAuto = false;
					editor.putBoolean("flash_auto", mFlashAuto);
					editor.commit();
				} else {
					mFlashAuto = true;
					editor.putBoolean("flash_auto", mFlashAuto);
					editor.commit();
				}
				updateFlashImage();
			}
		});
        button_power.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(isFlashOn) {
                    turnOffFlash();
                } else {
                    turnOnFlash();
                }
                // [START send_event]
                // Get tracker.
                MainApplication application = (MainApplication) getApplication();
                Tracker mTracker = application.getTracker(MainApplication.TrackerName.APP_TRACKER);

                // Build and send an event.
                mTracker.send(new HitBuilders.EventBuilder()
								.setCategory("MainActivity")
								.setAction("onButtonFlash")
								.setLabel("onButtonFlash")
								.build()
                );
                // [END send_event]
            }
        });
	}

	@Override
	protected void onDestroy() {
        Log.d(LOG_TAG, "onDestroy");
		// Only the old Camera API holds an open camera. On API 23+ the torch callback is unregistered
		// and the torch is left in whatever state it is in when the activity is destroyed.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			releaseCamera();
		} else {
			mCameraManager.unregisterTorchCallback(mTorchCallback);
		}
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/** Check if this device has a camera */
	private boolean checkCameraHardware(Context context) {
		// Reached from checkCamera only after isHasFlash has set hasFlash.
		if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)){
			// this device has a camera
			return true;
		} else {
            // no camera on this device
            if (!hasFlash) {
                MainApplication application = (MainApplication) getApplication();
                Tracker mTracker = application.getTracker(MainApplication.TrackerName.APP_TRACKER);
                // Build and send an error event.
                mTracker.send(new HitBuilders.EventBuilder()
								.setCategory("MainActivity")
								.setAction("checkCameraHardware Error")
								.setLabel("checkCameraHardware")
								.build()
                );
            }

			return false;
		}
	}

	/** A safe way to get an instance of the Camera object. */
	public static Camera getCameraInstance(){
		// Camera.open() with no argument opens the first back-facing camera.
		Camera c = null;
		try {
			c = Camera.open(); // attempt to get a Camera instance
		}
		catch (Exception e){
			// Camera is not available (in use or does not exist)
		}
		return c; // returns null if camera is unavailable
	}

	private void releaseCamera(){
		if (mCamera != null){
			mCamera.release();        // release the camera for other applications
			// Clearing the field makes a second call a no-op.
			mCamera = null;
		}
	}

	boolean isHasFlash()
	{
		// The result is stored in the field as well as returned, because checkCameraHardware reads
		// hasFlash later.
		hasFlash = getApplicationContext().getPackageManager()
				.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);

		if (!hasFlash) {
            MainApplication application = (MainApplication) getApplication();
            Tracker mTracker = application.getTracker(MainApplication.TrackerName.APP_TRACKER);
            // Build and send an error event.
            mTracker.send(new HitBuilders.EventBuilder()
							.setCategory("MainActivity")
							.setAction("isHasFlash Error")
							.setLabel("isHasFlash")
							.build()
            );
		}
		return hasFlash;
	}

	/** Turn on Flash Light  */
	private void turnOnFlash()
	{
        Log.d(LOG_TAG, "turnOnFlash");
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// There is no isFlashOn guard on this path, so every call asks the system to
				// switch the torch on. The icon is updated by the torch callback instead.
				mCameraManager.setTorchMode(mCurrentCameraId, true);
			} else {
                // The guard makes a repeated call a no-op when the torch is already on.
                if (!isFlashOn) {
					if (mCamera == null || mParams == null) {
						// This early return also skips the analytics event below, whereas a thrown
						// exception is caught and the event is still sent.
						return;
					}
					// The parameters are fetched again, so the change is applied on top of the
					// camera's current settings.
					mParams = mCamera.getParameters();
					mParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
					mCamera.setParameters(mParams);
					// The torch flash mode is applied and then the preview is started;
					// turnOffFlash reverses both steps.
					mCamera.startPreview();
					isFlashOn = true;

					updateFlashImage();
				}
            }
		} catch (Exception e) {
			e.printStackTrace();
		}
		// [START send_event]
		// Get tracker.
		MainApplication application = (MainApplication) getApplication();
		Tracker mTracker = application.getTracker(MainApplication.TrackerName.APP_TRACKER);

		// Build and send an event.
		mTracker.send(new HitBuilders.EventBuilder()
						.setCategory("MainActivity")
						.setAction("turnOnFlash")
						.setLabel("turnOnFlash")
						.build()
		);
		// [END send_event]
	}

	/** Turn off Flash Light  */
	private void turnOffFlash() {
        Log.d(LOG_TAG, "turnOffFlash");
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				mCameraManager.setTorchMode(mCurrentCameraId, false);
			} else {
                // Mirrors turnOnFlash: it acts only while the torch is on, and it returns before
                // the event when no camera is open.
                if (isFlashOn) {
					if (mCamera == null || mParams == null) {
						return;
					}
					mParams = mCamera.getParameters();
					mParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
					mCamera.setParameters(mParams);
					// The preview is stopped after the flash mode is set to off.
					mCamera.stopPreview();
					isFlashOn = false;
					updateFlashImage();
				}
            }
		} catch (Exception e) {
			e.printStackTrace();
		}
		// [START send_event]
		// Get tracker.
		MainApplication application = (MainApplication) getApplication();
		Tracker mTracker = application.getTracker(MainApplication.TrackerName.APP_TRACKER);

		// Build and send an event.
		mTracker.send(new HitBuilders.EventBuilder()
						.setCategory("MainActivity")
						.setAction("turnOffFlash")
						.setLabel("turnOffFlash")
						.build()
		);
		// [END send_event]
	}

	/** Update UI */
	public void updateFlashImage() {
		// The two icons are independent: one shows the torch state and the other shows the auto-on
		// preference.
		if(isFlashOn) {
			image_flash.setBackgroundResource(R.drawable.light_on);
		} else {
			image_flash.setBackgroundResource(R.drawable.light_off);
		}
		if (mFlashAuto) {
			image_flash_auto.setBackgroundResource(R.drawable.ic_flash_auto_on);
		} else {
			image_flash_auto.setBackgroundResource(R.drawable.ic_flash_auto_off);
		}
	}
}
