/*
 * Drives the player activity end to end under Robolectric, as the launcher would start it, with a
 * fresh test harness per test. Each test arranges files first: a saved playlist, generated MP3
 * files, or MediaPlayer results registered on ShadowMediaPlayer. It then launches, clicks rows or
 * their info buttons, and polls the status text, dialogs, toasts and fields the activity exposes
 * until the expected result shows. The current playlist lives in static state, so it is cleared
 * before each test.
 */
package com.nortaza.saedqamedy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mpatric.mp3agic.ID3v24Tag;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

/**
 * The player screen, launched as the app's start from the manifest's launcher intent.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    private Android android;
    private Audioplayer_1609587962_7fcda31473 screen;
    private RecyclerView tracks;

    @Before
    public void setUp() {
        android = new Android();
        // The current playlist is static, so without this a playlist from an earlier test would
        // fill the list before anything loads.
        Audioplayer_1609587962_7fcda31473_PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void tearDown() {
        android.close();
    }

    /**
     * Starts the app as its launcher does and waits until its list shows the given count.
     */
    private void launch(int count) throws ClassNotFoundException {
        // Going through the package manager starts whatever activity the manifest marks as
        // launcher. The cast below fails if that is not the player screen.
        Intent launcher = android.app.getPackageManager().getLaunchIntentForPackage(android.app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> activity = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
        screen = (Audioplayer_1609587962_7fcda31473) Robolectric.buildActivity(activity, launcher).setup().get();
        tracks = (RecyclerView) screen.findViewById(R.id.tracks);
        // The list fills asynchronously, so the test polls until the row count matches instead of
        // reading it straight after setup.
        android.await(() -> tracks.getChildCount() == count);
    }

    private TextView text(int id) {
        return (TextView) screen.findViewById(id);
    }

    private void savePlaylist(String... files) throws IOException {
        // Each file name serves as both path and title. The empty description and type arrays
        // leave those fields unset for every track. Writing under PLAYLIST_FILENAME makes launch
        // load this list instead of expanding the resource playlist.
        new Playlist.PlaylistFile(new Playlist.PlaylistBuilder("saved", "Saved")
                .addTracks(files, files, new String[0], new String[0]).build())
                .write(android.app, Audioplayer_1609587962_7fcda31473.PLAYLIST_FILENAME);
    }

    private File mp3(String name, boolean tagged) throws IOException {
        File file = new File(android.app.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // An ID3v2.4 tag at the front gives the info dialog artist, album and comment to show.
            if (tagged) {
                ID3v24Tag tag = new ID3v24Tag();
                tag.setArtist("The Artist");
                tag.setAlbum("The Album");
                tag.setComment("A comment");
                out.write(tag.toBytes());
            }
            // Twenty equal frames, each starting with the same three header bytes and zero-filled
            // after, put audio data after any tag.
            for (int i = 0; i < 20; i++) {
                byte[] frame = new byte[417];
                frame[0] = (byte) 0xFF;
                frame[1] = (byte) 0xFB;
                frame[2] = (byte) 0x90;
                out.write(frame);
            }
        } catch (com.mpatric.mp3agic.NotSupportedException e) {
            // mp3agic's NotSupportedException is wrapped so the helper throws only IOException.
            throw new IOException(e);
        }
        return file;
    }

    private void click(int position, int viewId) {
        // Position is an adapter position. A viewId of 0 clicks the whole row; any other id clicks
        // that view inside the row.
        RecyclerView.ViewHolder holder = tracks.findViewHolderForAdapterPosition(position);
        (viewId == 0 ? holder.itemView : holder.itemView.findViewById(viewId)).performClick();
    }

    @Test
    public void startExpandsAndSavesThePlaylistWhenNoneIsSaved() throws Exception {
        String[] titles = android.app.getResources().getStringArray(R.array.playlist_titles);
        launch(titles.length);
        assertEquals(titles[0], ((TextView) tracks.getChildAt(0).findViewById(R.id.title)).getText().toString());
        assertTrue(tracks.getLayoutManager() instanceof ColumnGridLayoutManager);
        // With no saved playlist, launch expands the resource arrays, so row count and first title
        // come from them. Expanding also writes the playlist file afterwards, which the test waits
        // for.
        android.await(() -> android.app.getFileStreamPath(Audioplayer_1609587962_7fcda31473.PLAYLIST_FILENAME).isFile());
    }

    @Test
    public void choosingTracksPlaysThemOrShowsWhyNot() throws Exception {
        File good = mp3("good.mp3", false);
        File broken = mp3("broken.mp3", false);
        // MediaInfo gives good.mp3 a 1000 ms duration and no preparation delay. broken.mp3 throws
        // on setDataSource. missing.mp3 is never created.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(good.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.addException(DataSource.toDataSource(broken.getPath()), new IOException("broken"));
        savePlaylist("good.mp3", "missing.mp3", "broken.mp3");
        launch(3);

        click(0, 0);
        android.await(() -> text(R.id.status).getText().toString().equals(screen.getString(R.string.now_playing, "good.mp3")));

        click(1, 0);
        String missing = screen.getString(R.string.track_not_found, "missing.mp3");
        android.await(() -> text(R.id.status).getText().toString().equals(missing));
        // A missing file is also kept as the screen's last track error, not only shown as status.
        assertEquals(missing, screen.trackErrorMessage);

        click(2, 0);
        android.await(() -> text(R.id.status).getText().toString().equals(screen.getString(R.string.track_not_loaded, "broken.mp3")));
    }

    @Test
    public void trackInfoShowsTagsOrTitleAndPathOrAToast() throws Exception {
        mp3("tagged.mp3", true);
        Files.write(new File(android.app.getFilesDir(), "short.mp3").toPath(), "not an mp3 file.".getBytes());
        savePlaylist("tagged.mp3", "https://tracks.invalid/remote.mp3", "missing.mp3", "short.mp3");
        launch(4);

        click(0, R.id.info);
        // A progress dialog shows while the tags are read, and the info alert replaces it later.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        android.await(() -> screen.showingTrackInfo);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info instanceof AlertDialog);
        assertEquals(screen.getString(R.string.info_artist, "The Artist"),
                ((TextView) info.findViewById(R.id.info_artist)).getText().toString());
        assertEquals("The Album", screen.infoAlbum);
        assertEquals("A comment", screen.infoComment);
        assertEquals("tagged.mp3", screen.infoPath);

        info.dismiss();
        click(1, R.id.info);
        android.await(() -> screen.showingTrackInfo);
        // A remote URL is not read for tags, but its dialog still shows the path, with an empty
        // artist.
        assertEquals("https://tracks.invalid/remote.mp3", screen.infoPath);
        assertEquals("", screen.infoArtist);

        click(2, R.id.info);
        android.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());

        // shorter than an ID3v1 tag: mp3agic throws a RuntimeException, which still ends in the toast
        click(3, R.id.info);
        // Waiting for the second toast ensures the latest toast is the new one, not the one left
        // from the missing file.
        android.await(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(qualifiers = "w960dp-h800dp")
    public void widerListGetsMoreColumnsOnceLaidOut() throws Exception {
        launch(3);
        // At this width the column count reaches 3 only after layout, hence the wait.
        android.await(() -> ((GridLayoutManager) tracks.getLayoutManager()).getSpanCount() == 3);
        ViewGroup parent = (ViewGroup) tracks.getParent();
        // Detaching and reattaching the list must not reset the columns computed from the earlier
        // layout.
        parent.removeView(tracks);
        parent.addView(tracks);
        assertEquals("a reattached list keeps its columns", 3, ((GridLayoutManager) tracks.getLayoutManager()).getSpanCount());
    }

    @Test
    public void spanCountGrowsByEightAtMost() throws Exception {
        launch(3);
        ColumnGridLayoutManager columns = (ColumnGridLayoutManager) tracks.getLayoutManager();
        // At a width of 100000 pixels many more columns would fit. computeSpanCount(1) must still
        // give 9, eight above 1.
        tracks.layout(0, 0, 100000, 100);
        assertEquals(9, columns.computeSpanCount(1));
    }

    @Test
    public void onlyErrorStatusesKeepTheirMessage() throws Exception {
        launch(3);
        // A null second argument is enough here, since only onStatus is called.
        Audioplayer_1609587962_7fcda31473.TrackLoadListener listener = new Audioplayer_1609587962_7fcda31473.TrackLoadListener(screen, null);
        listener.onStatus("loading", 1);
        assertEquals(null, screen.trackErrorMessage);
        listener.onStatus("gone", -1);
        listener.onStatus("still loading", -2);
        // As asserted, codes -1 and -3 store their message. A positive code stores nothing, and -2
        // leaves the previous error ("gone") in place.
        assertEquals("gone", screen.trackErrorMessage);
        listener.onStatus("unplayable", -3);
        assertEquals("unplayable", screen.trackErrorMessage);
    }
}
