/*
 * Abstract base for Robolectric tests of one screen: a subclass supplies the activity class and
 * the name of its cache file. Before each test it clears the static cache entries, builds real
 * AudioService and AudioCacheService instances and registers their binders for each intent the
 * screens bind with. open launches the screen with the launcher intent. deliver then pumps the
 * main looper and hands each started service intent to the matching service, recording
 * FileDownloader and SetRingtoneService requests in started instead of running them. After each
 * test the screen, both services and any helper controllers are destroyed; the remaining methods
 * find, tap and lay out views of the open screen.
 */
package com.velnevio.musikindieindonesia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * The host's part for the screens' tests: a screen opened as the launcher opens it, bound to a real
 * AudioService and AudioCacheService, with the intents it starts handed to those services.
 */
public abstract class ScreenHost<A extends Activity> {
    private final Class<A> screenClass;
    /**
     * Name of the cache file this screen uses; it is cleared from the static registry before each
     * test.
     */
    private final String cacheFile;
    protected Application app;
    protected ServiceController<AudioService> audioController;
    protected ServiceController<AudioCacheService> cacheController;
    protected AudioService audio;
    protected AudioCacheService cache;
    protected ActivityController<A> controller;
    protected A screen;
    // FileDownloader and SetRingtoneService requests the screen started, for the tests to inspect.
    protected final List<Intent> started = new ArrayList<>();
    /**
     * Controllers of further services a subclass builds; stopAll destroys them with the main two.
     */
    protected final List<ServiceController<?>> helpers = new ArrayList<>();

    protected ScreenHost(Class<A> screenClass, String cacheFile) {
        this.screenClass = screenClass;
        this.cacheFile = cacheFile;
    }

    @Before
    public void startServices() {
        app = RuntimeEnvironment.getApplication();
        // The cache registry is static: start without other tests' maps.
        AudioCacheService.putCache("audio_cache.dat", null);
        // The shared default file and the screen's own file are both reset, since a screen may use
        // either.
        AudioCacheService.putCache(cacheFile, null);
        audioController = Robolectric.buildService(AudioService.class).create();
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        audio = audioController.get();
        cache = cacheController.get();
        // bindService reaches the services built here, with each intent the screens bind them by.
        register(new Intent("com.velnevio.musikindieindonesia.audio.action.START", null, app, AudioService.class), audio);
        register(new Intent("com.velnevio.musikindieindonesia.audio.action.PLAY", null, app, AudioService.class), audio);
        register(new Intent("com.velnevio.musikindieindonesia.AudioCache.action.START", null, app, AudioCacheService.class), cache);
        // The bare intent, with no action, also binds to the cache service.
        register(new Intent(app, AudioCacheService.class), cache);
    }

    // The screen and services go with the test: their receivers stay with LocalBroadcastManager else.
    @After
    public void stopAll() {
        // controller is null when a test never opened a screen.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        audioController.destroy();
        cacheController.destroy();
        for (ServiceController<?> helper : helpers) {
            helper.destroy();
        }
        // Runs what the destroy calls posted to the main looper before the next test.
        idle();
    }

    private void register(Intent intent, Service service) {
        // The binder comes from the service's own onBind with the same intent, so the screen talks
        // to the instance the test holds.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    protected static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    protected A open() {
        return open(launcher());
    }

    protected A open(Intent intent) {
        // setup drives the activity through create, start and resume, so it is visible before
        // deliver runs its startup intents.
        controller = Robolectric.buildActivity(screenClass, intent).setup();
        screen = controller.get();
        deliver();
        return screen;
    }

    protected void leave() {
        // deliver afterwards handles any service starts made while the screen stops.
        controller.pause().stop().destroy();
        deliver();
    }

    // Runs the main looper and hands every started service intent to its service (Robolectric lists
    // bindService intents among them; their START actions, or none, do nothing in the services).
    protected void deliver() {
        Intent intent;
        idle();
        // Each onStartCommand may start further intents, so the loop idles after each one and
        // continues until the queue is empty.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                // Flags 0 and startId 1 are passed for every start.
                audio.onStartCommand(intent, 0, 1);
            }
            else if (name.equals(AudioCacheService.class.getName()) && intent.getAction() != null) {
                cache.onStartCommand(intent, 0, 1);
            }
            else if (name.equals(FileDownloader.class.getName()) || name.equals(SetRingtoneService.class.getName())) {
                // These are recorded, not run, so tests can inspect the request itself.
                started.add(intent);
            }
            idle();
        }
    }

    // Background tasks run on real threads: poll for up to 30 s.
    protected void await(BooleanSupplier done) {
        // Deadline 30 s ahead, as 30,000,000,000 ns on the monotonic clock.
        long end = System.nanoTime() + 30_000_000_000L;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < end);
            try {
                Thread.sleep(10);
            }
            catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // deliver between polls lets results that background threads post to the main looper,
            // and any services they start, take effect.
            deliver();
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void advance(int ms) {
        // idleFor moves the looper clock ahead so delayed posts, such as timed updates, run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        deliver();
    }

    protected String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    protected void tap(int id) {
        screen.findViewById(id).performClick();
        deliver();
    }

    protected View row(int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // The list is measured and laid out at 480x800 so that it creates view holders; the
        // position must fall among the rows that fit in that height.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    protected void tapRow(int position) {
        row(position).performClick();
        deliver();
    }

    // The row's context menu as its long press builds it.
    protected Menu contextMenu(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // createContextMenu fills the builder through the row's own context-menu listener, as a
        // long press would.
        row(position).createContextMenu(menu);
        return menu;
    }

    // The text of the next share the screen started.
    protected String sharedText() {
        // Takes the next started activity from the queue, so each call consumes one share.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, chooser.getAction());
        assertEquals("text/plain", chooser.getType());
        return chooser.getStringExtra(Intent.EXTRA_TEXT);
    }

    // A track info field's text, null when it is hidden.
    protected static String dialogText(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A field that is GONE or INVISIBLE gives null.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }
}
