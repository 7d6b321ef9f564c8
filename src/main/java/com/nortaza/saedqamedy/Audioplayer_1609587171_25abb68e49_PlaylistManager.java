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

public class Audioplayer_1609587171_25abb68e49_PlaylistManager extends IntentService {
	/**
	 * Serves as the SharedPreferences file name for the saved status and as the prefix of the
	 * broadcast actions.
	 */
	private static final String PACKAGE_PREFIX = "com.nortaza.saedqamedy" + ".Audioplayer_1609587171_25abb68e49" + ".PlaylistManager";
	private static final String ACTION_LOAD = "com.nortaza.saedqamedy.Audioplayer_1609587171_25abb68e49.PlaylistManager.action.LOAD";
	public static final String ACTION_CANCEL = "com.nortaza.saedqamedy.Audioplayer_1609587171_25abb68e49.PlaylistManager.action.CANCEL";
	public static final String ACTION_SAVE = "com.nortaza.saedqamedy.Audioplayer_1609587171_25abb68e49.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.nortaza.saedqamedy.Audioplayer_1609587171_25abb68e49.PlaylistManager.action.EXPAND";
	public static final String EXTRA_FILENAME = "com.nortaza.saedqamedy.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE = "com.nortaza.saedqamedy.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = "com.nortaza.saedqamedy.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.nortaza.saedqamedy.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.nortaza.saedqamedy.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.nortaza.saedqamedy.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.nortaza.saedqamedy.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.nortaza.saedqamedy.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.nortaza.saedqamedy.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_FILENAME = EXTRA_FILENAME;
	static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + ".broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + ".broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = PACKAGE_PREFIX + ".broadcast.ERROR";
	/**
	 * Default maximum age (one day) for a load whose intent has no EXTRA_MAX_AGE.
	 */
	private static final long MAX_CACHE_MILLISECS = DateUtils.DAY_IN_MILLIS;
	/**
	 * Static, so it outlives a single service instance and is shared by the load, expand and save
	 * actions.
	 */
	private static Playlist lastPlaylist;

	public static String getPackagePrefix() {
		return PACKAGE_PREFIX + ".";
	}

	/**
	 * Checks the current playlist status to decide if a playlist is currently
	 * being expanded. Use {@link #getCurrentPlaylist()} to get the playlist.
	 * 
	 * @param context
	 *            the context
	 * @return true if the current playlist is being expanding, false otherwise
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks the current playlist status to decide if a playlist is busy
	 * loading or expanding.
	 * 
	 * @param context
	 *            the context
	 * @return true if busy loading or expanding.
	 */
	static boolean isBusyLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks the current playlist status to decide if a playlist is busy saving
	 * or expanding.
	 * 
	 * @param context
	 *            the context
	 * @return true if busy saving or expanding.
	 */
	static boolean isBusySaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the status persisted by setStatus. Returns UNKNOWN when nothing is stored. A stored
	 * name that is not a PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus returnedStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences savedStatus = context.getSharedPreferences(
				PACKAGE_PREFIX, Context.MODE_PRIVATE);
		if (savedStatus != null && savedStatus.contains("STATUS")) {
			returnedStatus = PlaylistStatus.valueOf(savedStatus.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return returnedStatus;
	}

	/**
	 * The current play list. See
	 * {@link #isBusyLoading(ContextWrapper context)} and
	 * {@link #isBusySaving(ContextWrapper context)} for how to determine if
	 * this is the final version.
	 * 
	 * @return null if not loaded or expanded.
	 */
	static Playlist getCurrentPlaylist() {
		return lastPlaylist;
	}

	/**
	 * Sets the current play list.
	 * 
	 * @param playlist
	 *            the new play list
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}

	/**
	 * Creates the intent needed to load the given filename, bypassing the
	 * normal check of the date the file was modified.
	 * 
	 * @param context
	 *            the context
	 * @param filename
	 *            to load
	 * @return a new initialized intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 makes loadPlaylist read the file whatever its modification time.
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1609587171_25abb68e49_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// by default, load without checking the date
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}

	/**
	 * For retrieving play lists in the background. Alerts operators of the
	 * status of their request using broadcast messages.
	 */
	public Audioplayer_1609587171_25abb68e49_PlaylistManager() {
		super("Audioplayer_1609587171_25abb68e49_PlaylistManager");
	}

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	private volatile Playlist.PlaylistFile fileLoader;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistBuilder playlistBuilder;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A file being saved is not cancelled here, so a write in progress is not cut short by
		// destruction.
		if (status != PlaylistStatus.SAVING && fileLoader != null
				&& (fileLoader.isReading() || fileLoader.isWriting())) {
			fileLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
		}
		if (playlistBuilder != null
				&& (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// a signal to interested activities that work is starting
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE, MAX_CACHE_MILLISECS);
				Playlist playlist = null;
				// A missing or empty filename skips loading and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// test if cancelled prior to completion
					if (cancelled || fileLoader != null && fileLoader.isCancelled()
							|| playlistBuilder != null
							&& playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						// a signal to interested activities that work
						// stopped
						broadcastError(filename, null);
					} else if (playlist != null) {
						// update any interested activities
						Intent loadedIntent = new Intent();
						loadedIntent
								.setAction(BROADCAST_PLAYLIST_LOADED);
						loadedIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
						// lastPlaylist changes only on a successful, uncancelled load.
						lastPlaylist = playlist;
						loadedIntent.putExtra(EXTRA_FILENAME,
								filename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID,
								playlist.id);
						broadcastManager.sendBroadcast(loadedIntent);
					} else {
						// playlist wasn't loaded, without an error broadcast
						Intent loadedIntent = new Intent();
						loadedIntent
								.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// include the current status
						loadedIntent.putExtra(EXTRA_STATUS,
								status.name());
						loadedIntent.putExtra(EXTRA_FILENAME,
								filename);
						broadcastManager.sendBroadcast(loadedIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					// a signal to interested activities that work
					// stopped
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// EXPANDING counts as busy for both isBusyLoading and isBusySaving.
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = lastPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist expandedPlaylist = null;
				final String playListId = playlist.id;
				// All four resource ids must be supplied. The default 0 makes getStringArray throw
				// Resources.NotFoundException.
				final int filesResId = intent
						.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				final String saveFilename = intent
						.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test. If the flag is set, savePlaylist then rejects
				// the null name and reports ERROR_SAVING.
				final boolean shouldSave = !"".equals(saveFilename)
						&& intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					// a signal to interested activities expanding stopped
					broadcastError(null, playlist.id);
					return;
				} else {
					final Resources resources = getResources();
					if (resources != null) {
						playlistBuilder = new Playlist.PlaylistBuilder(
								playlist.id,
								playlist.title);
						String[] files = resources
								.getStringArray(filesResId);
						String[] titles = resources
								.getStringArray(titlesResId);
						String[] descriptions = resources
								.getStringArray(descriptionsResId);
						String[] trackTypes = resources
								.getStringArray(trackTypesResId);
						// Id and title come through the constructor. The remaining metadata is
						// copied from the unexpanded playlist.
						playlistBuilder.description = playlist.description;
						playlistBuilder.album = playlist.album;
						playlistBuilder.artist = playlist.artist;
						playlistBuilder.genre = playlist.genre;
						expandedPlaylist = playlistBuilder
								.addTracks(files, titles,
										descriptions, trackTypes)
								.build();
					}
				}
				// Cancellation of the builder takes precedence over any result it produced.
				if (playlistBuilder != null && playlistBuilder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					// a signal to interested activities expanding stopped
					broadcastError(null, playListId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					// update any interested activities
					Intent expandedIntent = new Intent();
					expandedIntent
							.setAction(BROADCAST_PLAYLIST_EXPANDED);
					expandedIntent
							.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces lastPlaylist, so a later ACTION_SAVE
					// writes the expanded version.
					lastPlaylist = expandedPlaylist;
					expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
							expandedPlaylist.id);
					broadcastManager.sendBroadcast(expandedIntent);
					// Saving runs after the expanded broadcast, so the status moves from EXPANDED
					// to SAVING and then to SAVED or ERROR_SAVING.
					if (shouldSave) {
						savePlaylist(expandedPlaylist, saveFilename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// a signal to interested activities expanding stopped
					broadcastError(null, playListId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// saving starting
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever lastPlaylist holds. If it is null, the result is ERROR_SAVING.
				final Playlist playlist = lastPlaylist;
				final String filename = intent.getStringExtra(
						EXTRA_SAVE_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// The cancel itself was already applied in onStartCommand. This branch only
				// consumes the queued intent.
				return;
			}
		}
	}

	/**
	 * Used to tell the service to cancel any loading or expanding in progress.
	 * 
	 * @param intent
	 *            to value ACTION_CANCEL
	 * @return the start mode from the superclass
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here because onStartCommand runs at once on the main thread. A queued
		// intent would only reach onHandleIntent after the current work finished.
		if (intent != null
				&& ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			// try to interrupt loading and building
			if (fileLoader != null) {
				fileLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
			}
			if (playlistBuilder != null) {
				playlistBuilder.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still passed on, so it is queued and later ignored in
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Keeps the field and the stored preference in step. The field feeds EXTRA_STATUS, and the
	 * preference is what readStatus sees.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusPreference("STATUS", status);
	}

	/**
	 * Broadcasts an error together with the current status.
	 * 
	 * @param errorFilename
	 *            name of file that was loading or saving
	 * @param playlistId
	 *            name of the play list that was expanding
	 */
	private void broadcastError(String errorFilename, String playlistId) {
		Intent messageIntent = new Intent();
		messageIntent.setAction(BROADCAST_ERROR);
		messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// include the current status
		messageIntent.putExtra(EXTRA_STATUS, status.name());
		if (errorFilename != null) {
			messageIntent
					.putExtra(EXTRA_FILENAME, errorFilename);
		}
		if (playlistId != null) {
			messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		// alert all activities
		broadcastManager.sendBroadcast(messageIntent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent savedIntent = new Intent();
		savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(savedIntent);
	}

	private void saveStatusPreference(String key, PlaylistStatus status) {
		SharedPreferences savedStatus = getSharedPreferences(
				PACKAGE_PREFIX, Context.MODE_PRIVATE);
		if (savedStatus != null) {
			SharedPreferences.Editor editor = savedStatus.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatus sees the new value once setStatus
				// returns. Its boolean result is ignored.
				editor.commit();
			}
		}
	}

	/**
	 * Returns null unless the file was opened, not busy or cancelled, and fresh enough to read.
	 * Every null path except busy or cancelled sets a status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		fileLoader = new Playlist.PlaylistFile();
		try {
			// Age is measured from a time taken before the open.
			long current = System.currentTimeMillis();
			// can throw an i/o exception
			fileLoader.open(this, filename);
			boolean diskBusy = fileLoader.isCancelled()
					|| fileLoader.isRunning();
			if (!diskBusy) {
				// Example: maxAge 86,400,000 and a file modified 7,200,000 ms ago gives age
				// 7,200,000, so the file is read. A modification time in the future gives a
				// negative age and counts as STALE.
				long age = current - fileLoader.timestamp;

				if (maxAgeMillisecs <= 0
						|| age >= 0
						&& age <= maxAgeMillisecs) {
					playlist = fileLoader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, goes straight to the error path.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			fileLoader = new Playlist.PlaylistFile(playlist);
			try {
				// can throw an i/o exception
				fileLoader.write(this, filename);
				// a signal to interested activities that work
				// stopped
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				// Falls through to the ERROR_SAVING path below.
				e.printStackTrace();
			}
		}
		// the code only gets this far if there was an error
		setStatus(PlaylistStatus.ERROR_SAVING);
		// a signal to interested activities that work stopped
		broadcastError(filename, null);
	}
}
