/*
 * Keeps a playlist as nine string fields and a read-only track list. PlaylistBuilder collects the
 * fields and tracks, and build freezes a copy; PlaylistFile writes a Playlist to the app's files
 * dir or reads one back through a builder. A PlaylistFile must be opened before readPlaylist and
 * needs the playlist constructor before write. Both nested classes keep volatile flags or state,
 * so another thread can poll them or cancel the work between two tracks.
 */
package com.nortaza.saedqamedy;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its id, title and other details, and its tracks. PlaylistBuilder makes one and
 * PlaylistFile keeps one in the app's files dir; the playlist managers cancel either from the main
 * thread while it works on their worker thread.
 */
public class Playlist {
    public final String id;
    public final String title;
    public final String description;
    public final String album;
    public final String artist;
    public final String genre;
    public final String extras;
    public final String metadata;
    public final String options;
    public final List<AudioItem> tracks;

    private Playlist(PlaylistBuilder builder) {
        id = builder.id;
        title = builder.title;
        description = builder.description;
        album = builder.album;
        artist = builder.artist;
        genre = builder.genre;
        extras = builder.extras;
        metadata = builder.metadata;
        options = builder.options;
        // The builder's list is copied, so tracks added to the builder after build do not reach
        // this playlist.
        tracks = Collections.unmodifiableList(new ArrayList<>(builder.tracks));
    }

    public static class PlaylistBuilder {
        public final String id;
        public final String title;
        public String description;
        public String album;
        public String artist;
        public String genre;
        public String extras;
        public String metadata;
        public String options;
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Volatile because addTracks and readPlaylist run on a worker thread while cancel and the
         * queries come from the main thread.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Adds a track for each file, with the title, description and type at the same index
         * ("" where an array is shorter). A cancel stops it between two tracks.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            started = true;
            running = true;
            // The flag is read before each track, so a cancel during three files may leave one or
            // two tracks. The builder is still returned, and callers check isCancelled.
            for (int i = 0; i < files.length && !cancelled; i++) {
                // Missing titles, descriptions or types become "": with three files and two
                // titles, the third track gets the title "".
                tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), at(trackTypes, i)));
            }
            running = false;
            return this;
        }

        private static String at(String[] values, int i) {
            return i < values.length ? values[i] : "";
        }

        public Playlist build() {
            started = true;
            return new Playlist(this);
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        /**
         * Not started and not cancelled yet.
         */
        public boolean isPending() {
            return !started && !cancelled;
        }
    }

    /**
     * A playlist file in the app's files dir. open finds the file and its time, readPlaylist reads
     * it, write writes the playlist given to the constructor.
     */
    public static class PlaylistFile {
        /**
         * Nothing in this class sets CANCELLED; it is set through the public state field, and
         * start and finish never overwrite it.
         */
        public enum LoadState { PENDING, READING, WRITING, DONE, FAILED, CANCELLED }

        public volatile LoadState state = LoadState.PENDING;
        /**
         * When the opened or written file was last modified, in milliseconds.
         */
        public long timestamp;
        private final Playlist playlist;
        private File file;

        public PlaylistFile() {
            this(null);
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public void open(Context context, String name) throws FileNotFoundException {
            // getFileStreamPath resolves the name in the same files dir that openFileOutput uses
            // in write, so a name written there opens here.
            File opened = context.getFileStreamPath(name);
            // Missing files and directories both fail here, and state becomes FAILED before the
            // throw.
            if (!opened.isFile()) {
                state = LoadState.FAILED;
                throw new FileNotFoundException(opened.getPath());
            }
            file = opened;
            timestamp = opened.lastModified();
        }

        /**
         * Reads the opened file. A cancel stops it between two tracks and leaves the state
         * CANCELLED.
         */
        public Playlist readPlaylist(Context context) throws IOException {
            start(LoadState.READING);
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
                // The reads follow write's order exactly: id, title, the seven other fields, a
                // track count, then path, title, description and type for each track. Any change
                // must be made in both.
                PlaylistBuilder builder = new PlaylistBuilder(readString(in), readString(in));
                builder.description = readString(in);
                builder.album = readString(in);
                builder.artist = readString(in);
                builder.genre = readString(in);
                builder.extras = readString(in);
                builder.metadata = readString(in);
                builder.options = readString(in);
                // A zero or negative count gives no tracks. A cancel stops after the header and
                // the whole tracks read so far, and the partial playlist is still returned.
                for (int count = in.readInt(); count > 0 && state != LoadState.CANCELLED; count--) {
                    builder.tracks.add(new AudioItem(readString(in), readString(in), readString(in), readString(in)));
                }
                finish();
                return builder.build();
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
        }

        public void write(Context context, String name) throws IOException {
            start(LoadState.WRITING);
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                    context.openFileOutput(name, Context.MODE_PRIVATE)))) {
                for (String value : new String[]{playlist.id, playlist.title, playlist.description, playlist.album,
                        playlist.artist, playlist.genre, playlist.extras, playlist.metadata, playlist.options}) {
                    writeString(out, value);
                }
                out.writeInt(playlist.tracks.size());
                for (AudioItem track : playlist.tracks) {
                    writeString(out, track.path);
                    writeString(out, track.title);
                    writeString(out, track.description);
                    writeString(out, track.type);
                }
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
            // Runs after the try, once the stream is closed and flushed, so DONE and the timestamp
            // reflect the whole file on disk.
            finish();
            timestamp = context.getFileStreamPath(name).lastModified();
        }

        /**
         * Keeping CANCELLED means a cancel made before the work started is not lost.
         */
        private void start(LoadState running) {
            if (state != LoadState.CANCELLED) {
                state = running;
            }
        }

        private void finish() {
            if (state != LoadState.CANCELLED) {
                state = LoadState.DONE;
            }
        }

        /**
         * The leading boolean keeps null apart from "": null is written as one false byte, and
         * "ab" as true, a two-byte length of 2, then the two bytes. writeUTF throws
         * UTFDataFormatException for strings over 65535 encoded bytes, which leaves the state
         * FAILED.
         */
        private static void writeString(DataOutputStream out, String value) throws IOException {
            out.writeBoolean(value != null);
            if (value != null) {
                out.writeUTF(value);
            }
        }

        private static String readString(DataInputStream in) throws IOException {
            return in.readBoolean() ? in.readUTF() : null;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isRunning() {
            return state == LoadState.READING || state == LoadState.WRITING;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isReading() {
            return state == LoadState.READING;
        }

        public boolean isWriting() {
            return state == LoadState.WRITING;
        }
    }
}
