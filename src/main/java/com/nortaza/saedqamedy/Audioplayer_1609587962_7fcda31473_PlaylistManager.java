/*
 * Runs playlist work on an IntentService worker thread. LOAD reads a saved playlist file and
 * checks its age, EXPAND rebuilds the current playlist with tracks from string-array resources,
 * and SAVE writes the current playlist to a file. Every step records a PlaylistStatus in a field
 * and in private SharedPreferences, so the static getStatus helpers can report progress without a
 * service instance. The playlist lives in the static currentPlaylist, which EXPAND and SAVE read,
 * so a LOAD or setCurrentPlaylist must come first. Results go out as local broadcasts, and CANCEL
 * is handled in onStartCommand so it can interrupt running work.
 */
package com.nortaza.saedqamedy;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1609587962_7fcda31473_PlaylistManager extends IntentService {
    /**
     * Callers start the service with these four actions; the constants ending in broadcast names
     * are the result intents sent through localBroadcastManager.
     */
    static final String ACTION_LOAD = "com.nortaza.saedqamedy.Audioplayer_1609587962_7fcda31473.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.nortaza.saedqamedy.Audioplayer_1609587962_7fcda31473.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.nortaza.saedqamedy.Audioplayer_1609587962_7fcda31473.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.nortaza.saedqamedy.Audioplayer_1609587962_7fcda31473.PlaylistManager.action.CANCEL";
    private static final String ACTION_PLAYLIST_LOADED = "com.nortaza.saedqamedy.Audioplayer_1609587962_7fcda31473.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String  ACTION_PLAYLIST_NOT_LOADED = "com.nortaza.saedqamedy.Audioplayer_1609587962_7fcda31473.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.nortaza.saedqamedy.Audioplayer_1609587962_7fcda31473.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.nortaza.saedqamedy.Audioplayer_1609587962_7fcda31473.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.nortaza.saedqamedy.Audioplayer_1609587962_7fcda31473.PlaylistManager.broadcast.ERROR";
    public static final String EXTRA_FILENAME = "com.nortaza.saedqamedy.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.nortaza.saedqamedy.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.nortaza.saedqamedy.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RES_ID = "com.nortaza.saedqamedy.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.nortaza.saedqamedy.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.nortaza.saedqamedy.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.nortaza.saedqamedy.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.nortaza.saedqamedy.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.nortaza.saedqamedy.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PREF_TAG_STATUS = "STATUS";

    /**
     * The builder and file of the job in progress are volatile because onStartCommand and
     * onDestroy cancel them on the main thread while onHandleIntent uses them on the worker
     * thread.
     */
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * This in-memory copy of the last status is sent by name in error and not-loaded broadcasts
     * and is read by onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by CANCEL and never reset in this class, so later LOAD or EXPAND intents on the same
     * instance also end as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Static so it outlives the service instance and is shared through getCurrentPlaylist; a
     * successful LOAD or EXPAND sets it, as does setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1609587962_7fcda31473_PlaylistManager() {
        super("Audioplayer_1609587962_7fcda31473_PlaylistManager");
    }

    /**
     * The field and the preference are updated together, so static readers see the same value the
     * broadcasts report.
     */
    private void setStatus(PlaylistStatus newStatus){
        status = newStatus;
        putStatus(PREF_TAG_STATUS, newStatus);
    }

    /**
     * Reads the same preference file that putStatus writes, and gives UNKNOWN when no status was
     * ever stored.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper){
        PlaylistStatus prefsStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.nortaza.saedqamedy.Audioplayer_1609587962_7fcda31473.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_TAG_STATUS)) {
            prefsStatus = PlaylistStatus.valueOf(prefs.getString(PREF_TAG_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return prefsStatus;
    }

    /**
     * True while a LOAD or EXPAND is in progress, judged only from the stored status rather than
     * from any running instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper){
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper){
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper){
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * This string matches the start of each ACTION_ constant above, though not the EXTRA_ keys.
     */
    public static String getPrefix(){
        return "com.nortaza.saedqamedy.Audioplayer_1609587962_7fcda31473.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1609587962_7fcda31473_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A maximum age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
     * read.
     */
    static Intent createLoadIntent(Context packageContext, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, packageContext, Audioplayer_1609587962_7fcda31473_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any broadcast is sent; onCreate runs before onHandleIntent for each
        // service instance.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A read that is still running or pending is marked cancelled, but a file being written
        // while status is SAVING is left to finish.
        if (!(status == PlaylistStatus.SAVING) && playlistFile != null &&(playlistFile.isRunning() || playlistFile.isPending())) {
            playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }
        if (playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
        // effect while onHandleIntent is still busy with an earlier intent instead of waiting its
        // turn.
        if((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if(playlistFile != null) playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            if(playlistBuilder != null) playlistBuilder.cancel();
            stopSelf();
        }
        // CANCEL is still passed on and queued; onHandleIntent just returns for it.
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // This is whatever setStatus stored last, so receivers can tell which stage failed.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcast);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the file is opened; loadPlaylist then replaces it with
                // FRESH, STALE, NOT_FOUND or ERROR_LOADING unless the file reports a cancel
                // without failing.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the default is one day.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // This is checked after loading as well as inside it because CANCEL can arrive
                    // at any point; a cancellation wins even over a playlist that was read.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before the broadcast, so receivers calling
                        // getCurrentPlaylist see the new playlist; status stays FRESH.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(broadcast);
                        return;
                    }else{
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status loadPlaylist left, such as STALE or NOT_FOUND, tells
                        // receivers why no playlist came back.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(broadcast);
                        return;
                    }
                }
                // Reached only for a null or empty filename.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;
                String filename;
                // EXPAND works on the playlist left by an earlier LOAD or setCurrentPlaylist;
                // without one it ends as ERROR_EXPANDING below.
                playlist = currentPlaylist;
                if(playlist != null) {
                    playlistId = playlist.id;
                    Playlist expandedPlaylist = null;
                    // The four resource ids name parallel string arrays that are handed together
                    // to addTracks.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a filename other than the empty string; a missing
                    // filename passes this test and is then refused by savePlaylist with
                    // ERROR_SAVING.
                    boolean save = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (!cancelled) {
                        Resources res = getResources();
                        if (res != null) {
                            // The new builder takes the id and title, and then gets the
                            // description, extras, metadata and options of the current playlist
                            // before the tracks are added.
                            playlistBuilder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            playlistBuilder.description = playlist.description;
                            playlistBuilder.extras = playlist.extras;
                            playlistBuilder.metadata = playlist.metadata;
                            playlistBuilder.options = playlist.options;
                            expandedPlaylist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    // Catches a CANCEL that arrived while the tracks were being built; the check
                    // above only covers one that came first.
                    if ((playlistBuilder != null && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified before currentPlaylist is replaced and receives
                        // the expanded playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced after the AudioService call and before the broadcast, so
                        // receivers reading getCurrentPlaylist get the expanded playlist.
                        currentPlaylist = expandedPlaylist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        localBroadcastManager.sendBroadcast(broadcast);

                        // Saving runs after the expanded broadcast, so receivers get
                        // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or ERROR.
                        if (save) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE writes currentPlaylist as it is now; a null playlist or filename ends as
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
                return;
            } else if (ACTION_CANCEL.equals(action)) {
                // CANCEL was already acted on in onStartCommand.
                return;
            }
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // These checks come before SAVING is set; failing any of them goes straight to
        // ERROR_SAVING below.
        if ((playlist != null) && (filename != null) && !"".equals(filename)){
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field so onStartCommand can mark it cancelled, while onDestroy leaves it
            // alone during SAVING.
            playlistFile = new Playlist.PlaylistFile(playlist);
            try {
                playlistFile.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                // An IOException falls through to the error path, so each call ends with exactly
                // one broadcast, either saved or error.
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Returns null when the file is stale, missing or unreadable, or when playlistFile reports
     * cancelled or failed; the status records which.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // A new PlaylistFile is made for each load and published in the field so CANCEL can reach
        // it while open runs.
        playlistFile = new Playlist.PlaylistFile();
        long ageMillisecs;
        try {
            // now is taken before open, so time spent opening does not count towards the file's
            // age.
            long now = System.currentTimeMillis();
            playlistFile.open(this, filename);
            if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                ageMillisecs = now - playlistFile.timestamp;

                // Example: with the default one-day limit, a file written 25 hours ago gives
                // ageMillisecs 90,000,000, which is above 86,400,000, so it is STALE. A timestamp
                // in the future gives a negative age and is STALE too. A limit of 0 or less skips
                // this check.
                if ((maxAgeMillisecs > 0L) && ((ageMillisecs < 0L) || (ageMillisecs > maxAgeMillisecs))){
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                playlist = playlistFile.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService hears of the playlist before onHandleIntent checks for cancellation
                // and broadcasts.
                AudioService.onPlaylistLoaded(playlist);
            } else if (playlistFile.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            return playlist;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch(IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Put a String value into the preferences
     * @param key The name of the preference to modify.
     * @param value The new value for the preference.
     */
    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences("com.nortaza.saedqamedy.Audioplayer_1609587962_7fcda31473.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The enum name is stored so getStatus can restore it with valueOf.
                editor.putString(key, value.name());
                // commit writes synchronously, so the stored status is in place before the
                // broadcast that follows.
                editor.commit();
            }
        }
    }
}
