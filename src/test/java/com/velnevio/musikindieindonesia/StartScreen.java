/*
 * Launches one audio screen chosen by the screen system property and prints its title, rows,
 * current track, times and play or pause state. It also writes a PNG of it to target/<screen>.png.
 * Before launching, it makes the shadow media player report fixed media info and registers binders
 * for each intent the screens bind with. The services are created lazily, one per class name, so
 * bind and start reach the same instance. After launch, run pumps the main looper and starts
 * services until the list has rows or 10 s pass. The decor is then laid out at 480x800 and drawn
 * into a bitmap.
 */
package com.velnevio.musikindieindonesia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubserver.StubServer;

/**
 * The start command of the README: opens one audio screen the way the launcher does, with the stub
 * server standing in for the radio and podcast hosts, prints what the screen shows and draws it into
 * target/SCREEN.png. Pick the screen with -Dscreen=Audio578638 (default), Audio579576 or Audio579466:
 *   mvn -o test -Dtest=StartScreen -Dscreen=Audio579576
 * Surefire does not run it by default. It does the host's part (media info for the player, the
 * services the screen binds and starts) and no more.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {
    private static final int WIDTH = 480;
    private static final int HEIGHT = 800;

    private final Map<String, Service> services = new HashMap<>();
    private Application app;

    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "Audio578638");
        // Obtained before the screen opens; the returned server is not used here.
        StubServer.shared();
        app = RuntimeEnvironment.getApplication();
        // The host's player: every source of the screens plays as a 65 s track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
        // Bindings are registered before the activity is built, because setup creates and starts
        // the screen, which binds these services.
        bindable(new Intent("com.velnevio.musikindieindonesia.audio.action.START", null, app, AudioService.class));
        bindable(new Intent("com.velnevio.musikindieindonesia.audio.action.PLAY", null, app, AudioService.class));
        bindable(new Intent("com.velnevio.musikindieindonesia.AudioCache.action.START", null, app, AudioCacheService.class));
        bindable(new Intent(app, AudioCacheService.class));

        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(getClass().getPackage().getName() + "." + screen);
        Activity activity = Robolectric.buildActivity(type,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // A podcast screen gets its rows from its manager, which fetches the feed in the background.
        RecyclerView list = activity.findViewById(R.id.recycler);
        // 10 s deadline; between sleeps run handles started intents and main-looper posts. A
        // screen that never fills its list prints no rows after the wait.
        long end = System.currentTimeMillis() + 10000;
        run();
        while ((list.getAdapter() == null || list.getAdapter().getItemCount() == 0) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            run();
        }

        View decor = activity.getWindow().getDecorView();
        // Measure and layout are needed before draw, and before the rows have holders to print.
        decor.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, WIDTH, HEIGHT);

        System.out.println("Screen:  " + screen);
        // The support action bar's title is used when there is one, otherwise the activity's
        // title.
        CharSequence title = activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null
                ? ((AppCompatActivity) activity).getSupportActionBar().getTitle() : activity.getTitle();
        System.out.println("Title:   " + title);
        int rows = list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
        for (int i = 0; i < rows; i++) {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            // Rows that did not fit in the 800 px layout have no holder and are skipped.
            if (holder != null) {
                System.out.println("Row " + (i + 1) + ":   " + text(holder.itemView, R.id.title_text)
                        + " | " + text(holder.itemView, R.id.description_text));
            }
        }
        System.out.println("Track:   " + text(decor, R.id.track_title));
        System.out.println("Time:    " + text(decor, R.id.time_current) + " / " + text(decor, R.id.time_total));
        View pause = decor.findViewById(R.id.pause);
        // A visible pause control is reported as playing.
        System.out.println("Control: " + (pause != null && pause.getVisibility() == View.VISIBLE ? "pause (playing)" : "play (not playing)"));

        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        // NATIVE graphics mode, set on the class, makes this draw real pixels into the bitmap.
        decor.draw(new Canvas(bitmap));
        File file = new File("target", screen + ".png");
        // The folder is relative to the working directory and is created if missing.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file.getAbsolutePath());
    }

    private static String text(View parent, int id) {
        View view = parent.findViewById(id);
        // A missing view, or one that is not a TextView, prints as an empty string.
        return view instanceof TextView ? ((TextView) view).getText().toString() : "";
    }

    // The host's part: bindService reaches the service built here for this intent.
    private void bindable(Intent intent) {
        Service service = service(intent.getComponent().getClassName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, service.getClass()), service.onBind(intent));
    }

    // The host's part: one running instance of each service the screen starts or binds.
    private Service service(String name) {
        Service service = services.get(name);
        // Built with create on first request; later requests for the same class name return that
        // instance.
        if (service == null) {
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(name);
                service = Robolectric.buildService(type).create().get();
            }
            catch (ClassNotFoundException e) {
                // Wraps an unknown class name as an unchecked error, failing the test.
                throw new IllegalStateException(e);
            }
            services.put(name, service);
        }
        return service;
    }

    // Runs the main looper and hands every started intent to its service, as Android would.
    private void run() {
        Intent intent;
        shadowOf(Looper.getMainLooper()).idle();
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Robolectric also lists the intents of bindService here; one without an action was
            // only bound (the services take started intents by action).
            if (intent.getAction() != null) {
                service(intent.getComponent().getClassName()).onStartCommand(intent, 0, 1);
            }
            // Idles after each start so that work the service posted runs before the next intent
            // is taken.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
