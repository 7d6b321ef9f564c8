/*
 * Runs the same scenarios against two playlist manager services, one parameter row each. Their
 * static methods have different names, so each row passes them as function references. The action
 * and broadcast prefixes differ per service, but the extra keys share one prefix. Each test starts
 * the service by explicit intent and waits for the named broadcast the harness collects. It then
 * checks the reply extras, the static current playlist, the stored PlaylistStatus and files in app
 * storage. Collected broadcasts are cleared between steps that expect the same reply name, so an
 * await cannot match an older one.
 */
package com.nortaza.saedqamedy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Both playlist managers, each started by intent as Android starts an IntentService, answer by
 * their local broadcasts and their stored status.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * Unlike the action and broadcast names, the extra keys use one fixed prefix for both
     * managers.
     */
    private static final String EXTRA = "com.nortaza.saedqamedy.PlaylistManager.extra.";

    private final Class<?> manager;
    private final String prefix;
    private final Function<ContextWrapper, PlaylistStatus> status;
    private final Supplier<Playlist> current;
    private final Consumer<Playlist> setCurrent;
    private final Function<ContextWrapper, Boolean> busy;
    private Android android;

    /**
     * The name argument is used only by the {0} pattern to label each run.
     */
    public PlaylistManagersTest(String name, Class<?> manager, String prefix,
                                Function<ContextWrapper, PlaylistStatus> status, Supplier<Playlist> current,
                                Consumer<Playlist> setCurrent, Function<ContextWrapper, Boolean> busy) {
        this.manager = manager;
        this.prefix = prefix;
        this.status = status;
        this.current = current;
        this.setCurrent = setCurrent;
        this.busy = busy;
    }

    @Parameters(name = "{0}")
    public static List<Object[]> managers() {
        return Arrays.asList(
                new Object[]{"1609587962", Audioplayer_1609587962_7fcda31473_PlaylistManager.class,
                        Audioplayer_1609587962_7fcda31473_PlaylistManager.getPrefix(),
                        (Function<ContextWrapper, PlaylistStatus>) Audioplayer_1609587962_7fcda31473_PlaylistManager::getStatus,
                        (Supplier<Playlist>) Audioplayer_1609587962_7fcda31473_PlaylistManager::getCurrentPlaylist,
                        (Consumer<Playlist>) Audioplayer_1609587962_7fcda31473_PlaylistManager::setCurrentPlaylist,
                        (Function<ContextWrapper, Boolean>) Audioplayer_1609587962_7fcda31473_PlaylistManager::isLoadingOrExpanding},
                new Object[]{"1609587171", Audioplayer_1609587171_25abb68e49_PlaylistManager.class,
                        Audioplayer_1609587171_25abb68e49_PlaylistManager.getPackagePrefix(),
                        (Function<ContextWrapper, PlaylistStatus>) Audioplayer_1609587171_25abb68e49_PlaylistManager::readStatus,
                        (Supplier<Playlist>) Audioplayer_1609587171_25abb68e49_PlaylistManager::getCurrentPlaylist,
                        (Consumer<Playlist>) Audioplayer_1609587171_25abb68e49_PlaylistManager::setCurrentPlaylist,
                        (Function<ContextWrapper, Boolean>) Audioplayer_1609587171_25abb68e49_PlaylistManager::isBusyLoading});
    }

    @Before
    public void setUp() {
        // Every reply broadcast either manager sends in these tests is registered before any
        // intent starts. Clearing the static current playlist keeps tests independent.
        android = new Android().listen(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
                prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
        setCurrent.accept(null);
    }

    @After
    public void tearDown() {
        android.close();
    }

    private Intent intent(String action) {
        // The action name is built from the manager's own prefix, and the component is the manager
        // class, so the intent reaches only that service.
        return new Intent(prefix + "action." + action, null, android.app, manager);
    }

    private Intent expandIntent() {
        return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
    }

    private Intent run(Intent intent, String reply) {
        android.start(intent);
        // Returns the reply broadcast so callers can read its extras.
        return android.await(prefix + "broadcast." + reply);
    }

    private Playlist playlist() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id-1", "Title");
        builder.description = "Description";
        builder.album = "Album";
        builder.artist = "Artist";
        builder.genre = "Genre";
        builder.extras = "Extras";
        builder.metadata = "Metadata";
        // Options is left null to check that null survives a save and load.
        builder.options = null;
        // Only one description is given for two tracks, so the second track is expected to load
        // with an empty description.
        return builder.addTracks(new String[]{"a.mp3", "http://host/b.mp3"}, new String[]{"A", "B"},
                new String[]{"first"}, new String[]{"audio/mpeg", "audio/ogg"}).build();
    }

    @Test
    public void savedPlaylistLoadsBackWithEveryFieldAndTrack() {
        setCurrent.accept(playlist());
        assertEquals("list", run(intent("SAVE").putExtra(EXTRA + "FILENAME", "list"), "PLAYLIST_SAVED")
                .getStringExtra(EXTRA + "FILENAME"));
        // Clearing the current playlist means the load below must rebuild it from the file, not
        // reuse the object in memory.
        setCurrent.accept(null);

        Intent loaded = run(intent("LOAD").putExtra(EXTRA + "FILENAME", "list"), "PLAYLIST_LOADED");

        assertEquals("id-1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist playlist = current.get();
        // The loaded playlist is also handed to AudioService, as the same object.
        assertSame(playlist, AudioService.getPlaylist());
        assertEquals(PlaylistStatus.FRESH, status.apply(android.app));
        assertEquals(Arrays.asList("id-1", "Title", "Description", "Album", "Artist", "Genre", "Extras", "Metadata", null),
                Arrays.asList(playlist.id, playlist.title, playlist.description, playlist.album, playlist.artist,
                        playlist.genre, playlist.extras, playlist.metadata, playlist.options));
        assertEquals(2, playlist.tracks.size());
        AudioItem b = playlist.tracks.get(1);
        assertEquals(Arrays.asList("http://host/b.mp3", "B", "", "audio/ogg"),
                Arrays.asList(b.path, b.title, b.description, b.type));
        assertEquals("first", playlist.tracks.get(0).description);
    }

    @Test
    public void loadReportsStaleMissingAndUnnamedFiles() {
        setCurrent.accept(playlist());
        run(intent("SAVE").putExtra(EXTRA + "FILENAME", "old"), "PLAYLIST_SAVED");
        File file = android.app.getFileStreamPath("old");
        // Setting the file's age back two days (2 × 86400000 ms) makes the next load answer STALE
        // rather than PLAYLIST_LOADED.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * 86400000L));

        Intent stale = run(intent("LOAD").putExtra(EXTRA + "FILENAME", "old"), "PLAYLIST_NOT_LOADED");
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
        // The missing-file load also replies PLAYLIST_NOT_LOADED, so without clearing, the await
        // would return the stale reply.
        android.broadcasts.clear();

        Intent missing = run(intent("LOAD").putExtra(EXTRA + "FILENAME", "missing"), "PLAYLIST_NOT_LOADED");
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.NOT_FOUND, status.apply(android.app));

        // A LOAD with no FILENAME extra replies on the ERROR broadcast with ERROR_LOADING and
        // stores the same status.
        assertEquals("ERROR_LOADING", run(intent("LOAD"), "ERROR").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_LOADING, status.apply(android.app));
    }

    @Test
    public void expandBuildsTracksFromResourcesAndSaves() {
        // Expanding needs a current playlist to fill. This one starts with no tracks.
        setCurrent.accept(new Playlist.PlaylistBuilder("res", "From resources").build());

        Intent expanded = run(expandIntent().putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILENAME", "expanded"), "PLAYLIST_EXPANDED");
        // With SAVE_AFTER_EXPANDING set, one request sends PLAYLIST_EXPANDED and then
        // PLAYLIST_SAVED, and the stored status ends as SAVED.
        android.await(prefix + "broadcast.PLAYLIST_SAVED");

        assertEquals("res", expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        String[] titles = android.app.getResources().getStringArray(R.array.playlist_titles);
        assertEquals(titles.length, current.get().tracks.size());
        assertEquals(titles[1], current.get().tracks.get(1).title);
        assertSame(current.get(), AudioService.getPlaylist());
        assertEquals(PlaylistStatus.SAVED, status.apply(android.app));
        assertTrue(android.app.getFileStreamPath("expanded").isFile());
    }

    @Test
    public void expandWithoutPlaylistIsAnError() {
        assertEquals("ERROR_EXPANDING", run(expandIntent(), "ERROR").getStringExtra(EXTRA + "STATUS"));
        // A failed expand leaves the current playlist null rather than creating one.
        assertNull(current.get());
    }

    @Test
    public void cancelEndsLoadAndExpand() {
        setCurrent.accept(playlist());
        run(intent("SAVE").putExtra(EXTRA + "FILENAME", "list"), "PLAYLIST_SAVED");
        android.broadcasts.clear();

        // CANCEL is started without waiting for a reply. As the assertions below show, it ends
        // both the LOAD and the later EXPAND.
        android.start(intent("CANCEL"));
        Intent cancelled = run(intent("LOAD").putExtra(EXTRA + "FILENAME", "list"), "ERROR");
        assertEquals("CANCELLED_LOADING", cancelled.getStringExtra(EXTRA + "STATUS"));
        android.broadcasts.clear();

        cancelled = run(expandIntent(), "ERROR");
        assertEquals("CANCELLED_EXPANDING", cancelled.getStringExtra(EXTRA + "STATUS"));
        // The status may read EXPANDING for a moment after the ERROR reply, so the test waits for
        // it to move on before checking the final value.
        android.await(() -> status.apply(android.app) != PlaylistStatus.EXPANDING);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status.apply(android.app));
        assertFalse(busy.apply(android.app));
        // After clearing, at most the one ERROR reply may arrive. A cancelled expand must send
        // neither PLAYLIST_EXPANDED nor PLAYLIST_SAVED.
        assertFalse(android.broadcasts.size() > 1);
        // Cancelling does not clear the current playlist set at the start.
        assertNotNull(current.get());
    }
}
