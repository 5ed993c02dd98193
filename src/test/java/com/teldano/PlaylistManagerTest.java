/*
 * Checks each playlist manager IntentService against one contract, observed through local
 * broadcasts and shared preferences. handle builds a fresh service per intent, runs onHandleIntent
 * on the test thread and idles the main looper so broadcasts reach the receivers registered in
 * setUp; next then takes them from broadcasts in arrival order. Each manager keeps its playlist in
 * a static, reached through the Manager record, so setUp clears them all before every test. SAVE,
 * LOAD and direct PlaylistLoader reads all go through the app's private files, so they see the
 * same data.
 */
package com.teldano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extras share this one prefix for every manager, while actions and broadcasts use each
     * manager's own prefix.
     */
    private static final String EXTRA = "com.teldano.PlaylistManager.extra.";
    /**
     * Prefix of MAIN, which assertError also uses, so that helper checks only the first manager.
     */
    private static final String MAIN_PREFIX = "com.teldano.Audioplayer_1613284404_ec21a69e9d.PlaylistManager.";

    /** One playlist manager: its class, the prefix of its actions and broadcasts, its static current playlist. */
    private record Manager(Class<? extends IntentService> type, String prefix,
                           Consumer<Playlist> setCurrent, Supplier<Playlist> current) {
    }

    /**
     * The methods that set and read the static playlist have different names across the classes,
     * so each pair is passed as method references; MAIN, the first entry, is the one whose
     * createLoadIntent, loadStatus and isLoadingOrExpanding are also called.
     */
    private static final List<Manager> MANAGERS = Arrays.asList(
            new Manager(AudioplayerPlaylistManager.class, MAIN_PREFIX,
                    AudioplayerPlaylistManager::setCurrentPlaylist, AudioplayerPlaylistManager::getCurrentPlaylist),
            new Manager(Audioplayer_1613146685_8ae69ed66d_PlaylistManager.class,
                    "com.teldano.Audioplayer_1613146685_8ae69ed66d.PlaylistManager.",
                    Audioplayer_1613146685_8ae69ed66d_PlaylistManager::setCurrentPlaylist,
                    Audioplayer_1613146685_8ae69ed66d_PlaylistManager::getCurrentPlaylist),
            new Manager(Audioplayer_1613146685_d78fc9cb44_PlaylistManager.class,
                    "com.teldano.Audioplayer_1613146685_d78fc9cb44.PlaylistManager.",
                    Audioplayer_1613146685_d78fc9cb44_PlaylistManager::setLoadedPlaylist,
                    Audioplayer_1613146685_d78fc9cb44_PlaylistManager::getLoadedPlaylist),
            new Manager(Audioplayer_1613146686_2af3bb1f9a_PlaylistManager.class,
                    "com.teldano.Audioplayer_1613146686_2af3bb1f9a.PlaylistManager.",
                    Audioplayer_1613146686_2af3bb1f9a_PlaylistManager::setCurrentPlaylist,
                    Audioplayer_1613146686_2af3bb1f9a_PlaylistManager::getCurrentPlaylist),
            new Manager(Audioplayer_1613146688_de0c2f4ade_PlaylistManager.class,
                    "com.teldano.Audioplayer_1613146688_de0c2f4ade.PlaylistManager.",
                    Audioplayer_1613146688_de0c2f4ade_PlaylistManager::setCurrentPlaylist,
                    Audioplayer_1613146688_de0c2f4ade_PlaylistManager::getCurrentPlaylist),
            new Manager(Audioplayer_1613284905_7f2359b5e9_PlaylistManager.class,
                    "com.teldano.Audioplayer_1613284905_7f2359b5e9.PlaylistManager.",
                    Audioplayer_1613284905_7f2359b5e9_PlaylistManager::setCurrentPlaylist,
                    Audioplayer_1613284905_7f2359b5e9_PlaylistManager::getCurrentPlaylist),
            new Manager(Audioplayer_1613285328_760e71ff40_PlaylistManager.class,
                    "com.teldano.Audioplayer_1613285328_760e71ff40.PlaylistManager.",
                    Audioplayer_1613285328_760e71ff40_PlaylistManager::setLastPlaylist,
                    Audioplayer_1613285328_760e71ff40_PlaylistManager::getLastPlaylist));

    private static final Manager MAIN = MANAGERS.get(0);

    private Application context;
    /**
     * Every broadcast from any manager lands here in delivery order; the assertion helpers also
     * require it to be empty after the expected ones.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        for (Manager manager : MANAGERS) {
            // The statics outlive a single test, so a playlist left by one test would otherwise
            // leak into the next.
            manager.setCurrent().accept(null);
            IntentFilter filter = new IntentFilter();
            // One filter per manager covering the five broadcast names, so MAIN's receiver gets
            // MAIN_PREFIX followed by broadcast.ERROR, and so on.
            for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                    "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(manager.prefix() + "broadcast." + name);
            }
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    broadcasts.add(intent);
                }
            }, filter);
        }
    }

    @Test
    public void eachManagerSavesLoadsAndExpandsThePlaylist() throws Exception {
        // Each manager uses a file named after its class, so one manager's save cannot satisfy
        // another manager's load.
        for (Manager manager : MANAGERS) {
            String filename = manager.type().getSimpleName() + ".json";
            Playlist playlist = playlist("saved", "Saved");
            manager.setCurrent().accept(playlist);

            handle(manager, intent(manager, "SAVE").putExtra(EXTRA + "FILENAME", filename));
            assertEquals(manager.prefix() + "broadcast.PLAYLIST_SAVED", next().getAction());

            // Clearing the static first shows that LOAD reads the file rather than keeping the
            // object that was saved.
            manager.setCurrent().accept(null);
            handle(manager, intent(manager, "LOAD").putExtra(EXTRA + "FILENAME", filename));
            Intent loaded = next();
            assertEquals(manager.prefix() + "broadcast.PLAYLIST_LOADED", loaded.getAction());
            assertEquals("saved", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
            // A playlist just read from disk is persisted as FRESH; after the expand-and-save
            // below the same key reads SAVED.
            assertEquals("FRESH", persistedStatus(manager));
            Playlist read = manager.current().get();
            assertEquals("Saved", read.title);
            assertTracks(playlist.tracks, read.tracks);

            // Expanding keeps the saved id and metadata but replaces the tracks with those built
            // from the four resource arrays; SAVE_AFTER_EXPANDING makes PLAYLIST_SAVED follow
            // PLAYLIST_EXPANDED directly.
            handle(manager, intent(manager, "EXPAND")
                    .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                    .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                    .putExtra(EXTRA + "FILENAME", filename)
                    .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
            assertEquals(manager.prefix() + "broadcast.PLAYLIST_EXPANDED", next().getAction());
            assertEquals(manager.prefix() + "broadcast.PLAYLIST_SAVED", next().getAction());
            assertEquals("SAVED", persistedStatus(manager));
            Playlist expanded = manager.current().get();
            assertEquals(Arrays.asList("saved", "Saved", "About it", "Someone", "http://localhost/art.png", "CC-BY"),
                    Arrays.asList(expanded.id, expanded.title, expanded.description, expanded.author,
                            expanded.artwork, expanded.copyright));
            assertTracks(expectedTracks(), expanded.tracks);

            // Reads the file back without any manager to show that the expanded playlist, not the
            // first save, was written; load is called twice on the same loader and both calls must
            // return the data.
            Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
            loader.open(context, filename);
            assertTracks(expectedTracks(), loader.load(context).tracks);
            assertEquals("CC-BY", loader.load(context).copyright);
        }
    }

    @Test
    public void loadReportsStaleNotFoundAndErrorLoading() throws Exception {
        // Sleeping 20 ms after the save makes the file older than the 10 ms MAX_AGE_MILLISECS
        // given next, so that load answers STALE and leaves no playlist.
        MAIN.setCurrent().accept(playlist("saved", "Saved"));
        handle(MAIN, intent(MAIN, "SAVE").putExtra(EXTRA + "FILENAME", "old.json"));
        next();
        MAIN.setCurrent().accept(null);
        Thread.sleep(20);

        handle(MAIN, intent(MAIN, "LOAD").putExtra(EXTRA + "FILENAME", "old.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        assertNotLoaded(MAIN, "STALE", "old.json");
        assertNull(MAIN.current().get());

        // The start of the app loads with createLoadIntent: no age limit
        handle(MAIN, AudioplayerPlaylistManager.createLoadIntent(context, "old.json"));
        assertEquals(MAIN_PREFIX + "broadcast.PLAYLIST_LOADED", next().getAction());
        assertEquals("saved", MAIN.current().get().id);

        // A missing file answers PLAYLIST_NOT_LOADED with NOT_FOUND, while an empty filename
        // answers ERROR with ERROR_LOADING instead.
        handle(MAIN, intent(MAIN, "LOAD").putExtra(EXTRA + "FILENAME", "missing.json"));
        assertNotLoaded(MAIN, "NOT_FOUND", "missing.json");

        handle(MAIN, intent(MAIN, "LOAD").putExtra(EXTRA + "FILENAME", ""));
        assertError("ERROR_LOADING");
    }

    @Test
    public void eachManagerAnswersAnUnreadablePlaylistWithErrorLoading() throws Exception {
        // Text that is not a playlist: the loader's open must throw IOException and leave it
        // failed, after which load gives null.
        try (OutputStream out = context.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            out.write("this is not a playlist }{".getBytes(StandardCharsets.UTF_8));
        }
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        try {
            loader.open(context, "broken.json");
            fail("no IOException");
        } catch (IOException expected) {
            assertTrue(loader.isFailed());
            assertNull(loader.load(context));
        }

        // Every manager must turn that failure into PLAYLIST_NOT_LOADED with ERROR_LOADING,
        // persist that status and keep no playlist; afterwards MAIN reports that it is neither
        // loading nor expanding.
        for (Manager manager : MANAGERS) {
            handle(manager, intent(manager, "LOAD").putExtra(EXTRA + "FILENAME", "broken.json"));
            assertNotLoaded(manager, "ERROR_LOADING", "broken.json");
            assertEquals("ERROR_LOADING", persistedStatus(manager));
            assertNull(manager.current().get());
        }
        assertFalse(AudioplayerPlaylistManager.isLoadingOrExpanding(context));
    }

    @Test
    public void expandAndSaveWithoutACurrentPlaylistReportErrors() {
        // setUp cleared every static, so there is no current playlist: EXPAND fails even with a
        // files array given, and SAVE writes no file.
        handle(MAIN, intent(MAIN, "EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files));
        assertError("ERROR_EXPANDING");
        handle(MAIN, intent(MAIN, "SAVE").putExtra(EXTRA + "FILENAME", "none.json"));
        assertError("ERROR_SAVING");
        assertFalse(new File(context.getFilesDir(), "none.json").exists());
    }

    @Test
    public void cancelStopsLoadingAndExpanding() throws Exception {
        Playlist original = playlist("saved", "Saved");
        MAIN.setCurrent().accept(original);
        handle(MAIN, intent(MAIN, "SAVE").putExtra(EXTRA + "FILENAME", "cancel.json"));
        next();

        // The service is created with LOAD, but CANCEL is delivered through onStartCommand before
        // handleIntent runs that LOAD; the assertions need the cancel to be in effect already, so
        // the load answers CANCELLED_LOADING and the static keeps the very same playlist object.
        Intent load = AudioplayerPlaylistManager.createLoadIntent(context, "cancel.json");
        IntentServiceController<AudioplayerPlaylistManager> controller =
                Robolectric.buildIntentService(AudioplayerPlaylistManager.class, load).create();
        controller.get().onStartCommand(intent(MAIN, "CANCEL"), 0, 1);
        controller.handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        assertError("CANCELLED_LOADING");
        assertSame(original, MAIN.current().get());

        // An EXPAND that finds its manager cancelled answers CANCELLED_EXPANDING alone
        for (Manager manager : MANAGERS) {
            manager.setCurrent().accept(original);
            // This EXPAND carries no resource ids, yet the test expects CANCELLED_EXPANDING rather
            // than an error about the missing arguments.
            IntentServiceController<? extends IntentService> expand =
                    Robolectric.buildIntentService(manager.type(), intent(manager, "EXPAND")).create();
            expand.get().onStartCommand(intent(manager, "CANCEL"), 0, 1);
            expand.handleIntent();
            shadowOf(Looper.getMainLooper()).idle();
            Intent error = next();
            assertEquals(manager.prefix() + "broadcast.ERROR", error.getAction());
            assertEquals("CANCELLED_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
            assertTrue(broadcasts.isEmpty());
            assertEquals("CANCELLED_EXPANDING", persistedStatus(manager));
            assertSame(original, manager.current().get());
        }

        // A cancel from another thread while the file is read stops the read
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // Each read first sets the loader's state to CANCELLED from a second thread and joins it,
        // so the change has happened before any bytes come back; the loader must then notice it
        // and end as cancelled, with load giving null.
        ContextWrapper cancelling = new ContextWrapper(context) {
            @Override
            public FileInputStream openFileInput(String name) throws FileNotFoundException {
                return new FileInputStream(getFileStreamPath(name)) {
                    @Override
                    public int read(byte[] buffer, int offset, int length) throws IOException {
                        Thread other = new Thread(() -> loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED);
                        other.start();
                        try {
                            other.join();
                        } catch (InterruptedException e) {
                            throw new IOException(e);
                        }
                        return super.read(buffer, offset, length);
                    }
                };
            }
        };
        loader.open(cancelling, "cancel.json");
        assertTrue(loader.isCancelled());
        assertNull(loader.load(context));
    }

    /**
     * Builds a one-track playlist whose track has no description, with every metadata field filled
     * so a save and load round trip can compare each of them.
     */
    private static Playlist playlist(String id, String title) {
        Playlist playlist = new Playlist.PlaylistExpander(id, title).build();
        playlist.description = "About it";
        playlist.author = "Someone";
        playlist.artwork = "http://localhost/art.png";
        playlist.copyright = "CC-BY";
        playlist.tracks.add(new AudioItem("http://localhost/one.wav", "One", null, "audio/x-wav"));
        return playlist;
    }

    /**
     * Pairs the four resource arrays by index, so the other three must be at least as long as the
     * files array.
     */
    private List<AudioItem> expectedTracks() {
        String[] files = context.getResources().getStringArray(R.array.playlist_files);
        String[] titles = context.getResources().getStringArray(R.array.playlist_titles);
        String[] descriptions = context.getResources().getStringArray(R.array.playlist_descriptions);
        String[] types = context.getResources().getStringArray(R.array.playlist_track_types);
        List<AudioItem> tracks = new ArrayList<>();
        for (int i = 0; i < files.length; i++) {
            tracks.add(new AudioItem(files[i], titles[i], descriptions[i], types[i]));
        }
        return tracks;
    }

    /**
     * Compares url, title, description and type position by position; AudioItem equality is not
     * relied on.
     */
    private static void assertTracks(List<AudioItem> expected, List<AudioItem> actual) {
        assertEquals(expected.size(), actual.size());
        for (int i = 0; i < expected.size(); i++) {
            AudioItem want = expected.get(i);
            AudioItem got = actual.get(i);
            assertEquals(Arrays.asList(want.url, want.title, want.description, want.type),
                    Arrays.asList(got.url, got.title, got.description, got.type));
        }
    }

    /**
     * Explicit class plus the manager's action prefix, so MAIN with SAVE gives MAIN_PREFIX
     * followed by action.SAVE.
     */
    private Intent intent(Manager manager, String action) {
        return new Intent(manager.prefix() + "action." + action).setClass(context, manager.type());
    }

    /**
     * A new service instance per intent, so only statics, files and preferences carry over between
     * calls; idling delivers the broadcasts the handler posted.
     */
    private void handle(Manager manager, Intent intent) {
        Robolectric.buildIntentService(manager.type(), intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Takes the oldest broadcast and fails when none arrived.
     */
    private Intent next() {
        assertFalse("no broadcast", broadcasts.isEmpty());
        return broadcasts.remove(0);
    }

    /**
     * Preferences are named by the prefix minus its final dot, so MAIN's file is MAIN_PREFIX
     * without the trailing dot; the result is null when STATUS was never written.
     */
    private String persistedStatus(Manager manager) {
        String prefix = manager.prefix();
        return context.getSharedPreferences(prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE)
                .getString("STATUS", null);
    }

    /**
     * Also checks that nothing followed the expected broadcast.
     */
    private void assertNotLoaded(Manager manager, String status, String filename) {
        Intent intent = next();
        assertEquals(manager.prefix() + "broadcast.PLAYLIST_NOT_LOADED", intent.getAction());
        assertEquals(status, intent.getStringExtra(EXTRA + "STATUS"));
        assertEquals(filename, intent.getStringExtra(EXTRA + "FILENAME"));
        assertTrue(broadcasts.isEmpty());
    }

    /**
     * For MAIN only: the STATUS on the ERROR broadcast must match the enum name loadStatus
     * returns, and no other broadcast may follow.
     */
    private void assertError(String status) {
        Intent intent = next();
        assertEquals(MAIN_PREFIX + "broadcast.ERROR", intent.getAction());
        assertEquals(status, intent.getStringExtra(EXTRA + "STATUS"));
        assertEquals(status, AudioplayerPlaylistManager.loadStatus(context).name());
        assertTrue(broadcasts.isEmpty());
    }
}
