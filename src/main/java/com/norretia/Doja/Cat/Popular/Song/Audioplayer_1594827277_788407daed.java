/*
 * Drives one playlist screen: it builds or loads the playlist, lists it in a RecyclerView and
 * controls playback by sending action intents to AudioService while also binding to it to read
 * state directly. Expandable playlists are loaded, expanded and saved by
 * Audioplayer_1594827277_788407daed_PlaylistManager, which returns results through its static
 * current playlist and local broadcasts; other playlists are built from resource arrays at once.
 * Service broadcasts keep the seek bar, times, title and buttons in step, but only while the
 * screen's playlist matches the service's. Binding and the three receivers are set up in onStart
 * and removed in onStop, and shuffle and repeat modes persist in shared preferences.
 */
package com.norretia.Doja.Cat.Popular.Song;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

public class Audioplayer_1594827277_788407daed extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.RowClickListener, PlaylistAdapter.RowContextMenuListener  {

	/**
	 * The file the playlist manager loads from and saves to; LOAD, EXPAND and SAVE intents all
	 * pass this same name.
	 */
	private static final String PLAYLIST_FILENAME = "Audioplayer_1594827277_788407daed_playlist.json";
	/**
	 * Ids of the managed dialogs: onCreateDialog builds them once and onPrepareDialog refills them
	 * on every show.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume the
	 * parked sound request.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * -1 means not chosen yet; onCreate replaces it with TrackLabels' default, and the share text
	 * names this label when nothing better is known.
	 */
	int labelId = -1;
	/**
	 * Tints for the controls: applyToolbarColors recomputes both from the toolbar theme,
	 * activeColor for buttons and texts and for indicators that are on, inactiveColor for
	 * indicators that are off.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;

	/**
	 * Switches for the row context menu and the share action; each is checked when the menu is
	 * built and again when an item is chosen.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	protected LinearLayoutManager layoutManager;
	private AudioService audioService;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * bindRequested keeps onStart and playTrackAt from binding twice before onServiceConnected
	 * sets serviceBound; onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Phase of the paused-time blink: a tick shows the label when true and hides it when false,
	 * then flips.
	 */
	private boolean blinkVisible = false;

	protected RecyclerView recyclerView;

    private final Handler handler = new Handler();

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView trackTitleView;
	private int displayRotation = -1;

	private int toolbarColor;
	private static AndromoActivity.ParentNavigator parentNavigator = new AndromoActivity.ParentNavigator();
	/**
	 * Track index from the AutoPlayTrack extra, or -1; it is played once both playlist and service
	 * are ready, then reset to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * The sound request waiting on a permission (1 ringtone, 2 notification, 3 alarm) and its row;
	 * -1 in both means nothing waits.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemPosition = -1;
	private View trackInfoView;

	/**
	 * Contents of the track info dialog, held in fields so onSaveInstanceState can carry them
	 * across recreation and onPrepareDialog can refill the view.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched and the task fetching it; both are cleared when results
	 * arrive, on cancel and in onDestroy.
	 */
	AudioItem pendingAudioItem;
	TrackInfoTask pendingInfoTask;
	/**
	 * Uri of the stream whose info last failed to load; a live item with this uri gets its dialog
	 * without a new fetch.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the info dialog is up; it is saved, and a recreated screen with it set loads the
	 * playlist with a max age of 0.
	 */
	boolean showingTrackInfo;

	private String statusText;
	private MenuItem refreshMenuItem;
	/**
	 * Set when the refresh spinner was asked for before the options menu existed;
	 * onCreateOptionsMenu starts it then.
	 */
	private boolean startProgressWhenActionReady;
	/**
	 * Whether the options menu keeps its refresh item; onCreate sets it only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;

	/**
	 * Asks the next adapter refresh or service connection to start track 0 when no AutoPlayTrack
	 * is set.
	 */
	private boolean pendingAutoPlay;
	private Playlist currentPlaylist;
	private boolean retainingConfig;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;

	// Toggles the current time label while playback is paused
	private BlinkController blinkController = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Builds the context menu for the selected track.
	 */
	@Override
	public void onCreateRowContextMenu(ContextMenu menu, int position) {

		// Positions outside the playlist get no items; each item's id is the row position so
		// onContextItemSelected knows which track was picked.
		if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
			AudioItem audioItem = currentPlaylist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				// Group ids name the action: 1 ringtone, 2 notification sound, 3 alarm sound, 4
				// share, 6 track info; onContextItemSelected switches on them.
				menu.add(
						6,
						position,
						0,
						R.string.audio_context_menu_track_info
				);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry appears only on devices with a phone radio.
			if (ringtoneEnabled && hasPhoneService()) {

				menu.add(
						1,
						position,
						0,
						R.string.audio_context_menu_ringtone
				);
			}

			if (notificationEnabled) {

				menu.add(
						2,
						position,
						0,
						R.string.audio_context_menu_notification_sound
				);
			}

			if (alarmEnabled) {
				menu.add(
						3,
						position,
						0,
						R.string.audio_context_menu_alarm_sound
				);
			}

			if (shareEnabled) {
				menu.add(
						4,
						position,
						0,
						R.string.audio_context_menu_share
				);
			}
		}
	}

	/**
	 * Handles selection of a context menu item for a track.
	 *
	 * @return result of processing the selected menu item
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// The item id carries the row position set when the menu was built; -1 goes to the base
		// class.
		int position = menuItem.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(menuItem);
		}
		Intent intent;
		switch (menuItem.getGroupId()) {
			case 1:
				if (ringtoneEnabled) {

					// On Android M and later the app first needs permission to change system
					// settings; without it the user is sent to that screen and the request resumes
					// in onActivityResult.
					if (canWriteSettings()) {
						applySoundWithPermission(1, position);
					}
					else {
						requestWriteSettingsThenSound(1, position);
					}
				}
				break;
			case 2:
				if (notificationEnabled) {

					if (canWriteSettings()) {
						applySoundWithPermission(2, position);
					}
					else {
						requestWriteSettingsThenSound(2, position);
					}
				}
				break;
			case 3:
				if (alarmEnabled) {

					if (canWriteSettings()) {
						applySoundWithPermission(3, position);
					}
					else {
						requestWriteSettingsThenSound(3, position);
					}
				}
				break;
			case 4:
				if (shareEnabled) {

					intent = null;
					if (currentPlaylist != null) {
						AudioItem audioItem = currentPlaylist.getItem(position);
						if (audioItem != null) {
							// The share text is the title with album, artist and year, plus the
							// uri for remote tracks, inside the listening_to string.
							String nowPlayingText = buildNowPlayingText(audioItem);
							if ("".equals(nowPlayingText)) {
								nowPlayingText = getString(
										R.string.listening_to,
										TrackLabels.label(this, labelId)
								);
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case 6:
				if (currentPlaylist != null) {
					AudioItem audioItem = currentPlaylist.getItem(position);
					if (audioItem != null) {
						// The item is parked in pendingAudioItem; preparing the progress dialog
						// reads it and starts the matching info task.
						pendingAudioItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			default:
				return super.onContextItemSelected(menuItem);
		}

		return true;
	}


	@Override
	public void onRowClick(int row) {

		// Negative rows such as RecyclerView.NO_POSITION (-1) are ignored.
		if (row < 0) {
			return;
		}

		playTrackAt(row);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		findViewById(R.id.contentAdLayout);
		AdManager.load();

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {


		// The base onCreate sets the content view and toolbar, so every view lookup and
		// setToolbarTitle below depends on it running first.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audioplayer_1594827277_788407daed_activity_title);

		// NO_ID leaves the inflated root with the id from its own layout, which
		// onToolbarSwatchReady later finds as the controls background.
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			musicControls.setInflatedId(View.NO_ID);
			View controls = musicControls.inflate();
			if (controls == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

		// Buttons are looked up after inflation so they come from the inflated controls; a
		// non-null field is kept.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// The layout must contain the recycler: it is used without a null check here and in later
		// methods.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (labelId == -1) {
			labelId = TrackLabels.defaultLabelId(this);
		}

		// A pending info fetch counts as showing info, so a screen recreated mid-fetch asks for
		// the playlist with a max age of 0 instead of one day.
		boolean savedShowingTrackInfo = false;
		if (savedInstanceState != null) {
			savedShowingTrackInfo = savedInstanceState.getBoolean(
					"ShowingTrackInfo"
			);
			showingTrackInfo = savedShowingTrackInfo;
			// The key must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString(
					"LastBad7Html"
			);
			pendingAudioItem = (AudioItem) savedInstanceState.getParcelable(
					"GettingTrackInfo"
			);
			savedShowingTrackInfo |= pendingAudioItem != null;

			trackInfoTitle = savedInstanceState.getString(
					"TrackInfoTitle"
			);
			trackInfoAlbum = savedInstanceState.getString(
					"TrackInfoAlbum"
			);
			trackInfoArtist = savedInstanceState.getString(
					"TrackInfoArtist"
			);
			trackInfoYear = savedInstanceState.getString(
					"TrackInfoYear"
			);
			trackInfoShoutcast = savedInstanceState.getString(
					"TrackInfoShoutcast"
			);
			trackInfoDescription = savedInstanceState.getString(
					"TrackInfoDescription"
			);
			trackInfoScrollY = savedInstanceState.getInt(
					"TrackInfoScrollY",
					0
			);

			statusText = savedInstanceState.getString("StatusText");
			// setTrackTitle also writes statusText back, and finds the title view lazily if it is
			// not cached yet.
			if (statusText != null) {
			setTrackTitle(statusText);
			}

			startProgressWhenActionReady = savedInstanceState.getBoolean(
					"StartProgressWhenActionReady"
			);
			needRefreshAction = savedInstanceState.getBoolean(
					"NeedRefreshAction"
			);
			playlistExpandable = savedInstanceState.getBoolean(
					"PlaylistIsExpandable"
			);
		}


		Intent intent = getIntent();
		if (intent != null) {
			// -1 when the extra is absent, meaning no automatic playback.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra(
					"fromNotification",
					false
			);
		}
		pendingAutoPlay = false;


		// When the manager is idle, an expandable playlist is requested from file (answered by
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED) and any other playlist is built right away from
		// the resource arrays; when it is already busy the screen waits for its broadcast.
		if (Audioplayer_1594827277_788407daed_PlaylistManager.isLoading(this) == false) {
			playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audioplayer_1594827277_788407daed_track_types,
					R.array.Audioplayer_1594827277_788407daed_track_files
			);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86,400,000 ms is one day; 0 is used while the info dialog is up or pending.
				long maxAgeMillis =
						(showingTrackInfo ||
						savedShowingTrackInfo) ? 0L : 86400000L;
				loadPlaylistWithMaxAge(maxAgeMillis);
			} else {
				Playlist.PlaylistBuilder playlistBuilder =
						new Playlist.PlaylistBuilder(this);
				// The same storage key as in expandPlaylist, so both builders describe the same
				// playlist.
				playlistBuilder.storageKey =
						"Audioplayer_1594827277_788407daed/playlist_2";
				playlistBuilder = playlistBuilder.withResources(
						this,
						R.array.Audioplayer_1594827277_788407daed_track_files,
						R.array.Audioplayer_1594827277_788407daed_track_titles,
						R.array.Audioplayer_1594827277_788407daed_track_descriptions,
						R.array.Audioplayer_1594827277_788407daed_track_types
				);
				playlistBuilder.sourceType = Playlist.PlaylistSourceType.AUTOMATIC;
				// Modes come from preferences first, so a new playlist starts with the user's last
				// choice.
				playlistBuilder.shuffleMode = getCurrentShuffleMode();
				playlistBuilder.repeatMode = getCurrentRepeatMode();
				playlistBuilder.playlistId = getClass().getName();
				currentPlaylist = playlistBuilder.build();

				refreshRecyclerAdapter();
			}
		} else {
			// After recreation the restored values stand; only a fresh start computes
			// expandability again.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Audioplayer_1594827277_788407daed_track_types,
						R.array.Audioplayer_1594827277_788407daed_track_files
				);
				needRefreshAction = playlistExpandable;
			}
			if (Audioplayer_1594827277_788407daed_PlaylistManager.isExpanding(this)) {
				// An expansion already running gets its spinner, shown now or once the menu
				// exists.
				showRefreshSpinner();
			}
		}

		// Hardware volume keys change music volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		findViewById(R.id.contentAdLayout);
		AdManager.load();

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 asks for theme colours; onPostCreate later calls onToolbarSwatchReady with the
		// primary colour and -1 again.
		applyToolbarColors(-1);
	}

	/**
	 * Called when the activity is about to be destroyed.
	 */
	@Override
	public void onDestroy() {


		// A running info task is cancelled so it does not report to a destroyed screen.
		if (pendingInfoTask != null) {
			pendingInfoTask.cancel(true);
			pendingInfoTask = null;
		}
		pendingAudioItem = null;

		// Only the reference is dropped here; unbinding already happened in onStop.
		audioService = null;

		super.onDestroy();

	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audioplayer_1594827277_788407daed_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Up goes to the first class name in the activity_000_classes array, as
	 * AndromoActivity.onOptionsItemSelected reads it.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(
				R.array.activity_000_classes
		);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the settings screen the result code is not used; only whether writing settings
		// is now allowed decides between resuming and forgetting the parked request.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingItemPosition != -1) {
					applySoundWithPermission(pendingRequestCode, pendingItemPosition);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingItemPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean canWriteSettings() {
		// Before Android M the write-settings permission is granted with the app, so only M and
		// later need the runtime check.
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
				Settings.System.canWrite(this));
	}

	private void requestWriteSettingsThenSound(final int requestCode, final int position) {
		// Parks the request so onActivityResult can finish it after the settings screen.
		pendingRequestCode = requestCode;
		pendingItemPosition = position;
		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(
				message,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package: uri opens the settings page for this app rather
								// than the generic list.
								intent.setData(Uri.parse("package:com.norretia.Doja.Cat.Popular.Song"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Any answer but OK drops the parked request; cancelling the
								// dialog below does the same.
								pendingRequestCode = -1;
								pendingItemPosition = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemPosition = -1;
					}
				}
		);
	}

	private void showPermissionDialog(
			String message,
			DialogInterface.OnClickListener buttonHandler,
			DialogInterface.OnCancelListener cancelListener) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, buttonHandler);
		// Both buttons share one handler, which tells them apart by the which argument.
		builder.setNegativeButton(android.R.string.cancel, buttonHandler);
		builder.setOnCancelListener(cancelListener);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	@Override
	public void onRequestPermissionsResult(
			int requestCode,
			String permissions[],
			int[] grantResults) {

		// The request codes are the sound kinds 1, 2 and 3 as applySoundWithPermission passed
		// them; the row comes from the parked position.
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// Whatever the outcome, the parked request ends here.
		pendingRequestCode = -1;
		pendingItemPosition = -1;
	}

	/**
	 * Setting a sound needs the external storage write permission: with it the sound is set at
	 * once; otherwise the system is asked, after an explanation dialog when Android recommends
	 * one, and onRequestPermissionsResult finishes with the parked row.
	 */
	private void applySoundWithPermission(final int requestCode, final int position) {
		pendingRequestCode = requestCode;
		pendingItemPosition = position;
		if (ContextCompat.checkSelfPermission(
				this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
				PackageManager.PERMISSION_GRANTED) {
			switch (requestCode) {
				case 1:
					setAsSound(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(pendingItemPosition, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingItemPosition = -1;
		}
		else {
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(
						message,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// The parked code becomes the request code, so the result
										// maps back to the same sound kind.
										ActivityCompat.requestPermissions(
												Audioplayer_1594827277_788407daed.this,
												new String[]{
														Manifest.permission.WRITE_EXTERNAL_STORAGE
												},
												pendingRequestCode
										);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingItemPosition = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingItemPosition = -1;
							}
						}
				);
				return;
			}
			ActivityCompat.requestPermissions(
					this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode
			);
		}
	}

	private boolean hasPhoneService() {
		// PHONE_TYPE_NONE means no phone; a missing TelephonyManager counts as having one.
		TelephonyManager phoneManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (phoneManager != null) {
			if (phoneManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				return false;
			}
		}
		return true;
	}

	private void setAsSound(int position, int type) {

		Intent intent;
		// Without mounted external storage a toast names the sound type and nothing is started.
		if (!isExternalStorageMounted()) {
			String message = getString(
					R.string.unable_to_set_no_external_storage,
					getSoundTypeName(type)
			);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}

		boolean isRingtone = type == RingtoneManager.TYPE_RINGTONE;
		AudioItem audioItem = null;

		if (currentPlaylist != null) {
			// An invalid row leaves audioItem null, which ends in the could-not-get-item toast
			// below.
			if (currentPlaylist.isValidIndex(position)) {
				audioItem = currentPlaylist.getItem(position);
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		if (audioItem != null) {

			// Live streams cannot become a sound; a toast names the sound type instead.
			if (audioItem.source.isLiveStream()) {
				String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				return;
			}

			if (hasPhoneService() == false && isRingtone) {
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				return;
			}

			// SetRingtoneService does the work from the item, the playlist's asset folder and the
			// RingtoneManager type, and answers with the broadcasts SetRingtoneReceiver listens
			// for.
			intent = new Intent(this, SetRingtoneService.class);
			intent.putExtra("com.norretia.Doja.Cat.Popular.Song.SetRingtoneService.AUDIO_ITEM", audioItem);
			intent.putExtra("com.norretia.Doja.Cat.Popular.Song.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
			intent.putExtra("com.norretia.Doja.Cat.Popular.Song.SetRingtoneService.RINGTONE_TYPE", type);
			startService(intent);
		} else {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
	}

	////* Updates Play/Pause Button Icon* ////

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only while playing and the service plays this screen's playlist; in every
        // other case play shows.
        boolean showPause = playing && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
			else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
			else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }


	/**
	 * SHUFFLE keeps the icon and takes activeColor, SEQUENTIAL resets the icon and takes
	 * inactiveColor.
	 */
	private void updateShuffleIcon(Playlist.PlaylistShuffleMode shuffleMode) {
		ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			int tint = inactiveColor;
			switch (shuffleMode) {
				case SEQUENTIAL:
					imageButton.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					break;
				case SHUFFLE:
					tint = activeColor;
					break;
				default:
					imageButton.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			imageButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the screen's playlist and to the service's, reshuffling only when
	 * turning shuffle on, then updates the icon and stores the mode under PLAYLIST_MODE.
	 */
	private void setShuffleMode(
			Playlist.PlaylistShuffleMode shuffleMode,
			String toastMessage) {

		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.PlaylistShuffleMode.SHUFFLE) {
				currentPlaylist.shuffle();
			}
		}

		Playlist runningPlaylist = null;
		if (audioService != null) {
			runningPlaylist = audioService.getPlaylist();
		}
		if (runningPlaylist != null) {
			runningPlaylist.shuffleMode = shuffleMode;
			// The service's playlist is shuffled again only when there is no screen playlist or
			// the two differ in content.
			if (shuffleMode == Playlist.PlaylistShuffleMode.SHUFFLE &&
					(currentPlaylist == null ||
							runningPlaylist.sameContent(currentPlaylist) == false)) {
				runningPlaylist.shuffle();
			}
		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so the stored mode is what getSavedShuffleMode
				// reads next.
				prefsEditor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void updateRepeatIcon(Playlist.PlaylistRepeatMode repeatMode) {
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int tint = inactiveColor;
			switch (repeatMode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_one_black_24dp));
					tint = activeColor;
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this,
							R.attr.colorPrimary));
					tint = activeColor;
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			imageView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The service gets the mode through its playlist first; when screen and service share one
	 * playlist object the second write sets the same field.
	 */
	private void setRepeatMode(Playlist.PlaylistRepeatMode repeatMode, String toastMessage) {

		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (currentPlaylist != null) {
			currentPlaylist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", repeatMode.name());
				prefsEditor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		Intent intent;
		switch (view.getId()) {
			// Play hands the screen's playlist to the service and starts at its current track;
			// with a current index of -1 the service falls back to track 0, and a paused same
			// track is resumed, not restarted.
			case R.id.play: {
				if (audioService != null) {
					audioService.setPlaylist(currentPlaylist);
					audioService.startPosition = 0;
					intent = new Intent(
							audioService.getPlayAction(),
							null,
							this,
							audioService.getClass()
					);
					int startTrack = 0;
					if (currentPlaylist != null) {
						startTrack = currentPlaylist.currentIndex();
					}
					intent.putExtra(
							"com.norretia.Doja.Cat.Popular.Song.extra.TRACK_INDEX",
							startTrack
					);
					intent.putExtra(
							"com.norretia.Doja.Cat.Popular.Song.extra.PLAYER_TYPE",
							0
					);

					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
				break;
			}
			case R.id.pause: {
				if (audioService != null) {
					intent = new Intent(
							audioService.getPauseAction(),
							null,
							this,
							audioService.getClass()
					);
					startService(intent);
				}
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					intent = new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass()
					);
					startService(intent);
				}
				break;
			}
			case R.id.prev: {
				// While the service plays this playlist, prev and next are sent to it; otherwise
				// only the screen's selection moves and the list redraws.
				if (isCurrentPlaylistPlaying()) {
					intent = new Intent(
							audioService.getPrevAction(),
							null,
							this,
							audioService.getClass()
					);
					startService(intent);
				} else if (currentPlaylist != null) {
					currentPlaylist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			}
			case R.id.next: {
				if (isCurrentPlaylistPlaying()) {
					intent = new Intent(
							audioService.getNextAction(),
							null,
							this,
							audioService.getClass()
					);
					startService(intent);
				} else if (currentPlaylist != null) {
					currentPlaylist.advance(Playlist.PlaylistAdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			}
			case R.id.indicator_shuffle: {
				// The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast for
				// the new mode.
				Playlist.PlaylistShuffleMode shuffleMode = getCurrentShuffleMode();
				if (shuffleMode == Playlist.PlaylistShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.PlaylistShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.PlaylistShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
				break;
			}
			case R.id.indicator_repeat: {
				Playlist.PlaylistRepeatMode repeatMode = getCurrentRepeatMode();
				// Each tap cycles repeat from OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.PlaylistRepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.PlaylistRepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.PlaylistRepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
				break;
			}
		}
	}

	private void startBlink() {
		if (blinkController != null) {
			blinkController.start();
		}
	}

	/**
	 * Stops the blink and leaves the label visible, whatever phase the blink stopped in.
	 */
	private void resetTimeLabelBlink() {
		if (blinkController != null && currentTimeView != null) {
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private String getSoundTypeName(int type) {
		String name;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				// Only the three RingtoneManager types are valid here.
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return name;
	}

	/**
	 * Example: title "Song", album "A", artist "B" gives "Song (A, B)", and a remote track adds a
	 * space and its uri; an empty title gives just the uri, all inside the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String nowPlayingText = "";
		if (audioItem != null) {
			nowPlayingText = audioItem.title;
			if (nowPlayingText != null && nowPlayingText.length() > 0) {

				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasAlbum || hasArtist || hasYear) {
					nowPlayingText += " (";
					if (hasAlbum) {
						nowPlayingText += album;
						if (hasArtist) {
							nowPlayingText += ", " + artist;
						}
						if (hasYear) {
							nowPlayingText += ", " + year;
						}
					} else if (hasArtist) {
						nowPlayingText += artist;
						if (hasYear) {
							nowPlayingText += ", " + year;
						}
					} else if (hasYear) {
						nowPlayingText += year;
					}
					nowPlayingText += ")";
				}

				if (audioItem.isRemote()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += audioItem.uri;
				}

			} else {
				nowPlayingText = audioItem.uri;
				if (nowPlayingText == null || nowPlayingText.length() <= 0) {
					nowPlayingText = "";
				}
			}
		}

		return getString(R.string.listening_to, nowPlayingText);
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast is reused, so quick taps replace its text instead of queueing new toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor,
			int forcedToolbarSwatchColor) {

		// -1 means no background colour is given; the controls keep their background and only the
		// tints are recomputed.
		if( backgroundColor != -1)
			{
		toolbarColor = backgroundColor;
		LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
			controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(forcedToolbarSwatchColor);
	}

	/**
	 * activeColor is the forced colour, or the foreground of the toolbar theme; inactiveColor is
	 * derived from it with ThemeUtils.inactiveTint when such a theme exists, else equals it.
	 */
	private void applyToolbarColors(int forcedToolbarSwatchColor) {

		if (forcedToolbarSwatchColor == -1) {
			int themeAttrId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (themeAttrId != 0) {
				activeColor = ThemeUtils.foregroundColor(ThemeUtils.themeContext(this, themeAttrId));
			}
		} else {
			activeColor = forcedToolbarSwatchColor;
		}
		inactiveColor = activeColor;

		int themeAttrId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (themeAttrId != 0) {
			inactiveColor = ThemeUtils.inactiveTint(ThemeUtils.themeContext(this, themeAttrId), activeColor);
		}

		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
		textView.setTextColor(activeColor);
		}

		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
		imageView.setColorFilter(
				activeColor,
				PorterDuff.Mode.SRC_IN
		);
		}

		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
		imageView.setColorFilter(
				activeColor,
				PorterDuff.Mode.SRC_IN
		);
		}

		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
		imageView.setColorFilter(
				inactiveColor,
				PorterDuff.Mode.SRC_IN
		);
		}

		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
		imageView.setColorFilter(
				inactiveColor,
				PorterDuff.Mode.SRC_IN
		);
		}

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
		textView.setTextColor(activeColor);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	////* Play the track at* ////
	private void playTrackAt(int index) {
		// The playlist index is set before the service sees it, and the item comes from the
		// adapter; with no item or no service nothing plays.
		if (currentPlaylist != null) {
			currentPlaylist.setCurrentIndex(index);
		}
		AudioItem audioItem = null;
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			audioItem = adapter.itemAt(index);
		}

		if (audioItem == null || audioService == null) {
			return;
		}

		audioService.setPlaylist(currentPlaylist);
		audioService.startPosition = 0;
		// playOnLoad false keeps a later handover from starting playback on its own.
		audioService.setPlayOnLoad(false);
		Intent intent = new Intent(
				audioService.getPlayAction(),
				null,
				this,
				audioService.getClass()
		);
		intent.putExtra("com.norretia.Doja.Cat.Popular.Song.extra.TRACK_INDEX", index);
		startService(intent);
		// Clearing the cached title view makes the next setTrackTitle look it up again.
		trackTitleView = null;

		// When not bound yet the same play intent also binds, and onServiceConnected refreshes the
		// UI; otherwise the UI refreshes now.
		if (serviceBound == false) {
			bindRequested = true;
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		} else {
			refreshPlaybackUi();
		}
	}

	//////*showTrack Info* ///////
	void showTrackInfo(final AudioItem item, final AudioResult result) {
		// Called when an info task finishes; the dialog work is posted to the handler, which was
		// made on the main thread with the activity.
		pendingInfoTask = null;
		pendingAudioItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					fillTrackInfo(item, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isDifferentFromLastHtml(item.uri);
				}
			});
		}
	}

	private void fillTrackInfo(AudioItem item, AudioResult result) {
		// With no stream result (null or the shared empty one) only title and description are
		// filled; with one, the stream title follows a blank line and the status lines fill the
		// Shoutcast section.
		if (result == null || result == AudioResult.empty()) {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		} else {
			String separator = System.getProperty("line.separator");
			trackInfoTitle = item.title;
			if (result.streamTitle().length() > 0) {
				trackInfoTitle += separator + separator + result.streamTitle();
			}

			String status = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
			trackInfoShoutcast = status + separator;
			trackInfoShoutcast += getString(
					R.string.metadata_current_listeners,
					result.currentListeners,
					result.uniqueListeners
			) + separator;
			trackInfoShoutcast += getString(R.string.metadata_peak_listeners, result.peakListeners) + separator;
			trackInfoShoutcast += getString(R.string.metadata_max_listeners, result.maxListeners) + separator;
			trackInfoShoutcast += getString(R.string.metadata_bitrate, result.bitrate);
		}
		// Artist, album and year are cleared here, so their sections stay hidden when the dialog
		// is prepared.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	@Override
	protected boolean isParentReachable() {
		// Up is offered when one of the parent class names loads.
		return parentNavigator.isReachable(this, "material"
		);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onPause() {
		super.onPause();

		// The list position and current track are saved each time the screen leaves the front.
		saveListPosition();

		retainingConfig = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists re-sync on restart: EXPANDED runs expansion again and SAVED
		// reloads from file with a one-day max age.
		if (!playlistExpandable) {
			return;
		}
		AdManager.resume();

		PlaylistStatus playlistStatus = Audioplayer_1594827277_788407daed_PlaylistManager.readStatus(this);
		if (playlistStatus == PlaylistStatus.EXPANDED) {
			expandPlaylist();
		} else if (playlistStatus == PlaylistStatus.SAVED) {
			loadPlaylistWithMaxAge(86400000L);
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// The system asks for retained state when it recreates the screen for a configuration
		// change; AndromoActivity routes that request here.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only a pending fetch is stored; onCreate reads it back and counts it as showing info.
		if (pendingAudioItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingAudioItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the dialog view only while it shows.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// BIND_AUTO_CREATE creates the service if needed; binding does not deliver the START
		// action to onStartCommand.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.norretia.Doja.Cat.Popular.Song.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.norretia.Doja.Cat.Popular.Song.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered once per start; the null checks pair with the unregistering
		// in onStop.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.norretia.Doja.Cat.Popular.Song.broadcast.STATE_CHANGED");
			filter.addAction("com.norretia.Doja.Cat.Popular.Song.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.norretia.Doja.Cat.Popular.Song.broadcast.POSITION_CHANGED");
			filter.addAction("com.norretia.Doja.Cat.Popular.Song.broadcast.TRACK_CHANGED");
			filter.addAction("com.norretia.Doja.Cat.Popular.Song.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}


		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.norretia.Doja.Cat.Popular.Song.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.norretia.Doja.Cat.Popular.Song.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter =
					new IntentFilter("com.norretia.Doja.Cat.Popular.Song.Audioplayer_1594827277_788407daed.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.norretia.Doja.Cat.Popular.Song.Audioplayer_1594827277_788407daed.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.norretia.Doja.Cat.Popular.Song.Audioplayer_1594827277_788407daed.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.norretia.Doja.Cat.Popular.Song.Audioplayer_1594827277_788407daed.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.norretia.Doja.Cat.Popular.Song.Audioplayer_1594827277_788407daed.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Draws the idle state until the service connects and refreshes it.
		refreshPlaybackUi();
	}

	@Override
	public void onStop() {

		super.onStop();

		// The expandable playlist is saved on leaving unless a save is already running.
		if (playlistExpandable) {
			if (!Audioplayer_1594827277_788407daed_PlaylistManager.isSaving(this)) {
				savePlaylistToFile();
			}
		}

		// While hidden the screen holds no binding and receives no broadcasts; onStart binds and
		// registers again.
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
        }


		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cached views are dropped so they are looked up again after a restart.
		trackTitleView = null;
		seekBar = null;
		hideRefreshSpinner();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;
		switch (id) {
			case DIALOG_TRACK_INFO: {
				LayoutInflater inflater = LayoutInflater.from(this);
				// The view is kept in trackInfoView for onPrepareDialog and for saving the scroll
				// offset.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				result = builder.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(
								android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int id) {
										// OK and cancel both end showingTrackInfo, so a later save
										// does not bring the dialog back.
										showingTrackInfo = false;
									}
								}
						)
						.setOnCancelListener(
								new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										showingTrackInfo = false;
									}
								}
						)
						.create();
				break;
			}
			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				result = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// Cancelling stops the running fetch and removes the dialog, so
								// the next showDialog builds it fresh.
								if (pendingInfoTask != null) {
									pendingInfoTask.cancel(true);
									pendingInfoTask = null;
									pendingAudioItem = null;
									removeDialog(DIALOG_GETTING_TRACK_INFO);
								}
							}
						}
				);
				break;
			}
			default: {
				result = super.onCreateDialog(id);
				break;
			}
		}
		return result;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		ScrollView scrollView = null;
		TextView textView = null;
		View headingLayout = null;
		View lineLayout = null;

		switch (id) {
			case DIALOG_TRACK_INFO: {
				// Each section (artist, album, year, Shoutcast, description) shows its heading,
				// line and text only when its text is not empty.
				if (showingTrackInfo && trackInfoView != null) {
					textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						String dialogTitle = trackInfoTitle;
						if (dialogTitle == null || dialogTitle.length() <= 0) {
							dialogTitle = getString(R.string.track_has_no_title);
						}
						textView.setText(dialogTitle);
					}

					headingLayout = trackInfoView.findViewById(R.id.artist_heading);
					lineLayout = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (headingLayout != null) {
							headingLayout.setVisibility(View.VISIBLE);
						}
						if (lineLayout != null) {
							lineLayout.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingLayout != null) {
							headingLayout.setVisibility(View.GONE);
						}
						if (lineLayout != null) {
							lineLayout.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headingLayout = trackInfoView.findViewById(R.id.album_heading);
					lineLayout = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (headingLayout != null) {
							headingLayout.setVisibility(View.VISIBLE);
						}
						if (lineLayout != null) {
							lineLayout.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingLayout != null) {
							headingLayout.setVisibility(View.GONE);
						}
						if (lineLayout != null) {
							lineLayout.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headingLayout = trackInfoView.findViewById(R.id.year_heading);
					lineLayout = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (headingLayout != null) {
							headingLayout.setVisibility(View.VISIBLE);
						}
						if (lineLayout != null) {
							lineLayout.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingLayout != null) {
							headingLayout.setVisibility(View.GONE);
						}
						if (lineLayout != null) {
							lineLayout.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headingLayout = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineLayout = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (headingLayout != null) {
							headingLayout.setVisibility(View.VISIBLE);
						}
						if (lineLayout != null) {
							lineLayout.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}

					} else {
						if (headingLayout != null) {
							headingLayout.setVisibility(View.GONE);
						}
						if (lineLayout != null) {
							lineLayout.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headingLayout = trackInfoView.findViewById(R.id.description_heading);
					lineLayout = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (headingLayout != null) {
							headingLayout.setVisibility(View.VISIBLE);
						}
						if (lineLayout != null) {
							lineLayout.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							// The saved offset is applied by posting, after the new text has been
							// laid out.
							scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								final ScrollView sv = scrollView;
								scrollView.post(
										new Runnable() {
											@Override
											public void run() {
												sv.scrollTo(0, trackInfoScrollY);
											}
										}
								);
							}
						}
					} else {
						if (headingLayout != null) {
							headingLayout.setVisibility(View.GONE);
						}
						if (lineLayout != null) {
							lineLayout.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			case DIALOG_GETTING_TRACK_INFO: {
				// Preparing the progress dialog starts the fetch: no item means info is
				// unavailable; a live stream loads its status unless it failed last time; an asset
				// or a file gets its tags read by AssetTrackTask or FileTrackTask.
				final AudioItem item = pendingAudioItem;
				if (item == null) {
					if (handler != null) {
						handler.post(new Audioplayer_1594827277_788407daed_ShowTrackInfoUnavailable(this));
					}
				} else {
					if (item.source.isLiveStream()) {
						if (isDifferentFromLastHtml(item.uri)) {
							pendingAudioItem = item;
							UrlTrackTask task = new UrlTrackTask(new Audioplayer_1594827277_788407daed_StreamInfoListener(this, item));
							pendingInfoTask = task;
							task.execute(item.uri);
						} else {
							showTrackInfo(item, AudioResult.empty());
						}
					} else {
						pendingAudioItem = item;
						DialogListener trackInfoListener = new Audioplayer_1594827277_788407daed_TrackInfoListener(this, item);
						if (item.isAsset()) {
							AssetTrackTask task = new AssetTrackTask(trackInfoListener);
							pendingInfoTask = task;
							try {
								String filename = item.uri;
								// Asset names are relative to the playlist folder, joined the same
								// way AudioService joins them for playback.
								String folderPath = currentPlaylist != null ? currentPlaylist.folder : null;
								if (folderPath != null &&
										!"".equals(folderPath)) {
									filename = folderPath + "/" + filename;
								}
								task.execute(
										getAssets().openFd(filename)
								);
							} catch (IOException e) {
								e.printStackTrace();
								pendingInfoTask = null;
								pendingAudioItem = null;
								if (handler != null) {
									handler.post(new Audioplayer_1594827277_788407daed_ShowUntaggedTrackInfo(this, item));
								}
							}
						} else {
							FileTrackTask task = new FileTrackTask(trackInfoListener);
							pendingInfoTask = task;
							task.execute(item.uri);
						}
					}
				}
				break;
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item stays only when needed; refreshMenuItem lets showRefreshSpinner expand
		// its action view later, and a spinner asked for earlier starts now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenActionReady) {
				showRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The base overload returns true, so the menu is shown.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the current shuffle and repeat modes.
		MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenuItem != null) {
			SubMenu subMenu = shuffleModeMenuItem.getSubMenu();
			if (subMenu != null) {
				int menuItemId = R.id.shuffle_mode_off;
				if (getCurrentShuffleMode() != Playlist.PlaylistShuffleMode.SEQUENTIAL) {
					menuItemId = R.id.shuffle_mode_on;
				}
				MenuItem menuItem = subMenu.findItem(menuItemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenuItem != null) {
			SubMenu subMenu = repeatModeMenuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.PlaylistRepeatMode repeatMode = getCurrentRepeatMode();
				int menuItemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						menuItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuItemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem menuItem = subMenu.findItem(menuItemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		Intent intent;
		Playlist.PlaylistShuffleMode shuffleMode;
		Playlist.PlaylistRepeatMode repeatMode;

		// The shuffle entries report unhandled after applying, so AndromoActivity also sees them;
		// unknown items, Up among them, go there too.
		boolean itemHandled = true;
		switch (item.getItemId()) {
			case R.id.shuffle_mode_on: {
				shuffleMode = Playlist.PlaylistShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				itemHandled = false;
				break;
			}
			case R.id.shuffle_mode_off: {
				shuffleMode = Playlist.PlaylistShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				itemHandled = false;
				break;
			}
			case R.id.repeat_mode_off: {
				if (currentPlaylist != null) {
					repeatMode = Playlist.PlaylistRepeatMode.OFF;
					setRepeatMode(repeatMode, null);
				} else {
					itemHandled = false;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (currentPlaylist != null) {
					repeatMode = Playlist.PlaylistRepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
				} else {
					itemHandled = false;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (currentPlaylist != null) {
					repeatMode = Playlist.PlaylistRepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
				} else {
					itemHandled = false;
				}
				break;
			}
			// This entry only ever shows the no-current-track toast.
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				itemHandled = true;
				break;
			}
			case R.id.share: {
				String sharedText = "";
				// Prefers the service's current track; the no_track placeholder title is never
				// shared.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.currentTitle();
					if (title != null && title.length() > 0 &&
							title.equals(
									getString(
											R.string.no_track
									)
							) == false
					) {
						sharedText = getString(R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.currentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (sharedText.length() > 0) {
							sharedText += " ";
						}
						sharedText += audioItem.uri;
					}
				} else if (currentPlaylist != null &&
						currentPlaylist.currentIndex() != -1) {
					sharedText = buildNowPlayingText(currentPlaylist.currentItem());
				}
				// Falls back to naming the label when nothing else could be built.
				if ("".equals(sharedText)) {
					sharedText = getString(R.string.listening_to, TrackLabels.label(this, labelId));
				}

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, sharedText);
				startActivity(intent);

				break;
			}
			case R.id.refresh: {
				saveListPosition();
				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			default: {
				itemHandled = false;
				break;
			}
		}

		return itemHandled || super.onOptionsItemSelected(item);
	}


	private void saveListPosition() {
		int index = 0;
		if (layoutManager != null) {
			// The first fully visible row, or 0 when none is; saved with the playback state and
			// current track.
			index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
		} else {
			return;
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putInt("listIndex", index);

				if (currentPlaylist != null) {
					prefsEditor.putString("playerState", currentPlaylist.playbackState.name());

					int playlistIndex = currentPlaylist.currentIndex();
					prefsEditor.putInt("currentTrack", playlistIndex);
				}

				prefsEditor.commit();
			}
		}
	}

	private void restoreListPosition() {

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * The manager receives a playlist carrying the modes and id through setCurrentPlaylist, plus
	 * the resource ids, file name and a save-after request; the result comes back as
	 * PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.norretia.Doja.Cat.Popular.Song.Audioplayer_1594827277_788407daed.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audioplayer_1594827277_788407daed_PlaylistManager.class
		);

		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.storageKey =
				"Audioplayer_1594827277_788407daed/playlist_2";
		playlistBuilder.sourceType = Playlist.PlaylistSourceType.AUTOMATIC;
		playlistBuilder.shuffleMode = getCurrentShuffleMode();
		playlistBuilder.repeatMode = getCurrentRepeatMode();
		playlistBuilder.playlistId = getClass().getName();
		Playlist playlist = playlistBuilder.build();
		Audioplayer_1594827277_788407daed_PlaylistManager.setCurrentPlaylist(playlist);

		intent.putExtra(
				"com.norretia.Doja.Cat.Popular.Song.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audioplayer_1594827277_788407daed_track_files
		);
		intent.putExtra(
				"com.norretia.Doja.Cat.Popular.Song.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audioplayer_1594827277_788407daed_track_titles
		);
		intent.putExtra(
				"com.norretia.Doja.Cat.Popular.Song.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audioplayer_1594827277_788407daed_track_descriptions
		);
		intent.putExtra(
				"com.norretia.Doja.Cat.Popular.Song.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audioplayer_1594827277_788407daed_track_types
		);
		intent.putExtra(
				"com.norretia.Doja.Cat.Popular.Song.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME
		);
		intent.putExtra(
				"com.norretia.Doja.Cat.Popular.Song.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true
		);

		startService(intent);
		showRefreshSpinner();
	}

	// Remembers to show the spinner later if the menu item does not exist yet
	private void showRefreshSpinner() {
		if (refreshMenuItem != null) {
			refreshMenuItem.expandActionView();
			startProgressWhenActionReady = false;
		} else {
			startProgressWhenActionReady = true;
		}
	}

	private void hideRefreshSpinner() {
		if (refreshMenuItem != null) {
			refreshMenuItem.collapseActionView();
		}
		startProgressWhenActionReady = false;
	}


	private void refreshRecyclerAdapter() {
		if (recyclerView == null) {
			return;
		}
		// The adapter is created once; later refreshes only give it the new playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist,
					R.layout.audio_list_row_audioplayer_1594827277_788407daed));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(currentPlaylist);
			}
		}

		restoreListPosition();

		// AutoPlayTrack plays when the service is stopped, or paused on a different playlist; e.g.
		// with the extra 2 and the service paused on this playlist nothing plays, and the extra is
		// used up either way.
		if (currentPlaylist != null && audioService != null) {
			boolean matches = false;
			if (autoPlayTrack >= 0) {
				matches = currentPlaylist.matches(audioService.getPlaylist());
				if (audioService.isStopped() ||
						((audioService.isPaused()) && !matches)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!pendingAutoPlay) {
					return;
				}
				matches = currentPlaylist.matches(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
					playTrackAt(0);
				}
			}
			pendingAutoPlay = false;
		}
	}

	/**
	 * The manager reads the playlist to save from its static current playlist, so that is set
	 * before the service starts.
	 */
	private void savePlaylistToFile() {
		Intent intent = new Intent(
				"com.norretia.Doja.Cat.Popular.Song.Audioplayer_1594827277_788407daed.PlaylistManager.action.SAVE",
				null,
				this,
				Audioplayer_1594827277_788407daed_PlaylistManager.class
		);
		intent.putExtra(
				"com.norretia.Doja.Cat.Popular.Song.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME
		);
		Audioplayer_1594827277_788407daed_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		startService(intent);
	}

	private SharedPreferences getAudioPreferences() {

		return getSharedPreferences(
				"com.norretia.Doja.Cat.Popular.Song.AudioActivity",
				MODE_PRIVATE
		);
	}

	private Playlist.PlaylistShuffleMode getSavedShuffleMode() {
		Playlist.PlaylistShuffleMode shuffleMode = null;
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			shuffleMode = Playlist.PlaylistShuffleMode.valueOf(
					prefs.getString(
							"PLAYLIST_MODE",
							Playlist.PlaylistShuffleMode.SEQUENTIAL.name()
					)
			);
		}

		return shuffleMode;
	}

	private Playlist.PlaylistRepeatMode getSavedRepeatMode() {

		Playlist.PlaylistRepeatMode repeatMode = null;

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			repeatMode = Playlist.PlaylistRepeatMode.valueOf(
					prefs.getString(
							"REPEAT_MODE",
							Playlist.PlaylistRepeatMode.OFF.name()
					)
			);
		}

		return repeatMode;
	}

	/**
	 * The saved preference comes first, then the screen's playlist, then the service, then
	 * SEQUENTIAL.
	 */
	private Playlist.PlaylistShuffleMode getCurrentShuffleMode() {

		Playlist.PlaylistShuffleMode shuffleMode = getSavedShuffleMode();

		if (shuffleMode == null) {
			if (currentPlaylist != null) {
				shuffleMode = currentPlaylist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.PlaylistShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	private Playlist.PlaylistRepeatMode getCurrentRepeatMode() {
		Playlist.PlaylistRepeatMode repeatMode = getSavedRepeatMode();
		if (repeatMode == null) {
			if (currentPlaylist != null) {
				repeatMode = currentPlaylist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.PlaylistRepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private void resetSeekBar() {

		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}

	/**
	 * The test for whether service state belongs to this screen: a service, a playlist, and
	 * Playlist.matches between them.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return audioService != null &&
				currentPlaylist != null &&
				currentPlaylist.matches(audioService.getPlaylist());
	}

	private void refreshModeIcons() {
		updateShuffleIcon(getCurrentShuffleMode());
		updateRepeatIcon(getCurrentRepeatMode());
	}

	// Carries the service's current track and state over to a freshly loaded playlist
	private void syncServicePlaylist(Playlist playlist) {
		if (audioService == null || playlist == null) {
			return;
		}

		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			Playlist.prepare();
			// When the service holds another playlist object that matches the loaded one, the
			// playing track's index is carried over: the service's index if it still points at the
			// playing item, else the item's place in the new list by item, then by uri.
			if (!servicePlaylist.sameAs(currentPlaylist)) {
				if (!servicePlaylist.matches(playlist)) {
					return;
				}
				int index = servicePlaylist.currentIndex();
				if (index == -1 ||
						AudioItem.isSame(
								servicePlaylist.getItem(index),
								audioService.currentItem()) == false) {
					AudioItem audioItem = audioService.currentItem();
					if (audioItem != null) {
						index = playlist.indexOf(audioItem);
						if (index == -1) {
							index = playlist.indexOfUri(audioItem.uri);
						}
					} else {
						index = -1;
					}
				}
				if (playlist.isValidIndex(index)) {
					playlist.setCurrentIndex(index);
				}
			}
			// The loaded playlist takes the service's state, so the list can show whether it is
			// playing.
			playlist.playbackState = audioService.getPlaybackState();
		}

		// The loaded playlist replaces the service's, except when the service held a non-matching
		// one, which returned above.
		audioService.setPlaylist(playlist);
		audioService.startPosition = 0;
	}

	private void refreshPlaybackUi() {
		// Without a seek bar in the layout nothing is refreshed.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}

		// No service, or a service playing another playlist, gives the idle view with no_track as
		// the title.
		if ((audioService == null) ||
				(isCurrentPlaylistPlaying() == false)) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			resetTimeLabelBlink();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else {
			seekBar.setEnabled(true);
			if (audioService.hasTrack()) {
				// The bar's range is the duration in ms, which is -1 while the track is not
				// prepared.
				seekBar.setMax(audioService.duration());
				if (trackTitleView == null ||
						statusText == null ||
						statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.currentTitle());
				}

				int position = audioService.position();
				String timeString = "0:00";
				if (position != -1) {
					seekBar.setProgress(position);
					timeString = TimeFormatter.format(position);
				} else {
					seekBar.setProgress(0);
				}

				setCurrentTime(timeString);

				int duration = audioService.duration();
				timeString = "0:00";
				if (duration != -1) {
					timeString = TimeFormatter.format(duration);
				}
				setTotalTime(timeString);

				// The once-a-second updater is scheduled only while playing.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}

			seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener() {
						@Override
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
							// Only user drags seek; the service seeks only when it plays this
							// playlist, but the time label follows the thumb either way.
							if (fromTouch == true) {
								if (audioService != null) {
									if (isCurrentPlaylistPlaying()) {
										audioService.seekTo(progress);
									}

									setCurrentTime(TimeFormatter.format(progress));
								}
							}
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
						}
					}
			);

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

    // Updates the seek bar and current time once a second while playing
	private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.position();
                    String timeString = "0:00";
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeString = TimeFormatter.format(position);
                    }
					else {
                        seekBar.setProgress(position);
                    }

                    setCurrentTime(timeString);

                    // Reschedules only while playing, so pausing ends the loop; refreshPlaybackUi
                    // schedules it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

	/**
	 * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the screen
	 * expand the playlist.
	 */
	private void loadPlaylistWithMaxAge(long maxAgeMillis) {

		Intent intent = new Intent(
				"com.norretia.Doja.Cat.Popular.Song.Audioplayer_1594827277_788407daed.PlaylistManager.action.LOAD",
				null,
				this,
				Audioplayer_1594827277_788407daed_PlaylistManager.class
		);
		intent.putExtra(
				"com.norretia.Doja.Cat.Popular.Song.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME
		);
		intent.putExtra(
				"com.norretia.Doja.Cat.Popular.Song.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis
		);

		startService(intent);
	}

	/////* connection for startService*////
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The service object comes from the ServiceBinder that AudioService returned in
			// onBind.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			refreshPlaybackUi();

			// A paused service playing this playlist starts the time label blinking at once.
			if (audioService != null && isCurrentPlaylistPlaying() &&
					audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlink();
			}

			if (currentPlaylist != null && audioService != null) {
				Playlist playlist = audioService.getPlaylist();
				if (playlist != null && playlist.size() != 0) {
					// A service already playing a matching playlist keeps it and the screen adopts
					// that object, so both share one index and state; a service with no playlist
					// is given the screen's.
					if (currentPlaylist.matches(playlist)) {
						currentPlaylist = playlist;
						audioService.startPosition = 0;
						audioService.setPlayOnLoad(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(playlist);
						}
					}
				} else {
					audioService.setPlaylist(currentPlaylist);
					audioService.startPosition = 0;
					audioService.setPlayOnLoad(false);
				}

				// AutoPlayTrack runs here when the service was not yet connected during the
				// adapter refresh.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					playTrackAt(0);
					pendingAutoPlay = false;
				}
			}

			refreshModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// The connection was lost; audioService itself is not cleared.
			serviceBound = false;
		}
	};

	/**
	 * False for null and for the uri that failed last time.
	 */
	private boolean isDifferentFromLastHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Broadcast receiver for handling broadcasts from {@link SetRingtoneService}.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.norretia.Doja.Cat.Popular.Song.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.norretia.Doja.Cat.Popular.Song.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Broadcast receiver for handling broadcasts from {@link AudioService}.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts about another screen's playlist are ignored.
			if (!isCurrentPlaylistPlaying()) {
				return;
			}

			if ("com.norretia.Doja.Cat.Popular.Song.broadcast.STATE_CHANGED".equals(action)) {
				String stateString =
						intent.getStringExtra("com.norretia.Doja.Cat.Popular.Song.extra.STATE");
				intent.getIntExtra(
						"com.norretia.Doja.Cat.Popular.Song.extra.PLAYER_TYPE",
						0
				);
				// The state extra is a PlaybackState name, as AudioService sends it.
				AudioService.PlaybackState state =
						AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
					case Stopped: {
						resetSeekBar();
						updatePlayPauseButtons( false);
						resetTimeLabelBlink();

						// On stop the title is blanked unless it already shows no_track.
						if (statusText != null && statusText.equals(
								getString(R.string.no_track)) == false) {
							setTrackTitle("");
						}

						break;
					}
					case Paused: {
						updatePlayPauseButtons(false);
						startBlink();
						break;
					}
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.currentTitle());
						}
						updatePlayPauseButtons(true);
						resetTimeLabelBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					}
					case Playing: {
						refreshPlaybackUi();
						updatePlayPauseButtons( true);
						resetTimeLabelBlink();
						break;
					}
					default:
						break;
				}

				// The list redraws after every state change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.norretia.Doja.Cat.Popular.Song.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.norretia.Doja.Cat.Popular.Song.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.norretia.Doja.Cat.Popular.Song.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.norretia.Doja.Cat.Popular.Song.extra.NOW_PLAYING_TEXT");
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				} else {
					// While the service is stopped a new title blanks the label instead, unless it
					// shows no_track.
					if (audioService != null &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
							statusText != null &&
							statusText.equals(getString(R.string.no_track)) == false) {
						title = "";
					}
				}
				setTrackTitle(title);
			} else if ("com.norretia.Doja.Cat.Popular.Song.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.norretia.Doja.Cat.Popular.Song.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.norretia.Doja.Cat.Popular.Song.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Broadcast receiver for handling broadcasts from {@link Audioplayer_1594827277_788407daed_PlaylistManager}.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.norretia.Doja.Cat.Popular.Song.Audioplayer_1594827277_788407daed.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean isRunningPlaylist = false;
				// Worked out before the playlist is replaced: true when the service has no
				// playlist or plays one matching the old screen playlist.
				if (audioService != null) {
					isRunningPlaylist =
							audioService.getPlaylist() == null ||
									audioService.getPlaylist().matches(currentPlaylist);
				}
				Playlist.PlaylistRepeatMode repeatMode = getCurrentRepeatMode();
				Playlist.PlaylistShuffleMode shuffleMode = getCurrentShuffleMode();

				// The manager's static current playlist carries the loaded result; the modes from
				// preferences override those read from file.
				Playlist loadedPlaylist = Audioplayer_1594827277_788407daed_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					currentPlaylist = loadedPlaylist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;

					syncServicePlaylist(currentPlaylist);

					refreshRecyclerAdapter();
					refreshModeIcons();
					savePlaylistToFile();
					if (isRunningPlaylist) {
						audioService.setPlaylist(currentPlaylist);
						audioService.startPosition = 0;
					}

					refreshPlaybackUi();

					if (audioService != null) {
						if (isCurrentPlaylistPlaying() &&
								audioService.getPlaybackState() ==
										AudioService.PlaybackState.Paused) {
							startBlink();
						}
					}
				}
			} else if ("com.norretia.Doja.Cat.Popular.Song.Audioplayer_1594827277_788407daed.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				// When nothing was loaded, the playlist is expanded instead.
				expandPlaylist();
			} else if ("com.norretia.Doja.Cat.Popular.Song.Audioplayer_1594827277_788407daed.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isRunningPlaylist = false;
				if (audioService != null) {
					isRunningPlaylist =
							audioService.getPlaylist() == null ||
									audioService.getPlaylist().matches(currentPlaylist);
				}

				Playlist.PlaylistRepeatMode repeatMode = getCurrentRepeatMode();

				Playlist.PlaylistShuffleMode shuffleMode = getCurrentShuffleMode();

				Playlist expandedPlaylist = Audioplayer_1594827277_788407daed_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					currentPlaylist = expandedPlaylist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;

					syncServicePlaylist(currentPlaylist);

					refreshRecyclerAdapter();
					refreshModeIcons();
					if (isRunningPlaylist) {
						audioService.setPlaylist(currentPlaylist);
						audioService.startPosition = 0;
					}
				}

				hideRefreshSpinner();
			} else if ("com.norretia.Doja.Cat.Popular.Song.Audioplayer_1594827277_788407daed.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.norretia.Doja.Cat.Popular.Song.Audioplayer_1594827277_788407daed.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.norretia.Doja.Cat.Popular.Song.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// Only ERROR_EXPANDING changes the screen: it hides the refresh spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}

}
