/*
 * Robolectric tests of the main activity: the built-in playlist, tapping a row to download and
 * play, offline and failed downloads, the track info dialog, the settings screen, and
 * ColumnGridLayoutManager. A local HttpServer answers any path ending in ".wav" with a short audio
 * body and everything else with 404. Each test gets a fresh ServiceHost; after each action the
 * tests call settle() and then inspect its app, cacheService, played and handled fields. Static
 * playlist, cache and broadcast state is reset in setUp so that tests do not see each other's
 * data.
 */
package com.teldano;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerMainActivityTest {
    /**
     * The body is short ASCII so downloaded files can be compared byte for byte.
     */
    private static final byte[] AUDIO = "RIFF audio of the test".getBytes(StandardCharsets.US_ASCII);

    private ServiceHost host;
    private HttpServer server;
    private String baseUrl;

    @Before
    public void setUp() throws Exception {
        // Static state that the sandbox keeps from one test to the next
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.putCache(AudioplayerMainActivity.CACHE_FILENAME_PREFIX + "test", null);
        // Setting the LocalBroadcastManager singleton to null through reflection makes the next
        // getInstance build a new one, so receivers from an earlier test's activity are dropped.
        Field broadcastManager = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcastManager.setAccessible(true);
        broadcastManager.set(null, null);

        // Each test gets its own host, so the played and handled records start empty.
        host = new ServiceHost();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only the file extension decides the answer, so "missing.mp3" gets a 404.
            boolean found = exchange.getRequestURI().getPath().endsWith(".wav");
            exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
            // A length of -1 tells HttpServer that the 404 has no body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? AUDIO.length : -1);
            if (found) {
                exchange.getResponseBody().write(AUDIO);
            }
            // Closing ends the exchange for both the 200 and the 404 answer.
            exchange.close();
        });
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void firstStartExpandsAndSavesTheBuiltInPlaylistAndTheNextStartLoadsIt() {
        AudioplayerMainActivity activity = start();
        View row = row(activity, 0);
        assertEquals("Morning", text(row, R.id.track_title));
        assertEquals("A short spoken greeting", text(row, R.id.track_description));
        assertEquals("Not downloaded", text(row, R.id.track_status));
        assertEquals("Evening", text(row(activity, 2), R.id.track_title));
        assertEquals(PlaylistStatus.SAVED, AudioplayerPlaylistManager.loadStatus(host.app));

        // Clearing the current playlist makes the second start read the saved file, which it
        // reports as FRESH.
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        activity = start();
        assertEquals(PlaylistStatus.FRESH, AudioplayerPlaylistManager.loadStatus(host.app));
        assertEquals("Harbour", text(row(activity, 1), R.id.track_title));
    }

    @Test
    public void tappingAnUncachedTrackDownloadsAndAutoplaysItAndACachedTrackPlaysAtOnce() throws Exception {
        savePlaylist("one.wav");
        AudioplayerMainActivity activity = start();
        row(activity, 0).performClick();
        host.settle();
        String path = host.cacheService.getFilePath(baseUrl + "one.wav");
        assertTrue(Arrays.equals(AUDIO, Files.readAllBytes(new File(path).toPath())));
        assertEquals("Downloaded", text(row(activity, 0), R.id.track_status));
        // The track must be played exactly once, from the cached path.
        assertEquals(1, host.played.size());
        assertTrue(host.played(path));
        // The playlist's own cache file now records the download
        assertTrue(host.app.getFileStreamPath(AudioplayerMainActivity.CACHE_FILENAME_PREFIX + "test").exists());

        // Clearing handled means the loop below checks only the intents from the second tap.
        host.handled.clear();
        row(activity, 0).performClick();
        host.settle();
        assertEquals(2, host.played.size());
        for (Intent intent : host.handled) {
            assertFalse(FileDownloader.class.getName().equals(intent.getComponent().getClassName()));
        }

        // After a restart (a new process: no registered cache), the playlist's cache file says so
        AudioCacheService.putCache(AudioplayerMainActivity.CACHE_FILENAME_PREFIX + "test", null);
        // A fresh host is created for the restarted activity.
        host = new ServiceHost();
        assertEquals("Downloaded", text(row(start(), 0), R.id.track_status));
    }

    @Test
    public void offlineAndFailedDownloadsKeepAndShowTheirMessage() throws Exception {
        savePlaylist("one.wav", "missing.mp3");
        AudioplayerMainActivity activity = start();
        ConnectivityManager connectivity =
                (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The online network info is kept so that it can be restored for the second tap.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        row(activity, 0).performClick();
        host.settle();
        TextView error = activity.findViewById(R.id.error_message);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(host.app.getString(R.string.offline), error.getText().toString());
        // lastErrorMessage must hold the same text that is shown on screen.
        assertEquals(error.getText().toString(), activity.lastErrorMessage);

        shadowOf(connectivity).setActiveNetworkInfo(online);
        row(activity, 1).performClick();
        host.settle();
        // The failure message includes the URL that could not be downloaded.
        assertEquals(host.app.getString(R.string.track_download_failed, baseUrl + "missing.mp3"),
                error.getText().toString());
        assertEquals("Not downloaded", text(row(activity, 1), R.id.track_status));
    }

    @Test
    public void trackInfoShowsTheTagsOfACachedFileOrTitleAndDescriptionOrTheToast() throws Exception {
        savePlaylist("one.wav", "two.wav");
        AudioplayerMainActivity activity = start();
        row(activity, 0).performClick();
        host.settle();
        String path = host.cacheService.getFilePath(baseUrl + "one.wav");
        // The tags are registered for the cached path before the long click so that TrackInfo.read
        // finds them.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann Teller");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Voices");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Speech");

        row(activity, 0).performLongClick();
        // Tags are read off the main thread, so the test polls until the activity reports that the
        // dialog is shown.
        ServiceHost.waitFor(() -> activity.trackInfoShown);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Title one.wav", text(dialog.getWindow().getDecorView(), R.id.info_title));
        assertEquals("Artist: Ann Teller", text(dialog.getWindow().getDecorView(), R.id.info_artist));
        assertEquals("Album: Voices", text(dialog.getWindow().getDecorView(), R.id.info_album));
        assertEquals("Genre: Speech", text(dialog.getWindow().getDecorView(), R.id.info_genre));
        assertEquals("About one.wav", text(dialog.getWindow().getDecorView(), R.id.info_description));
        View row = row(activity, 0);
        // Once the dialog is up, the row is no longer activated and its progress view is gone.
        assertFalse(row.isActivated());
        assertEquals(View.GONE, row.findViewById(R.id.track_progress).getVisibility());
        dialog.dismiss();

        row(activity, 1).performLongClick();
        ServiceHost.waitFor(() -> activity.trackInfoShown);
        View view = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Title two.wav", text(view, R.id.info_title));
        assertEquals("About two.wav", text(view, R.id.info_description));
        // "two.wav" was never downloaded, so it has no tags and the artist line is hidden.
        assertEquals(View.GONE, view.findViewById(R.id.info_artist).getVisibility());
        ShadowDialog.getLatestDialog().dismiss();

        // Registering an exception for the path makes the next read throw
        // IllegalArgumentException, which leads to the toast.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException());
        row(activity, 0).performLongClick();
        ServiceHost.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(host.app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // Robolectric's removeDialog only forgets the dialog (a device also dismisses it)
        assertEquals(null, shadowOf(activity).getDialogById(AudioplayerMainActivity.DIALOG_READING));
        // After a failed read, the row is not left activated.
        assertFalse(row(activity, 0).isActivated());
    }

    @Test
    public void settingsShowTheAutoplayTitleWrappedAndTurningItOffOnlyDownloads() throws Exception {
        savePlaylist("one.wav");
        AudioplayerMainActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // The first preference row is the autoplay switch.
        View preference = itemView(fragment.getListView(), 0);
        TextView title = preference.findViewById(android.R.id.title);
        assertEquals(host.app.getString(R.string.autoplay_title), title.getText().toString());
        // A maximum of more than one line means the title wraps instead of being cut off.
        assertTrue(title.getMaxLines() > 1);
        preference.performClick();

        row(activity, 0).performClick();
        host.settle();
        assertEquals("Downloaded", text(row(activity, 0), R.id.track_status));
        assertTrue(new File(host.cacheService.getFilePath(baseUrl + "one.wav")).exists());
        // With autoplay off, the download finishes but nothing is played.
        assertEquals(0, host.played.size());
    }

    @Test
    @Config(qualifiers = "w900dp-h1000dp-xhdpi")
    public void columnGridLayoutManagerFitsSixColumnsOfTheNominalWidthIntoARowOf1800() {
        // 900dp at xhdpi: a wide screen, nominal width 600dp = 1200 pixels
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        // The manager is asked for 4 columns.
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 4);
        list.setLayoutManager(manager);
        FrameLayout frame = new FrameLayout(activity);
        // With 4 columns across the 1200-pixel nominal width, each column is 300 pixels, so a row
        // 1800 pixels wide fits 6.
        frame.addView(list, new FrameLayout.LayoutParams(1800, 600));
        activity.setContentView(frame);
        // Idling lets the layout pass run, which is when the column count is worked out.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(6, manager.getSpanCount());

        // Attached again, it starts from the requested 4 columns, not from the 6 it found
        frame.removeView(list);
        frame.addView(list, new FrameLayout.LayoutParams(1800, 600));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(6, manager.getSpanCount());
    }

    /**
     * setup() creates, starts and resumes the activity, and settle() lets the services and
     * broadcasts it triggers finish.
     */
    private AudioplayerMainActivity start() {
        AudioplayerMainActivity activity = Robolectric.buildActivity(AudioplayerMainActivity.class).setup().get();
        host.settle();
        return activity;
    }

    /**
     * Saves a playlist of the test server's files, as a second start would find it.
     */
    private void savePlaylist(String... names) throws Exception {
        int count = names.length;
        String[] files = new String[count];
        String[] titles = new String[count];
        String[] descriptions = new String[count];
        String[] types = new String[count];
        // Each track's file is baseUrl plus its name, so the extension decides whether the server
        // finds it.
        for (int i = 0; i < count; i++) {
            files[i] = baseUrl + names[i];
            titles[i] = "Title " + names[i];
            descriptions[i] = "About " + names[i];
            types[i] = "audio/x-wav";
        }
        Playlist playlist = new Playlist.PlaylistExpander("test", "Test")
                .addTracks(files, titles, descriptions, types).build();
        // Saving under PLAYLIST_FILENAME makes the next start load this playlist instead of
        // expanding the built-in one.
        new Playlist.PlaylistLoader(playlist).save(host.app, AudioplayerMainActivity.PLAYLIST_FILENAME);
    }

    private static View row(AudioplayerMainActivity activity, int position) {
        return itemView(activity.findViewById(R.id.track_list), position);
    }

    private static View itemView(RecyclerView list, int position) {
        // Idling first lets pending adapter changes be laid out; a position with no laid-out view
        // holder returns null and the itemView access throws.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * The view with the given id must be a TextView, or the cast fails.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
