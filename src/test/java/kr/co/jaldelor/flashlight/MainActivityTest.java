/*
 * Robolectric tests of the flashlight's main screen, checking the state it shows through RunApp
 * helpers: the torch state, which drawable backs the lamp and auto-mode images, the saved
 * "flash_auto" preference, and the error dialog. Each test first calls device() to set the flash
 * hardware, then start() to launch the activity, then taps views or changes the camera's torch
 * from outside and compares the result. One test lowers Build.VERSION.SDK_INT to drive the old
 * Camera path, so the SDK must be reset after each test.
 */
package kr.co.jaldelor.flashlight;

import static kr.co.jaldelor.flashlight.RunApp.addCamera;
import static kr.co.jaldelor.flashlight.RunApp.background;
import static kr.co.jaldelor.flashlight.RunApp.cameraManager;
import static kr.co.jaldelor.flashlight.RunApp.device;
import static kr.co.jaldelor.flashlight.RunApp.dialog;
import static kr.co.jaldelor.flashlight.RunApp.pressOk;
import static kr.co.jaldelor.flashlight.RunApp.restart;
import static kr.co.jaldelor.flashlight.RunApp.start;
import static kr.co.jaldelor.flashlight.RunApp.tap;
import static kr.co.jaldelor.flashlight.RunApp.torch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@After
	public void restoreSdk() {
		// SDK_INT is a static field and outlives the test, so it is reset to 35 after each test or
		// a lowered value would leak into later tests.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
	}

	/**
	 * The lamp counts as on only when both agree: the torch value reported by torch() and the lamp
	 * image's drawable ("light_on" versus "light_off").
	 */
	private static void assertLamp(Activity activity, boolean on) {
		assertEquals(String.valueOf(on), torch(activity));
		assertEquals(on ? "light_on" : "light_off", background(activity, "image_flash"));
	}

	@Test
	public void startLightsTorchInAutoModeWithLogo() throws Exception {
		device(true);
		// With the default preference, auto mode is on, so the torch is expected to be lit right
		// after launch.
		Activity activity = start().get();
		assertLamp(activity, true);
		assertEquals("ic_flash_auto_on", background(activity, "image_flash_auto"));
		int logo = ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_HOME;
		// Masking keeps only the two logo bits, so other action bar display flags do not affect
		// the check.
		assertEquals(logo, ((AppCompatActivity) activity).getSupportActionBar().getDisplayOptions() & logo);
	}

	private static void assertTapsToggle(String idName) throws Exception {
		device(true);
		Activity activity = start().get();
		// The torch starts lit in auto mode, so the first tap must turn it off and the second must
		// turn it back on.
		tap(activity, idName);
		assertLamp(activity, false);
		tap(activity, idName);
		assertLamp(activity, true);
	}

	@Test
	public void lampTapTogglesTorch() throws Exception {
		assertTapsToggle("image_flash");
	}

	@Test
	public void powerButtonTogglesTorch() throws Exception {
		assertTapsToggle("button_power");
	}

	@Test
	public void autoModeSwitchIsKeptForNextStart() throws Exception {
		device(true);
		ActivityController<? extends Activity> controller = start();
		tap(controller.get(), "image_flash_auto");
		// Reads the stored preference directly with default true, so this fails both when the tap
		// stores nothing and when it stores true.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(controller.get()).getBoolean("flash_auto", true));
		assertEquals("ic_flash_auto_off", background(controller.get(), "image_flash_auto"));
		// The lamp is switched off before the restart so that the restart shows whether auto mode
		// would light it again; it must stay off.
		tap(controller.get(), "image_flash");
		controller = restart(controller);
		assertLamp(controller.get(), false);

		tap(controller.get(), "image_flash_auto");
		controller = restart(controller);
		// Once auto mode is back on, the new activity lights the torch by itself.
		assertLamp(controller.get(), true);
		assertEquals("ic_flash_auto_on", background(controller.get(), "image_flash_auto"));
	}

	@Test
	public void deviceWithoutFlashShowsErrorAndOkFinishes() throws Exception {
		device(false);
		Activity activity = start().get();
		assertEquals("Sorry, your device doesn't support flash light!", shadowOf(dialog()).getMessage());
		// The dialog alone must not close the screen; the activity finishes only after OK is
		// pressed.
		assertFalse(activity.isFinishing());
		pressOk();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void lampFollowsTorchOfSelectedCameraOnly() throws Exception {
		device(true);
		addCamera("1", true);
		ActivityController<? extends Activity> controller = start();
		Activity activity = controller.get();
		// The torch was lit at start, so turning camera "0" off from outside must turn the lamp
		// image off.
		cameraManager().setTorchMode("0", false);
		assertEquals("light_off", background(activity, "image_flash"));
		cameraManager().setTorchMode("1", true);
		// A torch change on camera "1" must leave the lamp as it is, and after the activity is
		// destroyed even camera "0" no longer changes the image.
		assertEquals("light_off", background(activity, "image_flash"));
		controller.pause().stop().destroy();
		cameraManager().setTorchMode("0", true);
		assertEquals("light_off", background(activity, "image_flash"));
	}

	@Test
	public void oldCameraApiBelowAndroid6() throws Exception {
		device(true);
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
		ActivityController<? extends Activity> controller = start();
		// The camera is captured before teardown so the release check afterwards runs on the same
		// object.
		Camera camera = ReflectionHelpers.getField(controller.get(), "mCamera");
		assertEquals("torch, preview on", torch(controller.get()));
		assertEquals("light_on", background(controller.get(), "image_flash"));
		tap(controller.get(), "image_flash");
		assertEquals("off, preview off", torch(controller.get()));
		assertEquals("light_off", background(controller.get(), "image_flash"));
		controller.pause().stop().destroy();
		assertTrue(shadowOf(camera).isReleased());
	}
}
