/*
 * Shows one playlist and drives playback. onCreate registers local receivers, asks the playlist
 * manager to load, then starts and binds the cache service. A NOT_LOADED reply triggers
 * expandFromResources, while LOADED and EXPANDED show the current playlist and point the cache at
 * its file. Binding supplies cacheService and the Downloader; until then taps are ignored. A long
 * press reads track info on a separate thread, whose answers are posted back through mainHandler.
 * hideTrackProgress, applyTrackFields and clearTrackView take the activity as a parameter and work
 * on its private fields.
 */
package com.teldano;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The launcher. It loads the playlist through AudioplayerPlaylistManager (on a first run it makes
 * it from the resources' arrays and saves it), shows its tracks, plays a tapped track through a
 * Downloader (AudioplayerMainActivity$16) and shows a long-pressed track's info in dialog 2
 * (AudioplayerMainActivity$17 to $19).
 * <p>
 * javac would name a 16th anonymous class of this class AudioplayerMainActivity$16, an existing
 * file: this class uses lambdas and named classes only.
 */
public class AudioplayerMainActivity extends AppCompatActivity {
    /**
     * The same name is used to load the playlist and to save it after a first-run expansion.
     */
    static final String PLAYLIST_FILENAME = "playlist.json";
    /**
     * The playlist id is appended to name its cache file, so id main gives audiocache_main.
     */
    static final String CACHE_FILENAME_PREFIX = "audiocache_";

    /**
     * Ids for showDialog and onCreateDialog; 3 is the modal progress dialog shown while track info
     * is read.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_READING = 3;

    // The playlist manager's extras (its constants are private)
    private static final String EXTRA_PREFIX = "com.teldano.PlaylistManager.extra.";

    /**
     * The message of the last offline (-3) or failed (-1) download, shown above the tracks.
     */
    String lastErrorMessage;

    // The track info shown in dialog 2
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    /**
     * True while dialog 2 shows the info fields.
     */
    boolean trackInfoShown;

    /**
     * The reader thread posts its answers through this handler, and CacheReceiver uses it to defer
     * its refresh.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The adapter reads this list directly, and it is refilled in place, so handleResult's indexOf
     * finds the same AudioItem objects the rows were bound with.
     */
    private final List<AudioItem> tracks = new ArrayList<>();
    private final ServiceConnection connection = new CacheConnection();
    private final BroadcastReceiver playlistReceiver = new PlaylistReceiver();
    private final BroadcastReceiver cacheReceiver = new CacheReceiver();
    private TrackAdapter adapter;
    private TextView errorView;
    private View trackInfoView;
    private String playlistId;
    /**
     * Null until the service is bound and again after it disconnects.
     */
    private AudioCacheService cacheService;
    private Downloader downloader;
    private boolean bound;
    // The pending track-info request and the row that was long-pressed for it
    private Thread infoReader;
    /**
     * -1 means no row is involved in a track-info request.
     */
    private int infoPosition = -1;

    /**
     * The pending track-info request and its progress in the long-pressed row end.
     */
    static void hideTrackProgress(AudioplayerMainActivity owner) {
        // infoReader is cleared before the notify, so the rebind hides the progress while the row
        // stays activated until clearTrackView runs.
        owner.infoReader = null;
        if (owner.infoPosition >= 0) {
            owner.adapter.notifyItemChanged(owner.infoPosition);
        }
    }

    /**
     * Puts the six info fields into dialog 2's views; an empty field is hidden.
     */
    static void applyTrackFields(AudioplayerMainActivity owner) {
        View view = owner.trackInfoView;
        setField(view, R.id.info_title, owner.infoTitle);
        // label fills the format string with the value; a null or empty value gives null, and
        // setField then hides that field.
        setField(view, R.id.info_artist, label(owner, R.string.info_artist, owner.infoArtist));
        setField(view, R.id.info_album, label(owner, R.string.info_album, owner.infoAlbum));
        setField(view, R.id.info_genre, label(owner, R.string.info_genre, owner.infoGenre));
        setField(view, R.id.info_comment, label(owner, R.string.info_comment, owner.infoComment));
        setField(view, R.id.info_description, owner.infoDescription);
    }

    /**
     * The long-pressed row is shown idle again.
     */
    static void clearTrackView(AudioplayerMainActivity owner) {
        int position = owner.infoPosition;
        // Reset before notifying, so the rebind sees no activated row.
        owner.infoPosition = -1;
        if (position >= 0) {
            owner.adapter.notifyItemChanged(position);
        }
    }

    private static String label(Context context, int formatId, String value) {
        return value == null || value.length() <= 0 ? null : context.getString(formatId, value);
    }

    private static void setField(View view, int id, String text) {
        TextView field = view.findViewById(id);
        field.setText(text);
        // GONE takes up no space, so absent fields leave no gaps in the dialog.
        field.setVisibility(text == null || text.length() <= 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        errorView = findViewById(R.id.error_message);
        // Inflated once, without a parent, and filled by applyTrackFields; onCreateDialog places
        // this same view into dialog 2.
        trackInfoView = getLayoutInflater().inflate(R.layout.track_info, null);
        RecyclerView list = findViewById(R.id.track_list);
        list.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        adapter = new TrackAdapter();
        list.setAdapter(adapter);

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        String prefix = AudioplayerPlaylistManager.getActionPrefix();
        IntentFilter playlistFilter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        playlistFilter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        playlistFilter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        // The category is listed because a broadcast carrying CATEGORY_DEFAULT only matches a
        // filter that includes it, and the repliers add it.
        playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        IntentFilter cacheFilter = new IntentFilter("com.teldano.AudioCache.broadcast.STATUS_CHANGE");
        cacheFilter.addAction("com.teldano.AudioCache.broadcast.LOADED");
        cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(cacheReceiver, cacheFilter);

        // The answer comes back as one of the three playlist broadcasts, which is why the
        // receivers are registered first.
        startService(AudioplayerPlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
        // Started as well as bound, so downloads go on when this activity is gone
        startService(new Intent("com.teldano.AudioCache.action.START", null, this, AudioCacheService.class));
        // bound records whether binding succeeded, so onDestroy unbinds only then.
        bound = bindService(new Intent(this, AudioCacheService.class), connection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Repaints rows and the error text, since cache state may have changed while the activity
        // was paused.
        showState();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastManager.unregisterReceiver(playlistReceiver);
        broadcastManager.unregisterReceiver(cacheReceiver);
        if (bound) {
            unbindService(connection);
            bound = false;
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_READING) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.reading_track_info));
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
            return dialog;
        }
        // Only while there are fields to show (not, e.g., when dialogs are restored)
        if (id == DIALOG_TRACK_INFO && trackInfoShown) {
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            // The flag drops on dismiss, so dialog 2 is built only while a track-info answer has
            // set it.
            dialog.setOnDismissListener(d -> trackInfoShown = false);
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Answer to a tap, from AudioplayerMainActivity$16. A track that was already cached
     * plays now; a downloaded one was played by the service if autoplay is on. Either way its row
     * now shows it cached.
     */
    final void handleResult(AudioItem item, AudioResult result) {
        if (result.alreadyCached) {
            Intent play = new Intent(AudioService.ACTION_PLAY, null, this, AudioService.class);
            play.putExtra(AudioService.EXTRA_PATH, result.path);
            startService(play);
        }
        // AudioItem does not override equals, so this is an identity search. A track from a
        // playlist that has since been replaced gives -1, and no row is refreshed.
        int position = tracks.indexOf(item);
        if (position >= 0) {
            adapter.notifyItemChanged(position);
        }
    }

    private void onTrackTapped(AudioItem item) {
        if (downloader == null) {
            return; // not bound yet
        }
        downloader.get(item, new AudioplayerMainActivity$16(this, item));
        // An offline answer has come already
        showState();
    }

    private boolean onTrackHeld(int position, AudioItem item) {
        // getAdapterPosition gives -1 while the row is being laid out again; the long press is
        // then not consumed.
        if (position < 0) {
            return false;
        }
        String path = null;
        // Only a file the cache marks as persisted is read. Otherwise path stays null and the
        // reader answers through $18 without touching the disk.
        if (cacheService != null && cacheService.isCached(item.url)) {
            path = cacheService.getFilePath(item.url);
        }
        final String cachedPath = path;
        // Dialog 3 cannot be cancelled, so the user waits for one of the posted answers.
        showDialog(DIALOG_READING);
        infoPosition = position;
        infoReader = new Thread(() -> readTrackInfo(item, cachedPath), "TrackInfoReader");
        // infoPosition and infoReader are set before this notify, so the rebind shows the row
        // activated with its progress; the thread starts only afterwards.
        adapter.notifyItemChanged(position);
        infoReader.start();
        return true;
    }

    /**
     * Runs on the reader thread and posts the answer to the main thread.
     */
    private void readTrackInfo(AudioItem item, String path) {
        // A cached entry whose file has gone is handled like an uncached track.
        if (path == null || !new File(path).exists()) {
            mainHandler.post(new AudioplayerMainActivity$18(this, item));
            return;
        }
        try {
            // TrackInfo.read touches the file, so it runs here, off the main thread; only
            // RuntimeException is caught.
            TrackInfo info = TrackInfo.read(path);
            // info is captured, so the $17 object is created and used on the main thread.
            mainHandler.post(() -> new AudioplayerMainActivity$17(this, item).onTrackInfo(info));
        } catch (RuntimeException e) {
            // $19 only closes dialog 3 and shows the toast: the request and its row end here
            mainHandler.post(() -> {
                hideTrackProgress(this);
                clearTrackView(this);
                new AudioplayerMainActivity$19(this).run();
            });
        }
    }

    private void showPlaylist(Playlist playlist) {
        // With no current playlist the screen is left as it was.
        if (playlist == null) {
            return;
        }
        setTitle(playlist.title);
        playlistId = playlist.id;
        // The list is cleared and refilled rather than replaced, because the adapter reads this
        // same list.
        tracks.clear();
        if (playlist.tracks != null) {
            tracks.addAll(playlist.tracks);
        }
        adapter.notifyDataSetChanged();
        // If the cache service is not bound yet, onServiceConnected makes this call later.
        switchCacheFile();
    }

    /**
     * First run: the current playlist is made from resources, expanded from the four arrays and
     * saved, so the next start loads it.
     */
    private void expandFromResources() {
        AudioplayerPlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(
                getString(R.string.playlist_id), getString(R.string.playlist_title)).build());
        Intent intent = new Intent(AudioplayerPlaylistManager.getActionPrefix() + "action.EXPAND",
                null, this, AudioplayerPlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.playlist_files);
        intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.playlist_titles);
        intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
        intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
        intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILENAME);
        startService(intent);
    }

    /**
     * Once both are known, the cache service uses the playlist's own cache file, so what was
     * downloaded is known after a restart.
     */
    private void switchCacheFile() {
        // Called from both showPlaylist and onServiceConnected, so whichever of the two comes
        // second does the switch; for id x it selects audiocache_x.
        if (cacheService != null && playlistId != null) {
            cacheService.switchToFile(CACHE_FILENAME_PREFIX + playlistId);
        }
    }

    private void showState() {
        // A full rebind re-reads every row's cached status and the pending info row from
        // cacheService.
        adapter.notifyDataSetChanged();
        errorView.setText(lastErrorMessage);
        // A null message hides the error view.
        errorView.setVisibility(lastErrorMessage != null ? View.VISIBLE : View.GONE);
    }

    private final class PlaylistReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any other registered action, LOADED or EXPANDED, shows the manager's current
            // playlist.
            if (intent.getAction().endsWith(".PLAYLIST_NOT_LOADED")) {
                // Only this case starts the first-run expansion; its EXPANDED reply comes back
                // here and shows the new playlist.
                expandFromResources();
            } else {
                showPlaylist(AudioplayerPlaylistManager.getCurrentPlaylist());
            }
        }
    }

    private final class CacheReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Posted, so that a Downloader hearing the same broadcast has answered first
            mainHandler.post(AudioplayerMainActivity.this::showState);
        }
    }

    private final class CacheConnection implements ServiceConnection {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The generic cast cannot be checked at run time, hence the suppression.
            cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
            // A new Downloader is made for each connection and is tied to this service instance.
            downloader = new Downloader(AudioplayerMainActivity.this, cacheService);
            switchCacheFile();
            showState();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing both makes taps ignored and shows every row as not cached until the service
            // reconnects.
            cacheService = null;
            downloader = null;
        }
    }

    private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(getLayoutInflater().inflate(R.layout.track_row, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            AudioItem item = tracks.get(position);
            holder.title.setText(item.title);
            holder.description.setText(item.description);
            // Rows read the cache state live, so a rebind is all it takes to update them.
            boolean cached = cacheService != null && cacheService.isCached(item.url);
            holder.status.setText(cached ? R.string.track_cached : R.string.track_not_cached);
            holder.itemView.setActivated(position == infoPosition);
            holder.progress.setVisibility(
                    position == infoPosition && infoReader != null ? View.VISIBLE : View.GONE);
            holder.itemView.setOnClickListener(v -> onTrackTapped(item));
            // Listeners are set on every bind so they capture this row's item. The long press asks
            // for the position at press time, since rows can move after binding.
            holder.itemView.setOnLongClickListener(v -> onTrackHeld(holder.getAdapterPosition(), item));
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    private static final class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final TextView status;
        final View progress;

        TrackHolder(View view) {
            super(view);
            title = view.findViewById(R.id.track_title);
            description = view.findViewById(R.id.track_description);
            status = view.findViewById(R.id.track_status);
            progress = view.findViewById(R.id.track_progress);
        }
    }
}
