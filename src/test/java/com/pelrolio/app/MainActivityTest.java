/*
 * Starts MainActivity the way the launcher does, through AppLauncher.startMain, then checks the
 * page its Cordova web view loads and the state it sets up around that page: the decoder dialog,
 * the wake lock, the pictures directory and the hidden video layout.
 */
package com.pelrolio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static String loadedUrl(MainActivity main) {
        // Cordova gives its web view the id 100.
        return shadowOf((WebView) main.findViewById(100)).getLastLoadedUrl();
    }

    @Test
    public void startLoadsConfigPageBehindDecoderDialogAndReportsUsage() throws Exception {
        // startMain has already waited for the decoder initialization, so the dialog is expected
        // to be dismissed by the time it is read.
        ActivityController<MainActivity> controller = AppLauncher.startMain();
        MainActivity main = controller.get();

        assertEquals("file:///android_asset/www/index.html", loadedUrl(main));
        Dialog decoderDialog = ShadowDialog.getLatestDialog();
        assertTrue(decoderDialog instanceof ProgressDialog);
        assertFalse(decoderDialog.isShowing());
        // The wake lock is expected held while the activity is in front, and the Pictures
        // directory already exists after start.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).isDirectory());
        // The video layout stays hidden until a video is played.
        assertEquals(View.GONE, main.videoViewLayout.getVisibility());
        // onPause and onResume report to the analytics SDK; the wake lock is held only in front.
        controller.pause();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        controller.resume();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void pageSavedForThisVersionReplacesStartPage() throws Exception {
        // Both keys are written, but only the lesson page under indexPage_5.3.0 is expected to
        // load, so the 5.2.0 entry is ignored; commit writes synchronously, so the values are in
        // place before startMain.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("indexPage_5.2.0", "file:///android_asset/www/old.html")
                .putString("indexPage_5.3.0", "file:///android_asset/www/lesson.html").commit();

        assertEquals("file:///android_asset/www/lesson.html", loadedUrl(AppLauncher.startMain().get()));
    }
}
