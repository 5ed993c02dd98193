/*
 * Holds a playlist in public fields and offers two builders that share PlaylistLoader.LoaderState.
 * Both use compare-and-set to move from PENDING to RUNNING, so each instance does its work once.
 * They then move to DONE or FAILED only if still RUNNING, so a CANCELLED set from another thread
 * is never overwritten. PlaylistLoader stores the playlist as one JSON object in app-private
 * storage, and PlaylistExpander assembles one from parallel arrays. Null fields are left out on
 * save and read back as null.
 */
package com.teldano;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * A playlist: its id, title and metadata, and its tracks in order.
 */
public class Playlist {
    public String id;
    public String title;
    public String description;
    public String author;
    public String artwork;
    public String copyright;
    /**
     * A new Playlist never has a null list here, but a caller may set it to null; save() then
     * writes an empty track list.
     */
    public List<AudioItem> tracks = new ArrayList<>();

    /**
     * Reads a playlist from, or saves one to, a private file as JSON. The file also holds the time
     * of saving, read back as timestamp. The state may be set to CANCELLED from another thread,
     * which stops a read in progress.
     */
    public static class PlaylistLoader {
        public enum LoaderState {
            PENDING,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * The updater looks the field up by the name "state", so that string must stay equal to
         * the field's name.
         */
        private static final AtomicReferenceFieldUpdater<PlaylistLoader, LoaderState> STATE =
                AtomicReferenceFieldUpdater.newUpdater(PlaylistLoader.class, LoaderState.class, "state");

        /**
         * The field is public and volatile so another thread can write CANCELLED to it directly;
         * no method here cancels a loader.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * The time of saving in ms, set by open() and save().
         */
        public long timestamp;
        private Playlist playlist;

        /**
         * A loader that reads a playlist with open().
         */
        public PlaylistLoader() {
        }

        /**
         * A loader that saves the given playlist with save().
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the playlist and its timestamp from the private file. A missing file throws
         * FileNotFoundException; content that is not a playlist leaves the loader FAILED and throws
         * an IOException; a cancel during the read leaves it CANCELLED and the playlist unread.
         */
        public void open(final Context context, final String filename) throws IOException {
            // Any state other than PENDING, whether from a second call or from a cancel before the
            // start, returns without reading anything.
            if (!STATE.compareAndSet(this, LoaderState.PENDING, LoaderState.RUNNING)) {
                return;
            }
            final StringBuilder text = new StringBuilder();
            // openFileInput throws FileNotFoundException for a missing file. That exception is
            // caught below as an IOException, which marks the loader FAILED before it is rethrown.
            try (Reader reader = new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8)) {
                final char[] buffer = new char[4096];
                int count;
                while ((count = reader.read(buffer)) != -1) {
                    // Returning here skips the parse and leaves playlist and timestamp untouched;
                    // try-with-resources still closes the reader.
                    if (isCancelled()) {
                        return;
                    }
                    text.append(buffer, 0, count);
                }
            } catch (IOException e) {
                STATE.compareAndSet(this, LoaderState.RUNNING, LoaderState.FAILED);
                throw e;
            }
            try {
                final JSONObject json = new JSONObject(text.toString());
                // A missing or non-numeric timestamp throws JSONException, so the whole file is
                // rejected as FAILED.
                final long savedMillis = json.getLong("timestamp");
                // The playlist is built in a local variable and stored only after every track is
                // read, so a cancel or a parse error never leaves a half-filled playlist for
                // load() to return.
                final Playlist read = new Playlist();
                read.id = string(json, "id");
                read.title = string(json, "title");
                read.description = string(json, "description");
                read.author = string(json, "author");
                read.artwork = string(json, "artwork");
                read.copyright = string(json, "copyright");
                // The tracks key is required; an empty array gives a playlist with no tracks.
                final JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    if (isCancelled()) {
                        return;
                    }
                    final JSONObject track = tracks.getJSONObject(i);
                    // Every track field goes through string(), so an absent or null field becomes
                    // null.
                    read.tracks.add(new AudioItem(string(track, "url"), string(track, "title"),
                            string(track, "description"), string(track, "type")));
                }
                timestamp = savedMillis;
                playlist = read;
                // If a cancel arrived after the last check, the loader stays CANCELLED even though
                // playlist and timestamp are now set.
                STATE.compareAndSet(this, LoaderState.RUNNING, LoaderState.DONE);
            } catch (JSONException e) {
                STATE.compareAndSet(this, LoaderState.RUNNING, LoaderState.FAILED);
                throw new IOException(e);
            }
        }

        /**
         * The playlist read by open(), or null if none was read; for a saving loader, the playlist
         * it was given.
         */
        public Playlist load(final Context context) {
            // Does no I/O; it only returns what open() stored or what the constructor was given.
            return playlist;
        }

        /**
         * Writes the playlist to the private file, stamped with the time of saving.
         */
        public void save(final Context context, final String filename) throws IOException {
            // Unlike open(), save sets RUNNING without checking the previous state, so it also
            // runs after a cancel or an earlier save.
            state = LoaderState.RUNNING;
            // The time is taken before writing, so timestamp marks the start of the save, not its
            // end.
            final long savedMillis = System.currentTimeMillis();
            // MODE_PRIVATE replaces any existing file of the same name.
            try (Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
                final JSONObject json = new JSONObject();
                json.put("timestamp", savedMillis);
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("description", playlist.description);
                json.put("author", playlist.author);
                json.put("artwork", playlist.artwork);
                json.put("copyright", playlist.copyright);
                final JSONArray tracks = new JSONArray();
                if (playlist.tracks != null) {
                    for (AudioItem item : playlist.tracks) {
                        final JSONObject track = new JSONObject();
                        track.put("url", item.url);
                        track.put("title", item.title);
                        track.put("description", item.description);
                        track.put("type", item.type);
                        tracks.put(track);
                    }
                }
                json.put("tracks", tracks);
                // The JSON is written in one call, and try-with-resources closes the writer before
                // the state changes.
                writer.write(json.toString());
            } catch (IOException | JSONException e) {
                STATE.compareAndSet(this, LoaderState.RUNNING, LoaderState.FAILED);
                // A JSONException is wrapped, so callers only have to handle IOException.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            // This runs only after the file was written and closed without error.
            timestamp = savedMillis;
            STATE.compareAndSet(this, LoaderState.RUNNING, LoaderState.DONE);
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        private static String string(final JSONObject json, final String name) {
            // isNull is true for a missing key or a JSON null. Otherwise optString turns numbers
            // and booleans into text, e.g. 5 becomes "5".
            return json.isNull(name) ? null : json.optString(name);
        }
    }

    /**
     * Builds a playlist from an id, a title, the metadata fields and one track per entry of the
     * arrays given to addTracks(). cancel() may be called from another thread and stops addTracks().
     */
    public static class PlaylistExpander {
        private static final AtomicReferenceFieldUpdater<PlaylistExpander, PlaylistLoader.LoaderState> STATE =
                AtomicReferenceFieldUpdater.newUpdater(PlaylistExpander.class, PlaylistLoader.LoaderState.class, "state");

        /**
         * These four fields are set by the caller; build() copies whatever they hold when it is
         * called.
         */
        public String description;
        public String author;
        public String artwork;
        public String copyright;
        private final String id;
        private final String title;
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Unlike PlaylistLoader's field this one is private, so from outside only cancel() can set
         * CANCELLED.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistExpander(final String id, final String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Adds one track per entry; the four arrays are read in step. Arrays of different lengths
         * leave the expander FAILED.
         */
        public PlaylistExpander addTracks(final String[] files, final String[] titles,
                                          final String[] descriptions, final String[] trackTypes) {
            // Like open(), this works only once. A later call, or a call after cancel(), returns
            // this unchanged so that call chains still compile and run.
            if (!STATE.compareAndSet(this, PlaylistLoader.LoaderState.PENDING, PlaylistLoader.LoaderState.RUNNING)) {
                return this;
            }
            // Example: three files with two titles fail before any track is added, and so does any
            // null array.
            if (files == null || titles == null || descriptions == null || trackTypes == null
                    || titles.length != files.length || descriptions.length != files.length
                    || trackTypes.length != files.length) {
                STATE.compareAndSet(this, PlaylistLoader.LoaderState.RUNNING, PlaylistLoader.LoaderState.FAILED);
                return this;
            }
            for (int i = 0; i < files.length; i++) {
                // A cancel in the middle of the loop keeps the tracks added so far, but build()
                // then returns null.
                if (isCancelled()) {
                    return this;
                }
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            // If cancel() came after the last check, the state stays CANCELLED and build() returns
            // null even though every track was added.
            STATE.compareAndSet(this, PlaylistLoader.LoaderState.RUNNING, PlaylistLoader.LoaderState.DONE);
            return this;
        }

        /**
         * The playlist with the tracks added so far, or null once failed or cancelled.
         */
        public Playlist build() {
            // An expander that is still PENDING or RUNNING builds anyway, with whatever tracks it
            // has.
            if (state == PlaylistLoader.LoaderState.FAILED || isCancelled()) {
                return null;
            }
            final Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.copyright = copyright;
            // The list is copied, so tracks added to the expander later do not appear in the
            // returned playlist.
            playlist.tracks = new ArrayList<>(tracks);
            return playlist;
        }

        public void cancel() {
            // This is a plain write, not a compare-and-set, so it replaces any state, including
            // DONE or FAILED.
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }
    }
}
