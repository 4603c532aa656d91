/*
 * Runs the app under Robolectric with native graphics, so real pixels are drawn. It prints the
 * start page URL and whether the decoder dialog still shows, and saves screenshots of the main
 * screen and, optionally, of the audio lesson screen. launch drives the run, while startMain and
 * bindPlayerService are also used by the other test classes to start the main screen and to make
 * PlayerService bindable.
 */
package com.pelrolio.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Starts the app as Android's launcher would (run with -Dtest=AppLauncher, see README), and plays
 * the host's part: prints what the app shows and saves a PNG of each window under target/.
 * With -Daudio.url, -Daudio.name and -Daudio.ms it also opens the audio lesson screen, giving the
 * media player that length for the URL and binding PlayerService as Android does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        MainActivity main = startMain().get();
        // Read after startMain, whose waitForDecoders has already idled the looper, so isShowing
        // below tells whether the initialization finished in time.
        Dialog decoderDialog = ShadowDialog.getLatestDialog();
        // Cordova gives its web view the id 100.
        WebView webView = main.findViewById(100);
        System.out.println("web view URL: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("decoder dialog showing: " + decoderDialog.isShowing());
        save(main, "launch.png");

        String url = System.getProperty("audio.url");
        // Without audio.url, the run ends after the main screen.
        if (url != null && !url.isEmpty()) {
            // The second MediaInfo argument is the preparation delay; 0 lets the service's
            // synchronous prepare return at once with the length from audio.ms, or 60000 ms when
            // that is unset.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url),
                    new ShadowMediaPlayer.MediaInfo(Integer.parseInt(System.getProperty("audio.ms", "60000")), 0));
            // Registered before the activity is built, since setup runs its lifecycle and any
            // bindService call made there must find this binder.
            bindPlayerService();
            Intent intent = new Intent(main, audioPlayerActivity.class)
                    .putExtra("CHOOSE_URL", url)
                    .putExtra("LESSON_NAME", System.getProperty("audio.name"));
            audioPlayerActivity audio = Robolectric.buildActivity(audioPlayerActivity.class, intent).setup().get();
            // Runs pending main-thread work, such as the service connection and the first progress
            // tick, before the texts are read.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("lesson line: " + ((TextView) audio.findViewById(R.id.audio_lesson_name)).getText());
            System.out.println("length: " + ((TextView) audio.findViewById(R.id.duration)).getText());
            save(audio, "audio.png");
        }
    }

    /** Starts MainActivity from the launcher intent and lets the decoder initialization finish. */
    static ActivityController<MainActivity> startMain() throws InterruptedException {
        // The launcher intent comes from the package manager, so the start goes through the
        // manifest's launcher activity.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.pelrolio.app");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        waitForDecoders(ShadowDialog.getLatestDialog());
        return main;
    }

    /** Android hands bindService the binder that the bound service returns; so does this. */
    static PlayerService bindPlayerService() {
        // create runs onCreate, which makes the service's MediaPlayer before any client binds.
        ServiceController<PlayerService> service = Robolectric.buildService(PlayerService.class).create();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), PlayerService.class),
                service.get().onBind(null));
        return service.get();
    }

    /** Runs the main looper until the decoder initialization, on its own thread, has dismissed the dialog. */
    private static void waitForDecoders(Dialog decoderDialog) throws InterruptedException {
        // At most 500 rounds of 10 ms, about 5 s. If the dialog still shows after that, the method
        // returns anyway and callers see it showing.
        for (int i = 0; i < 500 && decoderDialog.isShowing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void save(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The decor view must already be laid out, since its width and height size the bitmap.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream needs the target
        // directory to exist.
        File file = new File("target", name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getPath());
    }
}
