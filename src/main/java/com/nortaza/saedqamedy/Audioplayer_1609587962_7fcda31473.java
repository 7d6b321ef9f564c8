/*
 * Starts by registering for the playlist manager's three broadcasts, then asks it to load
 * PLAYLIST_FILENAME. NOT_LOADED leads to expandPlaylist, while LOADED or EXPANDED put the
 * manager's current playlist into the adapter. A row tap runs a TrackLoader whose result comes
 * back through TrackLoadListener to onTrackLoaded, which swaps the single MediaPlayer. The Info
 * button shows a reading dialog; one of the static helpers then fills the info fields, calls
 * updateTrackFields and shows the track info dialog, which wraps one shared view. The helpers hold
 * the activity and the item explicitly.
 */
package com.nortaza.saedqamedy;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * The player screen and the app's start. It shows the playlist that its playlist manager loads,
 * or expands from the app's string arrays and saves when none is saved, in a column grid. Choosing
 * a track plays it; its Info button shows the track's tags.
 */
public class Audioplayer_1609587962_7fcda31473 extends Activity {
    /**
     * Loaded in onCreate and saved to by expandPlaylist, so a later start asks for the file that
     * expansion wrote.
     */
    static final String PLAYLIST_FILENAME = "playlist";
    private static final String PLAYLIST_ID = "playlist";
    /**
     * Managed dialog ids for showDialog and onCreateDialog. The reading dialog is removed after
     * each use and rebuilt; the track info dialog is built once and kept.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_READING_TRACK_INFO = 3;

    /**
     * Set by TrackLoadListener.onStatus and shown when a load yields no track; it keeps the last
     * such message from any earlier load.
     */
    String trackErrorMessage;
    /**
     * Written by the nested info helpers and copied into the views by updateTrackFields;
     * package-visible so those static classes can reach them.
     */
    String infoTitle = "";
    String infoArtist = "";
    String infoAlbum = "";
    String infoComment = "";
    String infoDetails = "";
    String infoPath = "";
    /**
     * True from showing the track info dialog until it is dismissed or the fields are reset.
     */
    boolean showingTrackInfo;

    /**
     * Main-thread handler used to defer the title-and-path dialog.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final TrackAdapter adapter = new TrackAdapter();
    private TextView statusView;
    private ProgressBar progressBar;
    private View trackInfoView;
    /**
     * The one playing player; it is released before being replaced and in onDestroy.
     */
    private MediaPlayer player;

    /**
     * Shows the manager's playlist once loaded or expanded; with none saved, expands a new one.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter admits only three actions, so anything but NOT_LOADED is LOADED or
            // EXPANDED, and both show the manager's current playlist.
            if ((Audioplayer_1609587962_7fcda31473_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED")
                    .equals(intent.getAction())) {
                expandPlaylist();
            } else {
                adapter.setPlaylist(Audioplayer_1609587962_7fcda31473_PlaylistManager.getCurrentPlaylist());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player);
        statusView = findViewById(R.id.status);
        progressBar = findViewById(R.id.progress);
        RecyclerView tracks = findViewById(R.id.tracks);
        tracks.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        tracks.setAdapter(adapter);

        // The receiver is registered before the load starts, so a quick reply is not missed.
        String prefix = Audioplayer_1609587962_7fcda31473_PlaylistManager.getPrefix() + "broadcast.";
        IntentFilter filter = new IntentFilter(prefix + "PLAYLIST_LOADED");
        filter.addAction(prefix + "PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "PLAYLIST_EXPANDED");
        // A broadcast matches only if each of its categories is in the filter, so this admits
        // those sent with CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_1609587962_7fcda31473_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        // Unregistering first keeps later manager broadcasts from reaching a destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        // Frees the platform player held by the playing track.
        if (player != null) {
            player.release();
        }
        super.onDestroy();
    }

    private void expandPlaylist() {
        // Makes an empty playlist with this id and title the manager's current one before the
        // expansion is requested.
        Audioplayer_1609587962_7fcda31473_PlaylistManager.setCurrentPlaylist(
                new Playlist.PlaylistBuilder(PLAYLIST_ID, getString(R.string.playlist_title)).build());
        Intent intent = new Intent(Audioplayer_1609587962_7fcda31473_PlaylistManager.ACTION_EXPAND, null, this,
                Audioplayer_1609587962_7fcda31473_PlaylistManager.class);
        intent.putExtra(Audioplayer_1609587962_7fcda31473_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files);
        intent.putExtra(Audioplayer_1609587962_7fcda31473_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles);
        intent.putExtra(Audioplayer_1609587962_7fcda31473_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
                R.array.playlist_descriptions);
        intent.putExtra(Audioplayer_1609587962_7fcda31473_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
                R.array.playlist_track_types);
        // Saving under PLAYLIST_FILENAME, the name onCreate loads, means a later start asks for
        // the file written here.
        intent.putExtra(Audioplayer_1609587962_7fcda31473_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        intent.putExtra(Audioplayer_1609587962_7fcda31473_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
        startService(intent);
    }

    private void play(AudioItem item) {
        // Stays visible until onTrackLoaded hides it, whether or not the load succeeds.
        progressBar.setVisibility(View.VISIBLE);
        // The listener captures the item, so the title shown belongs to the track this load was
        // for; each tap starts its own load, and whichever finishes last ends up playing.
        new TrackLoader(this, item.path, new TrackLoadListener(this, item)).execute();
    }

    /**
     * Plays the loaded track, or, when it could not be loaded, shows why.
     */
    void onTrackLoaded(AudioItem item, LoadedTrack track) {
        hideProgress();
        // On failure, the track already playing, if any, keeps playing.
        if (track == null) {
            statusView.setText(trackErrorMessage);
            return;
        }
        if (player != null) {
            // The previous player is released before the new one starts, so only one plays.
            player.release();
        }
        player = track.player;
        player.start();
        statusView.setText(getString(R.string.now_playing, item.title));
    }

    /**
     * The reading dialog shows while a local file's tags are read; the track info dialog then shows
     * them.
     */
    private void showTrackInfo(AudioItem item) {
        // Shown in both branches and removed by whichever helper finishes.
        showDialog(DIALOG_READING_TRACK_INFO);
        File file = TrackLoader.localFile(this, item.path);
        // No local file means no tags to read, so only title and path are shown.
        if (file == null) {
            // Posted rather than run at once, so that, like the reader's result, the dialog switch
            // happens after this click returns.
            handler.post(new TitleAndPathDialog(this, item));
        } else {
            // The reader gets the dialog helper for a result and the toast for a failure.
            new TrackInfoReader(new TrackInfoDialogListener(this, item),
                    new TrackInfoErrorToast(this)).execute(file);
        }
    }

    /**
     * Clears every info field and the showing flag, so the dialog never mixes values from two
     * tracks.
     */
    void resetTrackState() {
        infoTitle = "";
        infoArtist = "";
        infoAlbum = "";
        infoComment = "";
        infoDetails = "";
        infoPath = "";
        showingTrackInfo = false;
    }

    void updateTrackFields() {
        // Writes into the one view that the kept track info dialog holds, so the dialog shows new
        // values without being rebuilt.
        View view = getTrackInfoView();
        ((TextView) view.findViewById(R.id.info_title)).setText(getString(R.string.info_title, infoTitle));
        ((TextView) view.findViewById(R.id.info_artist)).setText(getString(R.string.info_artist, infoArtist));
        ((TextView) view.findViewById(R.id.info_album)).setText(getString(R.string.info_album, infoAlbum));
        ((TextView) view.findViewById(R.id.info_comment)).setText(getString(R.string.info_comment, infoComment));
        ((TextView) view.findViewById(R.id.info_details)).setText(getString(R.string.info_details, infoDetails));
        ((TextView) view.findViewById(R.id.info_path)).setText(getString(R.string.info_path, infoPath));
    }

    void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    private View getTrackInfoView() {
        if (trackInfoView == null) {
            // Inflated without a parent because the dialog becomes its container; later calls
            // return the same view.
            trackInfoView = getLayoutInflater().inflate(R.layout.track_info, null);
        }
        return trackInfoView;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Indeterminate, since reading tags reports no progress.
        if (id == DIALOG_READING_TRACK_INFO) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.reading_track_info));
            dialog.setIndeterminate(true);
            return dialog;
        }
        if (id == DIALOG_TRACK_INFO) {
            // The OK button has no listener of its own and only dismisses.
            AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info)
                    .setView(getTrackInfoView()).setPositiveButton(android.R.string.ok, null).create();
            // However the dialog closes, showingTrackInfo goes back to false.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    showingTrackInfo = false;
                }
            });
            return dialog;
        }
        // Other ids fall to Activity's default, which makes no dialog.
        return super.onCreateDialog(id);
    }

    final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        /**
         * Starts empty, so the list shows no rows before a playlist arrives.
         */
        private List<AudioItem> tracks = Collections.emptyList();

        void setPlaylist(Playlist playlist) {
            // A null playlist empties the list; the whole list is rebound, since any row may have
            // changed.
            tracks = playlist != null ? playlist.tracks : Collections.<AudioItem>emptyList();
            notifyDataSetChanged();
        }

        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(getLayoutInflater().inflate(R.layout.track_item, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            // The holder keeps the bound item, so a recycled row plays or describes the track it
            // shows now.
            holder.item = tracks.get(position);
            holder.title.setText(holder.item.title);
            holder.description.setText(holder.item.description);
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    /**
     * A track in the list: choosing it plays it, its Info button shows its tags.
     */
    final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView title;
        final TextView description;
        final View info;
        AudioItem item;

        TrackHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
            description = view.findViewById(R.id.description);
            info = view.findViewById(R.id.info);
            view.setOnClickListener(this);
            info.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // One listener serves the row and its Info button, which are told apart by the view
            // clicked.
            if (view == info) {
                showTrackInfo(item);
            } else {
                play(item);
            }
        }
    }

    /**
     * Passes a loaded track to the owner together with the item captured when the load started.
     */
    static final class TrackLoadListener implements TrackLoader.Listener {
        final Audioplayer_1609587962_7fcda31473 owner;
        final AudioItem item;

        TrackLoadListener(Audioplayer_1609587962_7fcda31473 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onTrackLoaded(LoadedTrack loadedTrack) {
            this.owner.onTrackLoaded(this.item, loadedTrack);
        }

        @Override
        public final void onStatus(String message, int status) {
            // Only status codes -3 and -1 store the message. Any other code leaves trackErrorMessage
            // unchanged.
            if (status == -3 || status == -1) {
                this.owner.trackErrorMessage = message;
            }
        }
    }

    /**
     * Shows track details for the captured item. The reading dialog is removed before the track
     * info dialog is shown.
     */
    static final class TrackInfoDialogListener implements TrackInfoListener {
        final Audioplayer_1609587962_7fcda31473 owner;
        final AudioItem item;

        TrackInfoDialogListener(Audioplayer_1609587962_7fcda31473 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // removeDialog drops the reading dialog, so the next showDialog builds it anew.
            this.owner.removeDialog(DIALOG_READING_TRACK_INFO);
            this.owner.resetTrackState();
            this.owner.infoTitle = this.item.title;
            // With no trackInfo, the fields are cleared to "" so values from a previous track are not
            // shown.
            if (trackInfo != null) {
                this.owner.infoArtist = trackInfo.artist;
                this.owner.infoAlbum = trackInfo.album;
                this.owner.infoComment = trackInfo.comment;
            } else {
                this.owner.infoArtist = "";
                this.owner.infoAlbum = "";
                this.owner.infoComment = "";
            }
            // Details have no source here and stay empty.
            this.owner.infoDetails = "";
            this.owner.infoPath = this.item.path;
            // All info fields must be set before updateTrackFields and before showDialog.
            this.owner.updateTrackFields();
            this.owner.showingTrackInfo = true;
            // This also hides the progress bar of any track load still running.
            this.owner.hideProgress();
            this.owner.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Shows the track info dialog for the captured item with only title and path. The other info
     * fields are cleared so no earlier values remain.
     */
    static final class TitleAndPathDialog implements Runnable {
        final Audioplayer_1609587962_7fcda31473 owner;
        final AudioItem item;

        TitleAndPathDialog(Audioplayer_1609587962_7fcda31473 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void run() {
            // The same steps as TrackInfoDialogListener without tags; run on the main thread
            // through the handler.
            this.owner.removeDialog(DIALOG_READING_TRACK_INFO);
            this.owner.resetTrackState();
            this.owner.hideProgress();
            this.owner.infoTitle = this.item.title;
            this.owner.infoArtist = "";
            this.owner.infoAlbum = "";
            this.owner.infoComment = "";
            this.owner.infoDetails = "";
            this.owner.infoPath = this.item.path;
            this.owner.updateTrackFields();
            this.owner.showingTrackInfo = true;
            this.owner.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Failure path handed to TrackInfoReader: it informs the user with a long toast and leaves the
     * track info dialog unopened.
     */
    static final class TrackInfoErrorToast implements Runnable {
        final Audioplayer_1609587962_7fcda31473 owner;

        TrackInfoErrorToast(Audioplayer_1609587962_7fcda31473 owner) {
            this.owner = owner;
        }

        @Override
        public final void run() {
            this.owner.removeDialog(DIALOG_READING_TRACK_INFO);
            // The reading dialog is removed first and no track fields are changed.
            Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
