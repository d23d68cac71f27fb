package com.norretia.Doja.Cat.Popular.Song;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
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
import android.os.AsyncTask;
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

import java.io.File;
import java.io.IOException;

/**
 * The main activity for the audio group.
 */
public class Audioplayer_1593772797_9708fd6f82 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.RowClickListener,
    PlaylistAdapter.RowContextMenuListener
{
    /**
     * Whether or not to configure the service to start playing immediately.
     */
    private static boolean autoStart = true;
    /**
     * An object to help determine whether or not the parent of this activity
     * is reachable.
     */
    private static AndromoActivity.ParentNavigator sParentChecker = new AndromoActivity.ParentNavigator();
    /**
     * Set by onToolbarSwatchReady when the swatch color is not -1, and then used as the background
     * of the music controls container.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitleText, kept even when the title view is missing. It is saved
     * as "StatusText" and compared with the "no track" string to decide whether the service title
     * may overwrite it.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy. Until the connection
     * arrives it is null, which is why nearly every method checks it before use.
     */
    private AudioService audioService;
    /**
     * Receiver for service broadcasts; created and registered in onStart only while null, and
     * unregistered and nulled in onStop, so it is registered at most once per start.
     */
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Cache service taken from the cache binder; while null, cache actions fall back to sending
     * intents to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    /**
     * Registered in onStart while null and cleared in onStop, like the other two receivers.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop so a running sync does not outlive the visible screen.
     */
    private CacheSyncTask cacheTask;
    /**
     * View inflated by onCreateDialog for dialog 2; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info description; reset to 0 for new info, saved as
     * "TrackInfoScrollY" and reapplied by a posted scrollTo when the dialog is prepared.
     */
    int infoScrollY;
    /**
     * The track info texts are filled by fillTrackInfo, shown by onPrepareDialog and saved and
     * restored across recreation; a null or empty value hides that section of the dialog.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(3), saved as a parcelable
     * under "GettingTrackInfo", and cleared once the info dialog is shown or the fetch is
     * cancelled.
     */
    AudioItem pendingItem;
    /**
     * Async task fetching track info; cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * Volatile because it may be read and written off the main thread. hasChangedHtml compares a
     * stream URI with it, and it is saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that must be expanded by the playlist
     * manager; it decides whether the playlist is loaded, saved on stop and reloaded on restart.
     */
    private boolean playlistExpandable;
    /**
     * Request to play track 0 once both the playlist and the service are available; cleared after
     * one attempt in onServiceConnected or refreshAdapter.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configRetained;
    protected RecyclerView m_RecyclerView;
    protected LinearLayoutManager m_LayoutManager;
    /**
     * Refresh menu item, kept only while needRefresh is true; the spinner methods expand or
     * collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was requested before the options menu existed, so
     * onCreateOptionsMenu can start it later; saved across recreation.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Whether the options menu keeps the refresh item; true for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog is open; cleared by its OK button or by cancelling it.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown by this screen; replaced by the playlist manager broadcasts and by
     * onServiceConnected when the service already holds a matching one.
     */
    private Playlist playlist;
    private AudioCacheApi cacheEntry;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Track label id, resolved through TrackLabels in onCreate while still -1 and used for the
     * fallback share text.
     */
    int labelId = -1;
    /**
     * Sound request waiting for a permission answer. The code is 1 for ringtone, 2 for
     * notification and 3 for alarm, and the track is a playlist position; -1 in either means
     * nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrack = -1;
    /**
     * Refreshed from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the previous one.
     */
    private Toast toast = null;
    /**
     * Overwritten by applyThemeColors, which runs at the end of onCreate and again when the
     * toolbar swatch is ready.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for inactive shuffle and repeat indicators; derived from primaryColor by
     * applyThemeColors.
     */
    private int secondaryColor = -536870913;
    /**
     * Set only by the service connection callbacks and cleared in onStop after unbinding.
     */
    private boolean serviceBound = false;
    /**
     * Set when a bind is started so onStart and playTrack do not start a second bind while the
     * first is still connecting; cleared in onStop.
     */
    private boolean bindRequested = false;
    /**
     * The four sound and share flags decide which context menu entries appear and are checked
     * again when an entry is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean trackShareEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Phase of the time blink: when true the next blink step shows the time, when false it hides
     * it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the main thread; used by info
     * callbacks to touch dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is played
     * once the playlist and service are both ready and then reset.
     */
    private int autoPlayTrack = -1;

    /**
     * A service connection for communicating with the audio service.
     */
    private ServiceConnection serviceConnection =
        new ServiceConnection() {
            // Runs once the bind completes: stores the service, refreshes the controls, then
            // reconciles the activity playlist with the one the service already holds before
            // handling any pending auto-play.
            @Override
            public final void onServiceConnected(ComponentName name, IBinder iBinder) {
                // Bind to LocalService.
                ServiceBinder binder = (ServiceBinder) iBinder;
                // The later checks allow audioService to still be null here, so every use below is
                // guarded.
                audioService = (AudioService) binder.serviceRef.get();
                serviceBound = true;

                // Update UI.
                refreshPlaybackUi();

                // When paused, the time display blinks.
                if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    startTimeBlink();
                }

                // If the service already holds a non-empty playlist that matches this one, the
                // activity adopts the service's instance so its current index and state survive; a
                // non-matching non-empty service playlist is left alone; a null or empty one
                // receives the activity playlist.
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.matches(servicePlaylist)) {
                            // The service values are preserved.
                            playlist = servicePlaylist;
                            // Resetting the start position and turning off play-on-load keeps the
                            // service from starting playback just because it was given a playlist.
                            audioService.startPosition = 0;
                            audioService.setPlayOnLoad(false);

                            PlaylistAdapter playlistAdapter =
                                (PlaylistAdapter) m_RecyclerView.getAdapter();

                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        // The audio service hasn't been initialized so we pass it the
                        // playlist from this activity.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setPlayOnLoad(false);
                    }

                    // An explicit auto-play track takes precedence over the generic request; both
                    // flags are cleared so auto-play happens only once. For example, an
                    // "AutoPlayTrack" extra of 3 ends up in playTrack(3).
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }

                // Indicators are refreshed last, after the playlist may have been replaced by the
                // service's.
                updateModeIndicators();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared; the service reference stays until onDestroy.
                serviceBound = false;
            }
        };

    /**
     * The service connection used for communicating with the
     * audio cache.
     */
    private ServiceConnection cacheConnection =
        new ServiceConnection()
        {
            // Makes "audio_cache.dat" the cache service's current file and merges this screen's
            // own cache file into it.
            @Override
            public final void onServiceConnected(ComponentName name, IBinder iBinder)
            {
                // Bind to LocalService.
                ServiceBinder binder = (ServiceBinder) iBinder;
                audioCacheService = (AudioCacheService) binder.serviceRef.get();
                cacheBound = true;
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.mergeAndDeleteFile(
                    "Audioplayer_1593772797_9708fd6f82_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName name)
            {
                // Dropping cacheEntry with the flag keeps no stale cache data after the cache
                // service goes away.
                cacheBound = false;
                cacheEntry = null;
            }
        };

    /**
     * Toggles the visibility of the current time, so that it blinks.
     */
    private BlinkController timeBlinker = new BlinkController(new Runnable() {
            // Each run flips the time view between visible and invisible; the BlinkController
            // decides how often it runs.
            @Override
            public final void run() {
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
     * A runnable that updates the seek bar and current time every second
     * while playing.
     */
    private Runnable progressUpdater =
        new Runnable() {
            // Shows the service position on the seek bar and time label, then re-posts itself one
            // second later only while the service is playing, so the updates stop by themselves
            // after a pause or stop.
            @Override
            public final void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int filePosition = audioService.position();

                        // A position of -1 means the service has none; the label then shows "0:00"
                        // while the seek bar is given the -1 as it is.
                        if (filePosition != -1) {
                            seekBar.setProgress(filePosition);
                            setCurrentTimeText(TimeFormatter.format(filePosition));
                        } else {
                            seekBar.setProgress(filePosition);
                            setCurrentTimeText("0:00");
                        }

                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                    }
                }
            }
        };

    /**
     * Builds the "listening to" text for an audio item.
     *
     * @param audioItem The item to describe.
     * @return The title with artist, album and year, and the URI if it is shared.
     */
    private String buildNowPlayingText(AudioItem audioItem)
    {
        // Builds the share text. With title "Song", artist "A", no album and year "2001" the
        // middle part is "Song (A, 2001)"; a remote item also gets a space and its URI. An
        // untitled item uses its URI alone, and a null item gives an empty name. The result always
        // goes through the listening_to format string.
        String trackName = "";

        if (audioItem != null)
        {
            String text = audioItem.title;

            if (text != null && text.length() > 0)
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The brackets are added only when at least one of artist, album or year is
                // non-empty, joined by ", " in that order.
                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = text + " (";

                    if (hasArtist)
                    {
                        details += artist;

                        if (hasAlbum)
                        {
                            details += ", " + album;
                        }

                        if (hasYear)
                        {
                            details += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        details += album;

                        if (hasYear)
                        {
                            details += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        details += year;
                    }

                    text = details + ")";
                }

                if (audioItem.isRemote())
                {
                    trackName = (text.length() > 0 ? text + " " : text) + audioItem.uri;
                }
                else
                {
                    trackName = text;
                }
            }
            else
            {
                // Without a title the URI stands alone, so remote items are not given the URI
                // twice.
                text = audioItem.uri;

                if (text != null && text.length() > 0)
                {
                    trackName = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackName);
    }

    /**
     * Applies a sound request after the storage permission check. The request code doubles as the
     * sound type and the context menu group. While permission is missing it asks, with an
     * explanation dialog when the platform says one is due, and returns; the answer arrives in
     * onRequestPermissionsResult.
     */
    private void applySoundWithPermission(int requestCode, int pos)
    {
        // Stored first so the dialog listener and onRequestPermissionsResult can find the request
        // after this method returns.
        pendingRequestCode = requestCode;
        pendingTrack = pos;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(
                    R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog,
                            int whichButton)
                        {
                            switch (whichButton)
                            {
                            case Dialog.BUTTON_POSITIVE:
                                // The stored code is passed as the permission request code so
                                // onRequestPermissionsResult can map it back to a sound type.
                                ActivityCompat.requestPermissions(
                                    Audioplayer_1593772797_9708fd6f82.this,
                                    new String[]{Manifest.permission.
                                    WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                // Cancel, or any other button, drops the pending request so a
                                // later permission result does nothing.
                                pendingRequestCode = -1;
                                pendingTrack = -1;
                                break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            pendingRequestCode = -1;
                            pendingTrack = -1;
                        }
                    });
                return;
            }

            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this, new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                requestCode);
            return;
        }

        // Reached only with the permission granted: 1 sets a ringtone, 2 a notification sound, 3
        // an alarm; other codes do nothing.
        switch (requestCode)
        {
        case 1:
            setItemAsSound(pos, RingtoneManager.TYPE_RINGTONE);
            break;
        case 2:
            setItemAsSound(pos, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case 3:
            setItemAsSound(pos, RingtoneManager.TYPE_ALARM);
            break;
        default:
            break;
        }

        // The request is complete, so the pending fields return to -1.
        pendingRequestCode = -1;
        pendingTrack = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist if it is younger than
     * maxAgeMillis; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * and the latter leads to expandPlaylist.
     */
    private void loadSavedPlaylist(long maxAgeMillis)
    {
        // Need to load a locally saved playlist.
        Intent intent = new Intent("com.norretia.Doja.Cat.Popular.Song.Audioplayer_1593772797_9708fd6f82.PlaylistManager.action.LOAD",
            null, this, Audioplayer_1593772797_9708fd6f82_PlaylistManager.class);

        intent.putExtra("com.norretia.Doja.Cat.Popular.Song.PlaylistManager.extra.FILENAME",
            "Audioplayer_1593772797_9708fd6f82_playlist.json");
        intent.putExtra("com.norretia.Doja.Cat.Popular.Song.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillis);

        startService(intent);
    }

    /**
     * Called when a track info fetch completes. Clearing infoTask and pendingItem first marks the
     * fetch as done; the dialog work is posted to the main thread handler because dialogs must be
     * touched there.
     */
    void showTrackInfoDialog(final AudioItem audioItem,
        final AudioResult audioResult)
    {
        infoTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // The progress dialog is removed, not just dismissed, so the next
                    // showDialog(3) recreates it and onPrepareDialog starts a new fetch.
                    removeDialog(3);
                    fillTrackInfo(audioItem, audioResult);
                    infoScrollY = 0;
                    showingTrackInfo = true;

                    // Open the track info dialog.
                    showDialog(2);
                    hasChangedHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Fills the track info fields from an audio item and its stream metadata.
     */
    private void fillTrackInfo(AudioItem audioItem, AudioResult audioResult)
    {
        // With stream metadata, the title becomes the item title, two line separators and the
        // stream title, e.g. "Radio", blank line, "Song"; the metadata section lists online
        // status, current and unique listeners, peak, maximum and bitrate on separate lines.
        // Artist, album and year are cleared here, so those sections are hidden.
        String shoutcast;

        // The empty result is compared by identity, so only the shared empty instance counts as
        // "no metadata".
        if (audioResult != null && audioResult != AudioResult.empty())
        {
            String lineSeparator = System.getProperty("line.separator");

            infoTitle = audioResult.streamTitle().length() > 0 ?
                audioItem.title + lineSeparator +
                lineSeparator + audioResult.streamTitle() :
                audioItem.title;

            shoutcast =
                getString(audioResult.online != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline) +
                lineSeparator +
                getString(R.string.metadata_current_listeners,
                    audioResult.currentListeners, audioResult.uniqueListeners) +
                lineSeparator +
                getString(R.string.metadata_peak_listeners,
                    audioResult.peakListeners) +
                lineSeparator +
                getString(R.string.metadata_max_listeners,
                    audioResult.maxListeners) +
                lineSeparator +
                getString(R.string.metadata_bitrate,
                    audioResult.bitrate);
        }
        else
        {
            infoTitle = audioItem.title;
            shoutcast = "";
        }

        infoShoutcast = shoutcast;
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = audioItem.description;
    }

    /**
     * Sequential mode shows the shuffle icon in the inactive tint; shuffle mode keeps the current
     * drawable and tints it with the primary color; any other value is drawn like sequential and
     * returns early.
     */
    private void updateShuffleIndicator(Playlist.PlaylistShuffleMode shuffleMode)
    {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null)
        {
            int color;

            switch (shuffleMode)
            {
            case SEQUENTIAL:
                button.setImageDrawable(getResources()
                    .getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = secondaryColor;
                break;
            case SHUFFLE:
                color = primaryColor;
                break;
            default:
                button.setImageDrawable(getResources()
                    .getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the activity playlist, the service playlist, the indicator and the
     * stored preference, then shows the message if one is given.
     */
    private void setShuffleMode(Playlist.PlaylistShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.PlaylistShuffleMode.SHUFFLE)
            {
                // Turning shuffle on reorders the activity playlist immediately.
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;

        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        else
        {
            servicePlaylist = null;
        }

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;

            // The service copy is reshuffled only when sameContent reports that it differs from
            // the activity playlist, or when there is no activity playlist.
            if (shuffleMode == Playlist.PlaylistShuffleMode.SHUFFLE &&
                (playlist != null ? !servicePlaylist.sameContent(playlist) : true))
            {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                // Stored by enum name under "PLAYLIST_MODE"; savedShuffleMode reads it back with
                // valueOf, so the stored text must stay a constant name. commit() writes before
                // returning.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Off shows the repeat icon in the inactive tint, one track shows the repeat-one icon, and all
     * tracks shows the repeat icon; both active modes end tinted with the primary color.
     */
    private void updateRepeatIndicator(Playlist.PlaylistRepeatMode repeatMode)
    {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);

        if (view != null)
        {
            int color;

            switch (repeatMode)
            {
            case OFF:
                view.setImageDrawable(getResources()
                    .getDrawable(R.drawable.ic_repeat_black_24dp));
                color = secondaryColor;
                break;
            case ONE_TRACK:
                view.setImageDrawable(getResources()
                    .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = primaryColor;
                break;
            case ALL_TRACKS:
                view.setImageDrawable(getResources()
                    .getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = primaryColor;
                break;
            default:
                view.setImageDrawable(getResources()
                    .getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
            }

            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service, the activity playlist, the indicator and the
     * "REPEAT_MODE" preference, and shows the message when one is given.
     */
    private void setRepeatMode(Playlist.PlaylistRepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * The same click listener serves OK and Cancel and tells them apart by the button value;
     * dismissing with back or outside the dialog calls the cancel listener instead.
     */
    private void showConfirmDialog(String dialogMessage,
        DialogInterface.OnClickListener clickListener,
        DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(dialogMessage)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * The pause button is shown only when the caller says playback is on and the service holds
     * this playlist; otherwise the play button is shown. The two buttons are never visible
     * together.
     */
    private void updateControlButtons(boolean playing)
    {
        boolean showPause = playing && isPlayingThisPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }

            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Returns whether a cached file exists for the given file name.
     */
    private boolean isCachedFileAvailable(String filename)
    {
        return audioCacheService != null && filename != null && filename.length() > 0
            && new File(audioCacheService.getCachedPath(filename)).exists();
    }

    /**
     * True for any non-null URI that differs from the last one recorded in lastBadHtml; a null
     * lastBadHtml makes every non-null URI count.
     */
    private boolean hasChangedHtml(String uri)
    {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Stores the pending request and asks for confirmation; OK opens the system write-settings
     * screen for this package with request code 50, which onActivityResult handles; Cancel or
     * dismissal drops the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int pos)
    {
        pendingRequestCode = requestCode;
        pendingTrack = pos;
        showConfirmDialog(getString(
            R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog,
                int whichButton)
            {
                switch (whichButton)
                {
                case Dialog.BUTTON_POSITIVE:
                    Intent permissionIntent = new Intent(Settings.
                        ACTION_MANAGE_WRITE_SETTINGS);

                    permissionIntent.setData(Uri.parse("package:com.norretia.Doja.Cat.Popular.Song"));

                    startActivityForResult(permissionIntent, 50);
                    break;
                case Dialog.BUTTON_NEGATIVE:
                default:
                    pendingRequestCode = -1;
                    pendingTrack = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrack = -1;
            }
        });
    }

    /**
     * Passes a newly loaded playlist to the audio service, keeping the
     * service's current track selected.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                // Static preparation called before the comparisons below.
                Playlist.prepare();

                // When the service's playlist is the activity's current one, the index search is
                // skipped and only the playback state is copied.
                if (!servicePlaylist.sameAs(playlist))
                {
                    if (!servicePlaylist.matches(newPlaylist))
                    {
                        return;
                    }

                    // Track down the playing item in the new playlist.
                    int serviceIndex = servicePlaylist.currentIndex();

                    if (serviceIndex == -1 || !AudioItem.isSame(
                        servicePlaylist.getItem(serviceIndex), audioService.currentItem()))
                    {
                        AudioItem currentItem = audioService.currentItem();

                        if (currentItem != null)
                        {
                            serviceIndex = newPlaylist.indexOf(currentItem);

                            if (serviceIndex == -1)
                            {
                                serviceIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            serviceIndex = -1;
                        }
                    }

                    // An index of -1 or one outside the new playlist leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(serviceIndex))
                    {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }

                // Copying the state keeps the new playlist showing the service as playing or
                // paused.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Reached when the service had no playlist or the new one matched, so the service
            // always ends up holding the new playlist in those cases.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Empty or null messages are ignored; the Toast is created once with empty text and reused.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Sets the control colors. A color of -1 means "use the toolbar theme's foreground"; without a
     * toolbar theme attribute primaryColor keeps its previous value. The inactive color is then
     * derived from the primary one and applied with the active one to the controls.
     */
    private void applyThemeColors(int color)
    {
        if (color == -1)
        {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0)
            {
                color = ThemeUtils.foregroundColor(ThemeUtils.themeContext(this, toolbarTheme));
                primaryColor = color;
            }
        }
        else
        {
            primaryColor = color;
        }

        // Set the secondary color before testing for contrast.
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0)
        {
            secondaryColor = ThemeUtils.inactiveTint(
                ThemeUtils.themeContext(this, toolbarTheme), primaryColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);

        if (playView != null)
        {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);

        if (pauseView != null)
        {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
        {
            trackTitleView.setTextColor(primaryColor);
        }

        TextView currentView = (TextView) findViewById(R.id.time_current);

        if (currentView != null)
        {
            currentView.setTextColor(primaryColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);

        if (prevView != null)
        {
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) findViewById(R.id.next);

        if (nextView != null)
        {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffleView != null)
        {
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatView != null)
        {
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalView = (TextView) findViewById(R.id.time_total);

        if (totalView != null)
        {
            totalView.setTextColor(primaryColor);
        }
    }

    /**
     * Checks, in order, external storage, the playlist, the index, live streams and, for ringtones
     * only, phone capability, with a toast for each failure; when all pass, SetRingtoneService
     * does the work and reports back through SetRingtoneReceiver.
     */
    private void setItemAsSound(int index, int type)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem audioItem;

                if (playlist.isValidIndex(index))
                {
                    audioItem = playlist.getItem(index);
                }
                else
                {
                    audioItem = null;
                }

                if (audioItem != null)
                {
                    // A live stream cannot be set as a sound.
                    if (audioItem.source.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.
                            unable_to_set_live_stream, getSoundTypeName(type)),
                            Toast.LENGTH_LONG).show();

                        return;
                    }

                    // If the Android device can't handle ringtones,
                    // then bail out.
                    if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.
                            unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();

                        return;
                    }

                    // The service receives the item, the playlist folder and the RingtoneManager
                    // type.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.norretia.Doja.Cat.Popular.Song.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.norretia.Doja.Cat.Popular.Song.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                    intent.putExtra("com.norretia.Doja.Cat.Popular.Song.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, getString(R.string.
            unable_to_set_no_external_storage,
            getSoundTypeName(type)),
            Toast.LENGTH_LONG).show();
    }

    /**
     * Finds the view lazily and silently skips the update when the layout has no total time view.
     */
    private void setTotalTimeText(String totalTime)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Starts a new audio service track.
     *
     * @param index The playlist index of track to play.
     */
    private void playTrack(int index)
    {
        // Store the current playlist index.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) m_RecyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.itemAt(index) : null;

        if (audioItem != null && audioService != null) {
            // The service receives this playlist first so the TRACK_INDEX extra refers to these
            // tracks.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setPlayOnLoad(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.norretia.Doja.Cat.Popular.Song.extra.TRACK_INDEX", index);
            startService(intent);

            // Make sure the titleView TextView is re-cached on the next
            // update.
            titleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            refreshPlaybackUi();
        }
    }

    /**
     * Finds the view lazily, so after onStop clears cached views the next call finds it again.
     */
    private void setCurrentTimeText(String currentTime)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(currentTime);
        }
    }

    // Returns a String that can be used in analytics for event names.
    private static String getEventPrefix()
    {
        // Gives "audio_event": the lowercased "Audio" followed by "_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name; any type other than alarm, ringtone or
     * notification throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
        int stringId;

        if (type != RingtoneManager.TYPE_ALARM)
        {
            switch (type)
            {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        else
        {
            stringId = R.string.alarm_sound;
        }

        return getString(stringId);
    }

    /**
     * The text is stored in statusText even when the view cannot be found, so it is still saved
     * and restored with the activity state.
     */
    private void setTrackTitleText(String trackTitle)
    {
        statusText = trackTitle;

        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null)
        {
            titleView.setText(trackTitle);
        }
    }

    // Methods for handling the playlist.

    private void expandPlaylist()
    {
        // Builds an empty playlist shell with the storage key, current modes and this class name
        // as id, makes it the manager's current playlist, and sends EXPAND with the resource array
        // ids and a save flag. Completion arrives as PLAYLIST_EXPANDED or an ERROR broadcast,
        // while the refresh spinner runs.
        Intent intent = new Intent("com.norretia.Doja.Cat.Popular.Song.Audioplayer_1593772797_9708fd6f82.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audioplayer_1593772797_9708fd6f82_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder =
            new Playlist.PlaylistBuilder(this);

        playlistBuilder.storageKey = "Audioplayer_1593772797_9708fd6f82/playlist_1";
        playlistBuilder.sourceType = Playlist.PlaylistSourceType.AUTOMATIC;
        playlistBuilder.shuffleMode = currentShuffleMode();
        playlistBuilder.repeatMode = currentRepeatMode();
        playlistBuilder.playlistId = getClass().getName();

        Audioplayer_1593772797_9708fd6f82_PlaylistManager.setCurrentPlaylist(
            playlistBuilder.build());

        intent.putExtra("com.norretia.Doja.Cat.Popular.Song.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audioplayer_1593772797_9708fd6f82_track_files);
        intent.putExtra("com.norretia.Doja.Cat.Popular.Song.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audioplayer_1593772797_9708fd6f82_track_titles);
        intent.putExtra("com.norretia.Doja.Cat.Popular.Song.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audioplayer_1593772797_9708fd6f82_track_descriptions);
        intent.putExtra("com.norretia.Doja.Cat.Popular.Song.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audioplayer_1593772797_9708fd6f82_track_types);
        intent.putExtra("com.norretia.Doja.Cat.Popular.Song.PlaylistManager.extra.FILENAME",
            "Audioplayer_1593772797_9708fd6f82_playlist.json");
        intent.putExtra("com.norretia.Doja.Cat.Popular.Song.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Shows the current playlist in the list, creating the adapter the first time and swapping its
     * playlist later, then restores the scroll position and handles a pending auto-play.
     */
    private void refreshAdapter()
    {
        // We don't have to refresh the adapter if it doesn't exist.
        if (m_RecyclerView == null)
        {
            return;
        }

        if (m_RecyclerView.getAdapter() == null) {
            m_RecyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                playlist, R.layout.audio_list_row_audioplayer_1593772797_9708fd6f82));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) m_RecyclerView.getAdapter();

            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        // Auto-play only starts when the service is stopped, or paused on a different playlist, so
        // a service already playing is not interrupted. For example, with autoPlayTrack 2 and the
        // service playing, nothing starts but the request is still cleared. Without a playlist or
        // service the requests wait for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistMatch = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistMatch)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }

                boolean playlistMatch = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistMatch)) {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * Shared preferences file holding the shuffle and repeat modes; the scroll position is kept in
     * the activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.norretia.Doja.Cat.Popular.Song.AudioActivity",
            Context.MODE_PRIVATE);
    }

    /**
     * The saved preference defaults to OFF, so the playlist, service and OFF fallbacks are used
     * only when getPrefs returns null.
     */
    private Playlist.PlaylistRepeatMode currentRepeatMode()
    {
        Playlist.PlaylistRepeatMode repeatMode = savedRepeatMode();

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.PlaylistRepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same order as currentRepeatMode: saved preference, then playlist, then service, then
     * sequential.
     */
    private Playlist.PlaylistShuffleMode currentShuffleMode()
    {
        Playlist.PlaylistShuffleMode shuffleMode = savedShuffleMode();

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.PlaylistShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored text is not a PlaylistRepeatMode name.
     */
    private Playlist.PlaylistRepeatMode savedRepeatMode()
    {
        SharedPreferences prefs = getPrefs();

        return prefs != null ? Playlist.PlaylistRepeatMode.valueOf(prefs.getString("REPEAT_MODE",
            Playlist.PlaylistRepeatMode.OFF.name())) : null;
    }

    /**
     * Reads "PLAYLIST_MODE" with sequential as the default; the same valueOf rule applies.
     */
    private Playlist.PlaylistShuffleMode savedShuffleMode()
    {
        SharedPreferences prefs = getPrefs();

        return prefs != null ? Playlist.PlaylistShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
            Playlist.PlaylistShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls to the stored "listIndex", or the top when none was stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int visibleItemIndex = prefs.getInt("listIndex", 0);

            if (m_LayoutManager != null) {
                m_LayoutManager.scrollToPosition(visibleItemIndex);
            }
        }
    }

    /**
     * Stores the first completely visible row, or 0 when no row is completely visible, together
     * with the playlist's playback state name and current index.
     */
    private void saveScrollPosition()
    {
        if (m_LayoutManager != null) {
            int visibleItemIndex =
                m_LayoutManager.findFirstCompletelyVisibleItemPosition();

            if (visibleItemIndex == RecyclerView.NO_POSITION) {
                visibleItemIndex = 0;
            }

            SharedPreferences prefs =
                getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", visibleItemIndex);

                    if (playlist != null) {
                        editor.putString("playerState",
                            playlist.playbackState.name());
                        editor.putInt("currentTrack",
                            playlist.currentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Clears the seek bar and time label for a stopped service.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * True when the service holds a playlist matching this screen's, whatever its playback state.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
            playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before API level 23 (M) writing system settings needs no runtime grant, so it is reported as
     * allowed.
     */
    private boolean canWriteSystemSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
            Settings.System.canWrite(this) : true;
    }

    /**
     * A missing telephony manager counts as phone capable; only an explicit PHONE_TYPE_NONE
     * disables ringtones.
     */
    private boolean isPhoneCapable()
    {
        TelephonyManager telephonyManager =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyManager == null || telephonyManager.getPhoneType() !=
            TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startTimeBlink() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Until the options menu is built there is no refresh item, so the request is recorded for
     * onCreateOptionsMenu to replay.
     */
    private void startRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            refreshMenuItem.expandActionView();
            startProgressWhenActionReady = false;
        }
        else
        {
            startProgressWhenActionReady = true;
        }
    }

    /**
     * Also clears any deferred request so a later menu build does not restart the spinner.
     */
    private void stopRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            refreshMenuItem.collapseActionView();
        }

        startProgressWhenActionReady = false;
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service. It is enabled only
     * when the service holds this playlist; otherwise everything is reset to "No track" and the
     * rows redrawn. The seek bar is looked up again each call.
     */
    private void refreshPlaybackUi() {
        // The seekbar is only enabled if there is an audioService connection
        // playing this playlist.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                // Without a current track the bar stays enabled at 0 and the labels keep their
                // previous text.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.duration());

                    // If we don't have the TextView yet, or the current label is empty
                    // or "No track", then we set the audioService title.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.currentTitle());
                    }

                    int filePosition = audioService.position();
                    String positionText;

                    if (filePosition != -1) {
                        seekBar.setProgress(filePosition);
                        positionText = TimeFormatter.format(filePosition);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }

                    setCurrentTimeText(positionText);

                    int duration = audioService.duration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    // Starts the one-second updater only while playing; it stops itself when
                    // playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only while this playlist is loaded in the service; the
                // time label follows the thumb in either case.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public final void onProgressChanged(SeekBar seekBar,
                                    int progress,
                                    boolean fromUser) {
                                if (fromUser && audioService != null) {
                                    if (isPlayingThisPlaylist()) {
                                        audioService.seekTo(progress);
                                    }

                                    setCurrentTimeText(TimeFormatter.format(progress));
                                }
                            }

                            @Override
                            public final void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public final void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        });

                updateControlButtons(audioService.isPlaying());
                return;
            }

            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updateControlButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));
            stopTimeBlink();

            // The audioService isn't playing this playlist, so reset the UI.
            RecyclerView.Adapter adapter = m_RecyclerView.getAdapter();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The playlist is handed to the manager before the SAVE intent so the service writes this
     * playlist to the JSON file.
     */
    private void savePlaylistFile()
    {
        Intent intent = new Intent("com.norretia.Doja.Cat.Popular.Song.Audioplayer_1593772797_9708fd6f82.PlaylistManager.action.SAVE",
            null, this, Audioplayer_1593772797_9708fd6f82_PlaylistManager.class);
        intent.putExtra("com.norretia.Doja.Cat.Popular.Song.PlaylistManager.extra.FILENAME",
            "Audioplayer_1593772797_9708fd6f82_playlist.json");

        Audioplayer_1593772797_9708fd6f82_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updateModeIndicators()
    {
        updateShuffleIndicator(currentShuffleMode());
        updateRepeatIndicator(currentRepeatMode());
    }

    /**
     * Forces the time back to visible so stopping in the hidden phase does not leave it hidden;
     * nothing happens while the time view is unknown.
     */
    private void stopTimeBlink() {
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions, such as a row no longer in the adapter, are ignored.
     */
    @Override
    public final void onRowClick(int pos) {
        if (pos < 0) {
            return;
        }

        playTrack(pos);
        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    /**
     * Menu entries carry the action in their group id (1 ringtone, 2 notification, 3 alarm, 4
     * share, 6 info) and the playlist position in their item id, which onContextItemSelected
     * decodes. Ringtone needs a phone-capable device, and info needs an item at that position.
     */
    @Override
    public final void onCreateRowContextMenu(ContextMenu menu, int pos)
    {
        if (playlist != null && playlist.isValidIndex(pos))
        {
            AudioItem audioItem = playlist.getItem(pos);

            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && isPhoneCapable())
            {
                menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
            {
                menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (trackShareEnabled)
            {
                menu.add(4, pos, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(
                R.string.Audioplayer_1593772797_9708fd6f82_activity_title);
    }

    /**
     * Returns a type that describes the specific grouping of activities
     * that this activity belongs to.
     *
     * @return A type descriptor string for this activity group.
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Returns whether the activity must manually handle the status bar color,
     * as opposed to the default of having the theme manager do it.
     *
     * @return true if this activity must manually handle the status bar color,
     * and false to have the theme manager do it.
     */
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Returns the dot-notation fully-qualified class
     * names of all potential parent activities.
     *
     * @return An array of potential parent class names for this
     * activity.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent candidates come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Returns whether this activity is a child.
     *
     * @return true if this activity is a child.
     */
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Returns whether the parent of this activity is reachable.
     *
     * @return true if the parent of this activity is reachable.
     */
    @Override
    protected boolean isParentReachable()
    {
        // Uses the shared static checker with the "material" argument.
        return sParentChecker.isReachable(this, "material");
    }

    /**
     * Returns whether this activity requires the toolbar.
     *
     * @return true if this activity requires a toolbar.
     */
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Processes the result of a request for external Intents.
     *
     * @param requestCode The request code that was specified when
     * beginning the activity.
     * @param resultCode The result code as defined by the activity
     * that handled the Intent.
     * @param resultData The result data from the activity.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode,
        Intent resultData)
    {
        // 50 is the request code of the write settings screen.
        if (requestCode == 50)
        {
            if (canWriteSystemSettings())
            {
                if (pendingRequestCode != -1 && pendingTrack != -1) {
                    applySoundWithPermission(pendingRequestCode, pendingTrack);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, resultData);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Called when the user clicks one of the playback controls.
     *
     * @param view The view that was clicked.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();

            if (id == R.id.play)
            {
                // With no service connected the play button does nothing.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());

                    intent.putExtra("com.norretia.Doja.Cat.Popular.Song.extra.TRACK_INDEX",
                        playlist != null ? playlist.currentIndex() : 0);
                    intent.putExtra("com.norretia.Doja.Cat.Popular.Song.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // If we are playing, just skip to the previous track.
                // Otherwise, move to the previous track in the playlist.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null,
                        this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = m_RecyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                // If we are playing, just skip to the next track.
                // Otherwise, move to the next track in the playlist.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.PlaylistAdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = m_RecyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between sequential and shuffle based on the stored mode.
                if (currentShuffleMode() == Playlist.PlaylistShuffleMode.SEQUENTIAL) {
                    // Turn shuffle on.
                    setShuffleMode(Playlist.PlaylistShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                } else {
                    // Turn shuffle off.
                    setShuffleMode(Playlist.PlaylistShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.PlaylistRepeatMode repeatMode = currentRepeatMode();

                // Repeat cycles off, then one track, then all tracks, then back to off, with a
                // toast for each step.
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
            }
        }
    }

    /**
     * The item id is the playlist position set in onCreateRowContextMenu; -1 and unknown groups go
     * to the superclass. Groups 1 to 3 check the write-settings permission before the storage one.
     * Handled groups return true even when their feature flag turned the action off.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
        case 1: // Ringtone
            if (ringtoneEnabled) {
                if (canWriteSystemSettings()) {
                    applySoundWithPermission(1, id);
                } else {
                    requestWriteSettingsPermission(1, id);
                }
            }
            break;
        case 2: // Notification sound
            if (notificationEnabled) {
                if (canWriteSystemSettings()) {
                    applySoundWithPermission(2, id);
                } else {
                    requestWriteSettingsPermission(2, id);
                }
            }
            break;
        case 3: // Alarm sound
            if (alarmEnabled) {
                if (canWriteSystemSettings()) {
                    applySoundWithPermission(3, id);
                } else {
                    requestWriteSettingsPermission(3, id);
                }
            }
            break;
        case 4: // Share
            if (trackShareEnabled) {
                Intent intent = null;

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);

                    if (audioItem != null) {
                        String message = buildNowPlayingText(audioItem);

                        // Falls back to the label text if the built message is empty.
                        if (message.length() == 0) {
                            message = getString(R.string.listening_to,
                                TrackLabels.label(this, labelId));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, message);
                    } else {
                        Toast.makeText(this, R.string.
                            error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (intent != null) {
                    startActivity(intent);
                }
            }
            break;
        case 6: // Track info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(id);

                if (audioItem != null) {
                    // Only records the item and opens the progress dialog; onPrepareDialog starts
                    // the actual fetch.
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            break;
        case 11: // Play from the cache
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(id);

                if (audioItem != null && audioItem.isCacheable() &&
                    !audioItem.source.isLiveStream()) {
                    // Request codes from IdGenerator keep this PendingIntent distinct from earlier
                    // ones so its extras are not merged with an existing one.
                    int requestCode = IdGenerator.next();
                    String title = audioItem.title;
                    // The play intent carries the track, playlist id, manager prefix, optional
                    // title and a nested PendingIntent that reloads the saved playlist, so the
                    // service can start playback once the download finishes.
                    Intent intent = new Intent("com.norretia.Doja.Cat.Popular.Song.audio.action.PLAY",
                        null, this, AudioService.class);

                    intent.putExtra("com.norretia.Doja.Cat.Popular.Song.extra.TRACK_INDEX", id);
                    intent.putExtra("com.norretia.Doja.Cat.Popular.Song.extra.PLAYER_TYPE", 0);

                    if (playlist != null) {
                        intent.putExtra("com.norretia.Doja.Cat.Popular.Song.extra.PLAYLIST_ID",
                            playlist.id);
                    }

                    intent.putExtra("com.norretia.Doja.Cat.Popular.Song.extra.PLAYLIST_MANAGER_PREFIX",
                        Audioplayer_1593772797_9708fd6f82_PlaylistManager.getPrefix());

                    if (title != null && !title.isEmpty()) {
                        intent.putExtra("com.norretia.Doja.Cat.Popular.Song.extra.TITLE", title);
                    }

                    Intent loadIntent = Audioplayer_1593772797_9708fd6f82_PlaylistManager.createLoadIntent(this,
                        "Audioplayer_1593772797_9708fd6f82_playlist.json");
                    intent.putExtra("com.norretia.Doja.Cat.Popular.Song.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                    PendingIntent pendingIntent =
                        PendingIntent.getService(this, requestCode, intent, 0);

                    if (pendingIntent != null) {
                        // A bound cache service downloads directly; otherwise a DOWNLOAD intent
                        // with autoplay set starts the cache service with the same PendingIntent.
                        if (audioCacheService != null) {
                            audioCacheService.downloadWithOptions(audioItem.uri,
                                false, true, pendingIntent);
                        } else {
                            Intent serviceIntent = new Intent("com.norretia.Doja.Cat.Popular.Song.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);

                            serviceIntent.putExtra("com.norretia.Doja.Cat.Popular.Song.extra.FROM_URI",
                                audioItem.uri);
                            serviceIntent.putExtra("com.norretia.Doja.Cat.Popular.Song.extra.AUTOPLAY",
                                true);
                            serviceIntent.putExtra("com.norretia.Doja.Cat.Popular.Song.extra.AUTOPLAY_INTENT",
                                pendingIntent);
                            startService(serviceIntent);
                        }

                        getEventPrefix();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        case 12: // Download to the cache
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(id);

                if (audioItem != null && audioItem.isCacheable() &&
                    !audioItem.source.isLiveStream()) {
                    // Plain download without autoplay, via intent when the cache service is not
                    // bound and by direct call when it is.
                    if (audioCacheService == null) {
                        Intent serviceIntent = new Intent("com.norretia.Doja.Cat.Popular.Song.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.norretia.Doja.Cat.Popular.Song.extra.FROM_URI",
                            audioItem.uri);
                        serviceIntent.putExtra("com.norretia.Doja.Cat.Popular.Song.extra.AUTOPLAY",
                            false);
                        startService(serviceIntent);
                    } else {
                        audioCacheService.downloadFile(audioItem.uri);
                    }
                }
            }
            break;
        case 13:
            // Cancelling needs the bound cache service; without it nothing happens.
            if (playlist != null && audioCacheService != null) {
                AudioItem audioItem = playlist.getItem(id);

                if (audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.uri);
                }
            }
            break;
        case 14:
        case 15:
            playTrack(id);
            getEventPrefix();
            getActivityTitleForAnalytics();
            break;
        case 16: // Pause playback of the current track
            // Pause and stop act only when the service holds this playlist and isEditable accepts
            // the position.
            if (audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist()) &&
                playlist.isEditable(id)) {
                audioService.startPosition = 0;
                audioService.setPlayOnLoad(false);
                startService(new Intent(audioService.getPauseAction(), null, this,
                    audioService.getClass()));
            }
            break;
        case 17: // Stop playback of the current track
            if (audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist()) &&
                playlist.isEditable(id)) {
                audioService.startPosition = 0;
                audioService.setPlayOnLoad(false);
                startService(new Intent(audioService.getStopAction(), null, this,
                    audioService.getClass()));
            }
            break;
        case 18:
        {
            // Restarts the track from 0 when this playlist is in the service, and resets its cache
            // size to 0 whenever the cache service is bound; the rows are redrawn only if
            // something changed.
            if (audioService != null && playlist != null) {
                boolean refreshAdapter = false;

                if (playlist.matches(audioService.getPlaylist()) && playlist.isEditable(id)) {
                    audioService.startPosition = 0;
                    audioService.setPlayOnLoad(false);
                    audioService.seekTo(0);

                    if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.uriAt(id), 0);
                    }

                    refreshAdapter = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setItemSize(playlist.uriAt(id), 0);
                    refreshAdapter = true;
                }

                if (refreshAdapter) {
                    RecyclerView.Adapter adapter = m_RecyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        }
        case 19: // Delete from the cache
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(id);

                if (audioItem != null) {
                    // Deletion goes through a DELETE intent when the cache service is not bound.
                    if (audioCacheService == null) {
                        Intent serviceIntent = new Intent("com.norretia.Doja.Cat.Popular.Song.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.norretia.Doja.Cat.Popular.Song.extra.FROM_URI",
                            audioItem.uri);
                        startService(serviceIntent);
                    } else {
                        audioCacheService.deleteCacheFile(audioItem.uri);
                    }
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Builds the screen in order: toolbar title, controls stub, button listeners, list, label,
     * restored state, auto-play extra, then the playlist, volume stream, rotation and theme
     * colors. The playlist branch depends on whether the playlist manager is already loading.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1593772797_9708fd6f82_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);

        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated controls keep their own layout id, which
            // onToolbarSwatchReady later looks up as R.id.music_controls.
            controlsStub.setInflatedId(View.NO_ID);

            if (controlsStub.inflate() == null)
            {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);

        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.next);

        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);

        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        // The layout must contain the recycler; later code uses m_RecyclerView without null
        // checks.
        m_RecyclerView = (RecyclerView) findViewById(R.id.recycler);
        m_RecyclerView.setHasFixedSize(true);
        // Assign a LinearLayoutManager to this RecyclerView.
        m_LayoutManager = new LinearLayoutManager(this);
        m_RecyclerView.setLayoutManager(m_LayoutManager);

        if (labelId == -1)
        {
            labelId = TrackLabels.defaultLabelId(this);
        }

        // Whether track info is being shown or fetched.
        boolean restoringTrackInfo;

        if (savedInstanceState != null)
        {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null)
            {
                restoringTrackInfo = true;
            }

            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
            {
                setTrackTitleText(statusText);
            }

            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();

        if (intent != null)
        {
            // An explicit track index from the launching intent; it is consumed by refreshAdapter
            // or onServiceConnected.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // While the manager is already loading, no new load or build is started; the running one
        // will broadcast its result.
        if (!Audioplayer_1593772797_9708fd6f82_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audioplayer_1593772797_9708fd6f82_track_types,
                R.array.Audioplayer_1593772797_9708fd6f82_track_files);

            if (playlistExpandable) {
                needRefresh = true;

                // Reload a saved playlist younger than one day, unless track
                // info is being restored.
                loadSavedPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else
            {
                // A non-expandable playlist is built synchronously from the resource arrays using
                // the stored modes, and shown at once.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);

                playlistBuilder.storageKey = "Audioplayer_1593772797_9708fd6f82/playlist_1";

                // Set the parameters and generate the playlist.
                playlistBuilder = playlistBuilder.withResources(this,
                    R.array.Audioplayer_1593772797_9708fd6f82_track_files,
                    R.array.Audioplayer_1593772797_9708fd6f82_track_titles,
                    R.array.Audioplayer_1593772797_9708fd6f82_track_descriptions,
                    R.array.Audioplayer_1593772797_9708fd6f82_track_types);
                playlistBuilder.sourceType = Playlist.PlaylistSourceType.AUTOMATIC;
                playlistBuilder.shuffleMode = currentShuffleMode();
                playlistBuilder.repeatMode = currentRepeatMode();
                playlistBuilder.playlistId = getClass().getName();
                playlist = playlistBuilder.build();

                refreshAdapter();
            }
        }
        else
        {
            // On a fresh start expandability is computed here; after recreation the saved flags
            // are kept.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audioplayer_1593772797_9708fd6f82_track_types,
                    R.array.Audioplayer_1593772797_9708fd6f82_track_files);

                needRefresh = playlistExpandable;
            }

            // A running expansion gets the spinner back after recreation.
            if (Audioplayer_1593772797_9708fd6f82_PlaylistManager.isExpanding(this))
            {
                startRefreshSpinner();
            }
        }

        // Make the volume buttons apply to media and not the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.load();

        Display display =
            ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
        {
            rotation = display.getRotation();
        }

        // -1 derives colors from the toolbar theme; onToolbarSwatchReady may later apply the real
        // swatch text color.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info in a cancelable alert whose inflated view is kept for
     * onPrepareDialog; closing it either way clears showingTrackInfo. Dialog 3 is an indeterminate
     * progress dialog for the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
        case 2:
        {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this).setCancelable(true)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton)
                    {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                })
                .create();

            break;
        }
        case 3:
        {
            ProgressDialog trackInfoProgressDialog = new ProgressDialog(this);
            dialog = trackInfoProgressDialog;
            trackInfoProgressDialog.setMessage(getString(R.string.getting_track_info));
            trackInfoProgressDialog.setIndeterminate(true);
            // Cancelling the progress dialog stops the fetch and removes the dialog so the next
            // request starts fresh; with no task running it does nothing.
            trackInfoProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    if (infoTask != null)
                    {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                }
            });
            break;
        }
        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    /**
     * Share is shown as a toolbar action when enabled and removed otherwise; refresh is kept only
     * when needRefresh, and a spinner requested earlier starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu optionsMenu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, optionsMenu);

        if (shareEnabled)
        {
            MenuItem shareItem = optionsMenu.findItem(R.id.share);

            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            optionsMenu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = optionsMenu.findItem(R.id.refresh);

            if (startProgressWhenActionReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            optionsMenu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, optionsMenu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        findViewById(R.id.contentAdLayout);
        AdManager.load();
    }

    /**
     * Cancels any info fetch and drops the service reference; unbinding itself happens in onStop.
     */
    @Override
    public void onDestroy()
    {
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Refresh saves the scroll position before expanding. The repeat entries work only with a
     * playlist. Shuffle entries return false after applying the mode, so the superclass also sees
     * them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;

        switch (item.getItemId())
        {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.refresh:
            saveScrollPosition();
            expandPlaylist();
            getEventPrefix();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.PlaylistRepeatMode.ALL_TRACKS, null);
                handled = true;
                break;
            }

            handled = false;
            break;
        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(Playlist.PlaylistRepeatMode.OFF, null);
                handled = true;
                break;
            }

            handled = false;
            break;
        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.PlaylistRepeatMode.ONE_TRACK, null);
                handled = true;
                break;
            }

            handled = false;
            break;
        case R.id.share:
        {
            // Share text uses the service title unless it is "No track", adding the URI for remote
            // items; without a service track it uses the playlist's current item; if still empty
            // it falls back to the label.
            String message = "";

            if (audioService != null && audioService.hasTrack())
            {
                // Use the same text that we use for the service notification.
                String nowPlaying = audioService.currentTitle();

                if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(
                    R.string.no_track)))
                {
                    message = getString(R.string.listening_to, nowPlaying);
                }

                AudioItem audioItem = audioService.currentItem();

                if (audioItem != null && audioItem.isRemote())
                {
                    if (message.length() > 0)
                    {
                        message += " ";
                    }

                    message += audioItem.uri;
                }
            }
            else if (playlist != null && playlist.currentIndex() != -1)
            {
                message = buildNowPlayingText(playlist.currentItem());
            }

            if (message.length() == 0)
            {
                message = getString(R.string.listening_to,
                    TrackLabels.label(this, labelId));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, message);

            startActivity(intent);
            handled = true;
            break;
        }
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.PlaylistShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.PlaylistShuffleMode.SHUFFLE, null);
            handled = false;
            break;
        case R.id.stop:
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null,
                    this, audioService.getClass()));
            }

            handled = true;
            break;
        default:
            handled = false;
            break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saving here keeps the scroll position when the screen is left.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        saveScrollPosition();

        configRetained = false;
    }

    /**
     * Dialog 2 fills each section from the info fields, hiding heading, divider and text of any
     * empty one. Dialog 3 starts the fetch for pendingItem. It runs on every showDialog call, so
     * each request starts a new task.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (textView != null)
                {
                    textView.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title));
                }

                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (infoArtist != null && infoArtist.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(infoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (infoAlbum != null && infoAlbum.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(infoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (infoYear != null && infoYear.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(infoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (infoShoutcast != null && infoShoutcast.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(infoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (infoDescription != null && infoDescription.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(infoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is restored in a posted runnable because the text has not
                        // been laid out yet when it is set.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            AudioItem audioItem = pendingItem;

            if (audioItem != null)
            {
                // Live streams get a URL metadata task, unless their URI equals lastBadHtml, in
                // which case the dialog opens at once with empty metadata.
                if (audioItem.source.isLiveStream())
                {
                    if (hasChangedHtml(audioItem.uri))
                    {
                        pendingItem = audioItem;
                        Audioplayer_1593772797_9708fd6f82_StreamInfoListener listener =
                            new Audioplayer_1593772797_9708fd6f82_StreamInfoListener(this, audioItem);
                        UrlTrackTask urlTask = new UrlTrackTask(listener);
                        infoTask = urlTask;
                        urlTask.execute(audioItem.uri);
                        return;
                    }

                    showTrackInfoDialog(audioItem, AudioResult.empty());
                    return;
                }

                pendingItem = audioItem;
                Audioplayer_1593772797_9708fd6f82_TrackInfoListener listener =
                    new Audioplayer_1593772797_9708fd6f82_TrackInfoListener(this, audioItem);

                // Asset tracks open a descriptor under the playlist folder; with folder "audio"
                // and URI "a.mp3" the path is "audio/a.mp3". If it cannot be opened, an untagged
                // info dialog is posted instead.
                if (audioItem.isAsset())
                {
                    AssetTrackTask assetTask = new AssetTrackTask(listener);
                    infoTask = assetTask;

                    try
                    {
                        // The asset name does not include the assets folder.
                        String assetName = audioItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String assetPath = folder != null && !"".equals(folder) ?
                            folder + "/" + assetName : assetName;

                        assetTask.execute(getAssets().openFd(assetPath));
                        return;
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;

                        if (handler != null)
                        {
                            handler.post(new Audioplayer_1593772797_9708fd6f82_ShowUntaggedTrackInfo(this, audioItem));
                        }

                        return;
                    }
                }

                // Any other item is read from its URI by a file task.
                FileTrackTask fileTask = new FileTrackTask(listener);
                infoTask = fileTask;
                fileTask.execute(audioItem.uri);
                return;
            }

            // Without a pending item, for example after the fetch was cancelled, a "not available"
            // runnable is posted.
            if (handler != null)
            {
                handler.post(new Audioplayer_1593772797_9708fd6f82_ShowTrackInfoUnavailable(this));
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu optionsMenu)
    {
        MenuItem shuffleItem = optionsMenu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null)
        {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();

            if (shuffleMenu != null)
            {
                MenuItem checkedItem = shuffleMenu.findItem(
                    currentShuffleMode() == Playlist.PlaylistShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = optionsMenu.findItem(R.id.repeat_mode);

        if (repeatItem != null)
        {
            SubMenu repeatMenu = repeatItem.getSubMenu();

            if (repeatMenu != null)
            {
                Playlist.PlaylistRepeatMode repeatMode = currentRepeatMode();
                int itemId = R.id.repeat_mode_off;

                switch (repeatMode)
                {
                case ONE_TRACK:
                    itemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    itemId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }

                MenuItem checkedItem = repeatMenu.findItem(itemId);

                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(optionsMenu);
    }

    /**
     * Codes 1 to 3 are the sound types used by applySoundWithPermission; a grant applies the sound
     * to the stored track. Other codes go to the superclass. The pending request is cleared either
     * way.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
        String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
        case 1:
            if (grantResults.length > 0 && grantResults[0] ==
                PackageManager.PERMISSION_GRANTED)
            {
                setItemAsSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] ==
                PackageManager.PERMISSION_GRANTED)
            {
                setItemAsSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] ==
                PackageManager.PERMISSION_GRANTED)
            {
                setItemAsSound(pendingTrack, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions,
                grantResults);
            break;
        }

        pendingRequestCode = -1;
        pendingTrack = -1;
    }

    /**
     * For expandable playlists, reads the manager's stored status: expanded playlists are expanded
     * again, and saved ones are reloaded if younger than one day.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.resume();

            PlaylistStatus status = Audioplayer_1593772797_9708fd6f82_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED)
            {
                loadSavedPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * The flag is set here and cleared again in onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys match those read in onCreate. The dialog scroll is captured only while the info dialog
     * is open, so an older value is kept otherwise.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // We save the status text, since it might be an error message.
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds to the service with a START intent unless bound or binding,
     * registers the three receivers, then refreshes the controls from whatever service state is
     * known.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent("com.norretia.Doja.Cat.Popular.Song.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.norretia.Doja.Cat.Popular.Song.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            // Listen for broadcasts from AudioService.
            IntentFilter audioFilter = new IntentFilter("com.norretia.Doja.Cat.Popular.Song.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.norretia.Doja.Cat.Popular.Song.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.norretia.Doja.Cat.Popular.Song.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.norretia.Doja.Cat.Popular.Song.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.norretia.Doja.Cat.Popular.Song.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null)
        {
            // Listen for broadcasts from SetRingtoneService.
            IntentFilter ringtoneFilter = new IntentFilter("com.norretia.Doja.Cat.Popular.Song.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.norretia.Doja.Cat.Popular.Song.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null)
        {
            // Listen for broadcasts from Audioplayer_1593772797_9708fd6f82_PlaylistManager.
            IntentFilter playlistFilter = new IntentFilter("com.norretia.Doja.Cat.Popular.Song.Audioplayer_1593772797_9708fd6f82.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.norretia.Doja.Cat.Popular.Song.Audioplayer_1593772797_9708fd6f82.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.norretia.Doja.Cat.Popular.Song.Audioplayer_1593772797_9708fd6f82.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.norretia.Doja.Cat.Popular.Song.Audioplayer_1593772797_9708fd6f82.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.norretia.Doja.Cat.Popular.Song.Audioplayer_1593772797_9708fd6f82.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
     * unbinds, unregisters receivers, forgets the cached title and seek bar views, and stops the
     * spinner.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audioplayer_1593772797_9708fd6f82_PlaylistManager.isSaving(this))
        {
            savePlaylistFile();
        }

        // Cancel the cache sync task, if necessary.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(serviceConnection);
            // Both flags are reset so the next onStart binds again.
            serviceBound = false;
            bindRequested = false;
        }

        // Unregister broadcast receivers.
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    /**
     * A swatch color of -1 leaves the controls background unchanged; the text color always goes to
     * applyThemeColors, which treats -1 as "derive from the theme".
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor)
    {
        if (color != -1)
        {
            toolbarColor = color;
            LinearLayout toolbarContainer =
                (LinearLayout) findViewById(R.id.music_controls);

            if (toolbarContainer != null)
            {
                toolbarContainer.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    // Called when the user is moving the activity to the background.
    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives SetRingtoneService results; both the success and error actions are matched and take
     * no further action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        /**
         * Receives status broadcasts from the ringtone service.
         *
         * @param context The context in which to run.
         * @param intent The received intent.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.norretia.Doja.Cat.Popular.Song.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.norretia.Doja.Cat.Popular.Song.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * A broadcast receiver for getting status messages about
     * playlist manager service events.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Receives status broadcasts and updates the UI accordingly.
         *
         * @param context The context in which to run.
         * @param intent The received intent.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.norretia.Doja.Cat.Popular.Song.Audioplayer_1593772797_9708fd6f82.PlaylistManager.broadcast.PLAYLIST_LOADED"
                .equals(action)) {
                // Computed before the playlist is replaced: false when there is no service or it
                // holds a different non-null playlist, true when it holds a matching playlist or
                // none.
                boolean wasCurrentPlaylist = true;

                if (audioService == null ||
                    (audioService.getPlaylist() != null &&
                    !audioService.getPlaylist().matches(playlist))) {
                    wasCurrentPlaylist = false;
                }

                Playlist.PlaylistRepeatMode repeatMode = currentRepeatMode();
                Playlist.PlaylistShuffleMode shuffleMode = currentShuffleMode();
                Playlist localPlaylist =
                    Audioplayer_1593772797_9708fd6f82_PlaylistManager.getCurrentPlaylist();

                if (localPlaylist != null) {
                    // The stored modes override those in the loaded file so the user's current
                    // choice wins.
                    playlist = localPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    // Writing the loaded playlist back keeps the saved file in step with the
                    // applied modes.
                    savePlaylistFile();

                    // When true, the service is known to exist, so the direct call is reached only
                    // with a service.
                    if (wasCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    // When paused, the time display blinks.
                    if (audioService != null && isPlayingThisPlaylist() &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            } else if ("com.norretia.Doja.Cat.Popular.Song.Audioplayer_1593772797_9708fd6f82.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action)) {
                // No usable saved playlist, so it is rebuilt from the resources.
                expandPlaylist();
            } else if ("com.norretia.Doja.Cat.Popular.Song.Audioplayer_1593772797_9708fd6f82.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action)) {
                boolean wasCurrentPlaylist = true;

                if (audioService == null ||
                    (audioService.getPlaylist() != null &&
                    !audioService.getPlaylist().matches(playlist))) {
                    wasCurrentPlaylist = false;
                }

                Playlist.PlaylistRepeatMode repeatMode = currentRepeatMode();
                Playlist.PlaylistShuffleMode shuffleMode = currentShuffleMode();
                Playlist localPlaylist =
                    Audioplayer_1593772797_9708fd6f82_PlaylistManager.getCurrentPlaylist();

                if (localPlaylist != null) {
                    playlist = localPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();

                    if (wasCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops whether or not a playlist was available.
                stopRefreshSpinner();
            } else if ("com.norretia.Doja.Cat.Popular.Song.Audioplayer_1593772797_9708fd6f82.PlaylistManager.broadcast.PLAYLIST_SAVED"
                .equals(action)) {
            } else if ("com.norretia.Doja.Cat.Popular.Song.Audioplayer_1593772797_9708fd6f82.PlaylistManager.broadcast.ERROR"
                .equals(action)) {
                String statusName = intent.getStringExtra(
                    "com.norretia.Doja.Cat.Popular.Song.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    // The STATUS extra must name a PlaylistStatus constant, otherwise valueOf
                    // throws.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                    case ERROR_EXPANDING:
                        stopRefreshSpinner();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * A broadcast receiver to communicate with the audio playback service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Receives status broadcasts and updates the UI accordingly.
         *
         * @param context The context in which to run.
         * @param intent The received intent.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                // The service is not playing this playlist.
                return;
            }

            if ("com.norretia.Doja.Cat.Popular.Song.broadcast.STATE_CHANGED".equals(action)) {
                String stateName =
                    intent.getStringExtra("com.norretia.Doja.Cat.Popular.Song.extra.STATE");
                intent.getIntExtra("com.norretia.Doja.Cat.Popular.Song.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant. Preparing shows the new
                // title and a zeroed time; Stopped resets and clears the title unless it reads "No
                // track"; Playing refreshes everything; Paused shows play and starts the blink.
                // Rows are redrawn afterwards in every case.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                case Preparing:
                    // Update the track title.
                    if (audioService != null) {
                        setTrackTitleText(audioService.currentTitle());
                    }

                    // Show pause button, hide play button.
                    updateControlButtons(true);

                    // Stop the time blinking.
                    stopTimeBlink();

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText("0:00");
                    break;
                case Stopped:
                    resetSeekBar();

                    // Show play button, hide pause button.
                    updateControlButtons(false);

                    // Stop the time blinking.
                    stopTimeBlink();

                    // Clear the title unless it is the "No track" message.
                    if (statusText != null && !statusText.equals(
                        getString(R.string.no_track))) {
                        setTrackTitleText("");
                    }
                    break;
                case Playing:
                    refreshPlaybackUi();

                    // Show pause button, hide play button.
                    updateControlButtons(true);

                    // Stop the time blinking.
                    stopTimeBlink();
                    break;
                case Paused:
                    // Show play button, hide pause button.
                    updateControlButtons(false);

                    // Start the time blinking.
                    startTimeBlink();
                    break;
                default:
                    break;
                }

                RecyclerView.Adapter adapter = m_RecyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.norretia.Doja.Cat.Popular.Song.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra is treated as 0.
                    int seekPosition =
                        intent.getIntExtra("com.norretia.Doja.Cat.Popular.Song.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.norretia.Doja.Cat.Popular.Song.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.norretia.Doja.Cat.Popular.Song.extra.NOW_PLAYING_TEXT");

                // Empty text becomes "No track". Text arriving after the service stopped is
                // blanked unless the label already reads "No track".
                if (text != null && text.length() != 0) {
                    // Broadcasts can still arrive after the service has
                    // stopped, so we clear the text in that case.
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(
                        getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }

                setTrackTitleText(text);
            } else if ("com.norretia.Doja.Cat.Popular.Song.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.norretia.Doja.Cat.Popular.Song.broadcast.ERROR".equals(action)) {
                String errorMessage =
                    intent.getStringExtra("com.norretia.Doja.Cat.Popular.Song.extra.ERROR_MESSAGE");

                // The error replaces the title and, through statusText, survives recreation.
                if (errorMessage != null)
                {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * A task to synchronize the status of all audio cache items with the cache service.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object>
    {
        Audioplayer_1593772797_9708fd6f82 activity;

        /**
         * Performs the processing on a separate thread to avoid
         * blocking the UI.
         *
         * @param params Unused.
         * @return true if the playlist adapter needs to be refreshed.
         */
        @Override
        protected final Object doInBackground(Object... params)
        {
            boolean refreshNeeded = false;

            // Without a playlist or bound cache service nothing is checked and false is returned.
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                boolean savingEnabled = DownloadPrefs.isSavingEnabled();
                boolean queueDownloadEnabled = DownloadPrefs.isQueueDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isCurrentPlaylist =
                        activity.playlist.matches(activity.audioService.getPlaylist());
                    // Off this playlist the current track is the empty item, so no playlist item
                    // matches it.
                    AudioItem currentTrack = isCurrentPlaylist ? activity.audioService.currentItem() :
                        AudioItem.empty();
                    int trackCount = activity.playlist.size();

                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String cacheKey = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentTrack);

                            if (activity.audioCacheService.containsItem(cacheKey)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(cacheKey);

                                // A saved flag is cleared when saving is off or the file is gone;
                                // an unsaved downloaded entry becomes saved if its file exists and
                                // saving is on, and is reset to NONE otherwise.
                                if (cacheItem.saved) {
                                    if (!(savingEnabled && activity.isCachedFileAvailable(cacheItem.cachedPath))) {
                                        // The saved file is gone or saving is off,
                                        // so uncheck the saved flag.
                                        activity.audioCacheService.setItemSaved(cacheKey, false);
                                        refreshNeeded = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (savingEnabled && activity.isCachedFileAvailable(cacheItem.cachedPath)) {
                                        // Mark the cached item as saved.
                                        activity.audioCacheService.setItemSaved(cacheKey, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(
                                            cacheKey, CacheItem.CacheState.NONE);
                                    }

                                    refreshNeeded = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;

                                // Queued entries are downloaded when queued downloads are allowed
                                // and the item is cacheable and not live. Playing or streaming
                                // entries that are no longer the current track become STOPPED.
                                if (queueDownloadEnabled && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING ||
                                    status == CacheItem.CacheState.STREAMING) &&
                                    (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setItemStatus(
                                        cacheKey, CacheItem.CacheState.STOPPED);
                                    refreshNeeded = true;
                                }
                            }

                            // The current track's entry shows STREAMING or PLAYING while playing,
                            // or PAUSED while paused.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(
                                            cacheKey, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(
                                            cacheKey, CacheItem.CacheState.PLAYING);
                                    }

                                    refreshNeeded = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(
                                        cacheKey, CacheItem.CacheState.PAUSED);
                                    refreshNeeded = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the saved and downloaded reconciliation runs; an
                    // entry that needs no change is skipped with continue, so refreshNeeded is set
                    // only for changed entries.
                    int trackCount = activity.playlist.size();

                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String cacheKey = audioItem.uri;

                            if (activity.audioCacheService.containsItem(cacheKey)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(cacheKey);

                                if (cacheItem.saved) {
                                    if (savingEnabled && activity.isCachedFileAvailable(cacheItem.cachedPath)) {
                                        continue;
                                    }

                                    activity.audioCacheService.setItemSaved(cacheKey, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (savingEnabled && activity.isCachedFileAvailable(cacheItem.cachedPath)) {
                                        activity.audioCacheService.setItemSaved(cacheKey, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(
                                            cacheKey, CacheItem.CacheState.NONE);
                                    }
                                }

                                refreshNeeded = true;
                            }
                        }
                    }
                }
            }

            // Boxed as a Boolean for onPostExecute.
            return refreshNeeded;
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Refreshes the playlist adapter after the task is finished.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean refreshNeeded = (Boolean) result;

            if (!isCancelled() && refreshNeeded &&
                activity.m_RecyclerView != null) {
                RecyclerView.Adapter adapter = activity.m_RecyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
