package com.wellatix.lagu.anak.TK;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The device for the tests. Robolectric only records what the program starts and binds; the host
 * runs each started service intent in its service (one instance per class, as the system keeps
 * it) and hands a bound service's binder to the connection. Its state: external storage mounted,
 * and every track plays for three seconds.
 */
final class Host {
    static final int TRACK_MILLIS = 3000;

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /** Robolectric lists a bind among the started services too; these are not starts. */
    private final List<Intent.FilterComparison> binds = new ArrayList<>();
    private int startId;

    Host() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        bindable(new Intent("com.wellatix.lagu.anak.TK.audio.action.START"), AudioService.class);
        bindable(new Intent(), AudioCacheService.class);
    }

    /** The running instance of a service, created on first use. */
    <T extends Service> T service(Class<T> type) {
        if (!services.containsKey(type)) {
            services.put(type, Robolectric.buildService(type).create());
        }
        return type.cast(services.get(type).get());
    }

    private void bindable(Intent intent, Class<? extends Service> type) {
        ComponentName name = new ComponentName(app, type);
        binds.add(new Intent.FilterComparison(intent.setComponent(name)));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, service(type).onBind(intent));
    }

    /** Ends a service, as the system does once nothing binds it; the next bind gets a new one. */
    void destroy(Class<? extends Service> type) {
        services.remove(type).destroy();
        run();
        for (Intent.FilterComparison bind : new ArrayList<>(binds)) {
            if (bind.getIntent().getComponent().getClassName().equals(type.getName())) {
                binds.remove(bind);
                bindable(bind.getIntent(), type);
            }
        }
    }

    /** Runs the main thread and every service start until nothing is left to do. */
    void run() {
        for (Intent next = pending(); next != null; next = pending()) {
            if (binds.contains(new Intent.FilterComparison(next))) {
                continue;
            }
            try {
                Class<? extends Service> type =
                        Class.forName(next.getComponent().getClassName()).asSubclass(Service.class);
                service(type);
                services.get(type).withIntent(next).startCommand(0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    private Intent pending() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    /** Opens a screen as a user does: the launcher, then a tap on the screen's title. */
    <T extends Activity> ActivityController<T> open(Class<T> screen) {
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        ListView list = (ListView) launcher.findViewById(R.id.screens);
        shadowOf(list).performItemClick(Arrays.asList(MainActivity.SCREENS).indexOf(screen));
        ActivityController<T> controller =
                Robolectric.buildActivity(screen, shadowOf(launcher).getNextStartedActivity()).setup();
        run();
        return controller;
    }

    /**
     * Hands a screen a playlist of these tracks through its playlist manager: a saved playlist file
     * that LOAD reads; the screen takes it from the PLAYLIST_LOADED broadcast.
     */
    void handPlaylist(Activity screen, Class<? extends Service> manager, AudioItem... tracks) {
        String name = screen.getClass().getSimpleName();
        Playlist playlist = new Playlist(new ArrayList<>(Arrays.asList(tracks)));
        playlist.id = name + "/playlist_722780_613285_" + name.substring("Audio".length());
        try {
            new Playlist.PlaylistLoader(playlist).save(app, name + "_playlist.json");
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        app.startService(new Intent("com.wellatix.lagu.anak.TK." + name + ".PlaylistManager.action.LOAD", null, app,
                manager).putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.FILENAME", name + "_playlist.json"));
        await(() -> text(row(screen, 0), R.id.row_title).equals(tracks[0].title));
    }

    /** Chooses the item of that title in the track menu of a screen's track at position. */
    void choose(Activity screen, int position, int title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((AudioListAdapter.TrackMenuListener) screen).onCreateTrackMenu(menu, position);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (screen.getString(title).equals(item.getTitle().toString())) {
                screen.onContextItemSelected(item);
            }
        }
        run();
    }

    /** The row of a screen's track list at position, laid out. */
    static View row(Activity screen, int position) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        recycler.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The text of a view in the dialog shown last. */
    static String dialogText(int id) {
        return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), id);
    }

    static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Runs the host until the condition holds, for at most five seconds of background work. */
    void await(BooleanSupplier condition) {
        for (int i = 0; i < 250; i++) {
            run();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("The program did not get there");
    }
}
