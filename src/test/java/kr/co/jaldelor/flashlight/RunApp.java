/*
 * Launches the real app under Robolectric, with camera shadows acting as the device, and prints or
 * draws what it shows. The static helpers are shared with the tests: device() and addCamera()
 * build the hardware, start() and restart() drive the activity, and view(), background(), tap(),
 * dialog(), pressOk() and torch() inspect or operate it by resource id name. The run() test reads
 * system properties, applies them in order as device setup, SDK level, launch, then each step,
 * prints a state line after each, and saves a screenshot.
 */
package kr.co.jaldelor.flashlight;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;

/**
 * Starts the app as Android would, under Robolectric, with Robolectric's camera shadows as the device:
 * {@code mvn test -Dtest=RunApp [-Dflash=false] [-Dapi=22] [-Dsteps=button_power,image_flash_auto,restart]}.
 * Its helpers also set up the device for the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {
	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static CameraManager cameraManager() {
		return app().getSystemService(CameraManager.class);
	}

	/** A device with a camera "0"; with a flash unit and the flash feature, or with neither. */
	static void device(boolean flash) throws Exception {
		// Both package features are set explicitly, and camera "0" gets a matching flash
		// characteristic, so the feature flag and the camera2 characteristics describe the same
		// hardware.
		shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, flash);
		addCamera("0", flash);
		cameraManager().setTorchMode("0", false); // the torch starts off
		// The old Camera API finds cameras through its own list, so index 0 is registered there as
		// well for runs below Android 6.
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
	}

	static void addCamera(String id, boolean flash) {
		CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
		shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
		shadowOf(cameraManager()).addCamera(id, characteristics);
	}

	/** Starts the launcher activity that the manifest names. */
	static ActivityController<? extends Activity> start() throws Exception {
		Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		// The activity class is taken from the launch intent, so it follows whatever the manifest
		// declares as launcher.
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// setup() takes the activity through create, start, resume and visible, so its views are
		// laid out before the helpers are used.
		return Robolectric.buildActivity(cls, intent).setup();
	}

	static ActivityController<? extends Activity> restart(ActivityController<? extends Activity> controller) throws Exception {
		controller.pause().stop().destroy();
		return start();
	}

	static View view(Activity activity, String idName) {
		// Ids are resolved by name at run time, so an unknown name gives id 0 and a null view.
		return activity.findViewById(app().getResources().getIdentifier(idName, "id", app().getPackageName()));
	}

	static String background(Activity activity, String idName) {
		// Reports the resource entry name the background drawable was created from, for example
		// "light_on", rather than comparing drawables.
		return app().getResources().getResourceEntryName(shadowOf(view(activity, idName).getBackground()).getCreatedFromResId());
	}

	static void tap(Activity activity, String idName) {
		view(activity, idName).performClick();
	}

	static AlertDialog dialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// A dialog that was shown earlier but since dismissed is reported as null, so callers see
		// only a dialog currently on screen.
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	static void pressOk() {
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs work posted by the click, such as finishing the activity,
		// before the caller checks the result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String torch(Activity activity) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// From Android 6 onward the torch is read from camera2 for camera "0", giving "true"
			// or "false".
			return String.valueOf(shadowOf(cameraManager()).getTorchMode("0"));
		}
		Camera camera = ReflectionHelpers.getField(activity, "mCamera");
		// Below Android 6 the activity's own Camera is read, giving its flash mode plus preview
		// state, such as "torch, preview on", or "no camera" when the field is null.
		return camera == null ? "no camera" : camera.getParameters().getFlashMode()
				+ (shadowOf(camera).isPreviewing() ? ", preview on" : ", preview off");
	}

	@After
	public void restoreSdk() {
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
	}

	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		// The flash is present unless the property is exactly "false".
		device(!"false".equals(System.getProperty("flash")));
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Integer.getInteger("api", 35));
		ActivityController<? extends Activity> controller = start();
		print("start", controller.get());
		// An empty or unset property splits into one empty string, which is skipped;
		// "button_power,restart" gives two steps.
		for (String step : System.getProperty("steps", "").split(",")) {
			if (step.isEmpty()) {
				continue;
			} else if (step.equals("restart")) {
				controller = restart(controller);
			} else if (step.equals("ok")) {
				pressOk();
			} else if (step.startsWith("other-")) {
				// "other-on" and "other-off" change camera "0"'s torch from outside the activity;
				// any other "other-" suffix turns it off.
				cameraManager().setTorchMode("0", step.equals("other-on"));
			} else {
				tap(controller.get(), step);
			}
			print(step, controller.get());
		}
		View window = controller.get().getWindow().getDecorView();
		// NATIVE graphics mode lets the decor view really draw into this bitmap, which is written
		// to target/screen.png.
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static void print(String step, Activity activity) {
		// The dialog is looked up once so the message and the "none" case describe the same
		// dialog.
		AlertDialog dialog = dialog();
		System.out.println("== " + step + ": torch " + torch(activity)
				+ "; image_flash " + background(activity, "image_flash")
				+ "; image_flash_auto " + background(activity, "image_flash_auto")
				+ "; flash_auto " + PreferenceManager.getDefaultSharedPreferences(app()).getAll().get("flash_auto")
				+ "; dialog " + (dialog == null ? "none" : shadowOf(dialog).getMessage())
				+ "; finishing " + activity.isFinishing());
	}
}
