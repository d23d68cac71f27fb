/*
 * Runs each player screen, A to D, as a user would. MainActivity is opened, the screen's launcher
 * row is clicked, and the screen is built from the intent that click started. One real
 * AudioService stands in for bindService. run pumps the main looper and hands each started service
 * intent over by hand. AudioService intents go to onStartCommand and SetRingtoneService intents
 * are only collected; any other service counts as a playlist manager, so its action suffix is
 * recorded and its onHandleIntent invoked. Helpers find rows, click views and menu items and pick
 * context items, each followed by run so that the service and the screen settle before the
 * asserts.
 */
package com.norretia.Doja.Cat.Popular.Song;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toolbar;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The player screens' jobs, each screen opened from the launcher with the real AudioService bound and the
 * services it starts run.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {

    /** Each screen: its titles, its first track's description and asset. */
    @ParameterizedRobolectricTestRunner.Parameters(name = "screen {0}")
    public static List<Object[]> screens() {
        // Each row holds the screen letter, its titles joined by '|', the first track's
        // description and the first track's asset path.
        return Arrays.asList(new Object[][] {
                {"A", "Track One|Track Two|Track Three", "The first track", "Audioplayer_1587183948_fb385e0d15/playlist_0/track_1.wav"},
                {"B", "Song One|Song Two|Live Radio", "The first song", "Audioplayer_1593772797_9708fd6f82/playlist_1/track_1.wav"},
                {"C", "Track one|Track two", "Popular songs", "Audioplayer_1594827277_788407daed/track1.wav"},
                {"D", "Track One|Track Two", "The first track", "Audioplayer_1594827702_b9e47fa840/playlist_3/track_1.wav"}});
    }

    private final int launcherRow;  // the launcher lists A, B, C, D
    private final String[] titles;
    private final String firstDescription;
    private final String firstAsset;
    private final int liveRow;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Controllers still open, paused, stopped and destroyed in tearDown; close removes its own
     * first so it is not torn down twice.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    /**
     * Last dot-separated segment of each manager action run, such as LOAD or EXPAND.
     */
    private final List<String> managerActions = new ArrayList<>();
    private final List<Intent> ringtones = new ArrayList<>();
    private AudioService service;
    private ActivityController<? extends Activity> controller;
    private Activity screen;

    public ScreensTest(String screen, String titles, String firstDescription, String firstAsset) {
        // The letter's position gives the launcher row: C gives 2.
        this.launcherRow = "ABCD".indexOf(screen);
        // split takes a regular expression, so the pipe must be escaped.
        this.titles = titles.split("\\|");
        this.firstDescription = firstDescription;
        this.firstAsset = firstAsset;
        // Only B has a live stream row, at index 2; -1 marks none and makes the tests skip their
        // live checks.
        this.liveRow = screen.equals("B") ? 2 : -1;
    }

    @Before
    public void setUp() {
        // AsyncTasks run inline on the calling thread, so tag reading finishes inside the step
        // that started it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every media source reports a duration of 200000 ms, which the seek bar maximum and the
        // "3:20" total rely on.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200000, 0));
        // an asset's descriptor is known by its offset in the package, whichever FileDescriptor opened it
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        service = Robolectric.buildService(AudioService.class).create().get();
        // Binding to AudioService returns this instance's binder, so the screens drive the same
        // service the asserts read.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(null));
    }

    @After
    public void tearDown() {
        for (ActivityController<?> opened : this.opened) {
            opened.pause().stop().destroy();
        }
        service.onDestroy();
        // Resetting DataSource drops the descriptor transform so it does not carry over into other
        // test classes.
        DataSource.reset();
    }

    /** Taps the screen's row in the launcher and starts the screen with the intent the launcher sent. */
    private void open() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        opened.add(main);
        // The launcher's list is the first child of the content view.
        ListView list = (ListView) ((ViewGroup) main.get().findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(list).performItemClick(launcherRow);
        // The intent the click started names the screen class to build, and it is passed on so the
        // screen receives the same extras.
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        opened.add(controller);
        screen = controller.get();
        // Running here delivers what onCreate started, such as a manager's LOAD.
        run();
    }

    private void close() throws Exception {
        opened.remove(controller);
        controller.pause().stop().destroy();
        run();
    }

    /**
     * Hands the intents the screens started to the real services (SetRingtoneService's are only kept) and
     * delivers the broadcasts they send, until no more are started.
     */
    private void run() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // Idles after every handled intent because handling one may broadcast and start further
        // services, and the loop ends only when none are left.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
            String name = i.getComponent().getClassName();
            if (i.getAction() != null && i.getAction().endsWith("audio.action.START")) {
                continue; // recorded by bindService, which the screens only bind with
            } else if (name.equals(AudioService.class.getName())) {
                service.onStartCommand(i, 0, 1);
            } else if (name.equals(SetRingtoneService.class.getName())) {
                ringtones.add(i);
            } else {
                // Example: an action ending in ".action.EXPAND" records "EXPAND".
                managerActions.add(i.getAction().substring(i.getAction().lastIndexOf('.') + 1));
                Service manager = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get();
                // The method is looked up on IntentService, where it is declared, so one lookup
                // serves every manager subclass.
                Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                onHandleIntent.setAccessible(true);
                onHandleIntent.invoke(manager, i);
            }
        }
    }

    private View row(int index) {
        // Rows are children of the recycler's first child; getChildAt past the last row returns
        // null, which ends rowTitles.
        return ((ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(index);
    }

    private List<String> rowTitles() {
        List<String> shown = new ArrayList<>();
        for (int i = 0; row(i) != null; i++) {
            shown.add(((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
        }
        return shown;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        run();
    }

    private void menu(int id) throws Exception {
        // clickMenuItem dispatches to the screen's options item handler, and run then lets the
        // service react.
        shadowOf(screen).clickMenuItem(id);
        run();
    }

    /** Long-presses a row as the framework would: builds its context menu and selects the item titled so. */
    private void contextItem(int index, int titleId) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // createContextMenu fills the builder through the row's own context menu listener, as a
        // long press would.
        row(index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Items are matched by their displayed title, so the lookup follows the strings
            // resource.
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(titleId))) {
                screen.onContextItemSelected(menu.getItem(i));
                run();
                return;
            }
        }
        throw new AssertionError("no " + screen.getString(titleId) + " in " + titles[index] + "'s menu");
    }

    private String shared() {
        // Each call consumes the next started activity, so it must directly follow the share that
        // started it.
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private Menu optionsMenu() {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    @Test
    public void openedFromTheLauncherListsTheTitlesAndUpReturns() throws Exception {
        open();
        assertEquals(Arrays.asList(titles), rowTitles());
        menu(android.R.id.home);
        // Up starts MainActivity and finishes the screen.
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aRowTapPlaysAndTheControlsFollowTheService() throws Exception {
        open();
        row(1).performClick();
        run();
        assertTrue(service.isPlaying());
        assertEquals(titles[1], text(R.id.track_title));
        // 200000 ms is 200 s, shown as 3:20.
        assertEquals("3:20", text(R.id.time_total));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(200000, seekBar.getMax());

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        click(R.id.prev);
        assertEquals(titles[0], text(R.id.track_title));
        click(R.id.next);
        // prev went back to track 0, so next returns to track 1; this is checked on the service's
        // title.
        assertEquals(titles[1], service.currentTitle());

        // fromUser is true, so the listener seeks: 61000 ms is 61 s, shown as 1:01.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
        run();
        assertEquals(61000, service.position());
        assertEquals("1:01", text(R.id.time_current));
        assertEquals(61000, seekBar.getProgress());

        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    /** Whether the shuffle button is tinted as the active controls are. */
    private boolean shuffleLit() {
        // The shuffle indicator counts as lit when its color filter equals the play button's.
        return ((ImageView) screen.findViewById(R.id.play)).getColorFilter()
                .equals(((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
    }

    private int repeatIcon() {
        // The resource the repeat indicator's drawable was created from, which tells the one-track
        // icon from the all-tracks icon.
        return shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void shuffleAndRepeatChangeModeIconAndToastAndStaySet() throws Exception {
        open();
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertTrue(shuffleLit());
        assertEquals(Playlist.PlaylistShuffleMode.SHUFFLE, service.getShuffleMode());
        menu(R.id.shuffle_mode_off);
        assertFalse(shuffleLit());
        assertEquals(Playlist.PlaylistShuffleMode.SEQUENTIAL, service.getShuffleMode());
        menu(R.id.shuffle_mode_on);
        assertTrue(shuffleLit());

        // The first tap on repeat switches to repeating the current track.
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());
        assertEquals(Playlist.PlaylistRepeatMode.ONE_TRACK, service.getRepeatMode());
        menu(R.id.repeat_mode_all);
        assertEquals(R.drawable.ic_repeat_black_24dp, repeatIcon());
        assertEquals(Playlist.PlaylistRepeatMode.ALL_TRACKS, service.getRepeatMode());

        // After closing and reopening, the menu checks and the indicators must still show the
        // modes chosen before.
        close();
        open();
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(shuffleLit());
        assertEquals(R.drawable.ic_repeat_black_24dp, repeatIcon());
    }

    @Test
    public void shareSendsListeningTo() throws Exception {
        open();
        // Sharing from a row's context menu and from the options menu both send "Listening to"
        // plus the title; the options menu shares the track just tapped.
        contextItem(1, R.string.audio_context_menu_share);
        assertEquals("Listening to " + titles[1], shared());
        row(0).performClick();
        run();
        menu(R.id.share);
        assertEquals("Listening to " + titles[0], shared());
        if (liveRow >= 0) {
            contextItem(liveRow, R.string.audio_context_menu_share);
            // The live row's share text also carries its stream address.
            assertEquals("Listening to Live Radio http://localhost:8000/live", shared());
        }
    }

    private Dialog trackInfo(int index) throws Exception {
        contextItem(index, R.string.audio_context_menu_track_info);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // Returns null when the view is hidden, so absent tags compare as null.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void trackInfoShowsTitleDescriptionAndTags() throws Exception {
        // Tags are keyed by the asset's offset in the package, which matches the transform set up
        // in setUp, so the screen's retriever finds them whichever descriptor it opens.
        DataSource asset = DataSource.toDataSource("asset@" + app.getAssets().openFd(firstAsset).getStartOffset());
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Doja Cat");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Hot Pink");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        open();
        Dialog dialog = trackInfo(0);
        assertEquals(Arrays.asList(titles[0], firstDescription, "Doja Cat", "Hot Pink", "2019"),
                Arrays.asList(text(dialog, R.id.title_text), text(dialog, R.id.description_text),
                        text(dialog, R.id.artist_text), text(dialog, R.id.album_text), text(dialog, R.id.year_text)));
        if (liveRow >= 0) {
            // Robolectric prepares a managed dialog only when it creates it: a fresh screen shows the next one
            close();
            open();
            dialog = trackInfo(liveRow);
            // The live row shows title and description but neither an artist nor a shoutcast line.
            assertEquals(Arrays.asList("Live Radio", "A live stream", null, null),
                    Arrays.asList(text(dialog, R.id.title_text), text(dialog, R.id.description_text),
                            text(dialog, R.id.artist_text), text(dialog, R.id.shoutcast_text)));
        }
    }

    @Test
    public void recreatedWhileTrackInfoIsReadTheScreenComesBack() throws Exception {
        open();
        // An executor that drops tasks, so tag reading never finishes and its progress dialog
        // stays up.
        ShadowPausedAsyncTask.overrideExecutor(task -> { }); // the tags are still being read
        contextItem(0, R.string.audio_context_menu_track_info);
        // Recreating while that dialog is up is the case under test.
        controller.recreate();
        screen = controller.get();
        screen.showDialog(3); // the framework brings the getting-track-info dialog back; Robolectric does not
        run();
        // The recreated screen must list the same titles again.
        assertEquals(Arrays.asList(titles), rowTitles());
    }

    @Test
    public void setAsSoundAsksForPermissionsThenHandsTheTrackToSetRingtoneService() throws Exception {
        // writing settings is then up to the WRITE_SETTINGS permission, which the app lacks
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_DEFAULT);
        // With the write-settings mode left at its default, the screen first shows a dialog asking
        // for that permission.
        open();
        contextItem(0, R.string.audio_context_menu_ringtone);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request), shadowOf(ask).getMessage());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run();
        // The dialog's positive button sends the user to the write-settings page.
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        // Granting the permission and returning RESULT_OK then leads the screen to request storage
        // access.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        String[] storage = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(storage));
        shadowOf(app).grantPermissions(storage);
        // The request code of the last request is passed back so the screen matches the answer to
        // its own request.
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode, storage,
                new int[] {PackageManager.PERMISSION_GRANTED});
        run();
        contextItem(0, R.string.audio_context_menu_notification_sound);
        contextItem(0, R.string.audio_context_menu_alarm_sound);

        // One intent for each of the three context items, in the order they were chosen.
        assertEquals(3, ringtones.size());
        for (int i = 0; i < 3; i++) {
            AudioItem item = ringtones.get(i).getParcelableExtra(SetRingtoneService.AUDIO_ITEM);
            assertEquals(titles[0], item.title);
            // 1, 2 and 4 are RingtoneManager's ringtone, notification and alarm types, in that
            // order.
            assertEquals(new int[] {1, 2, 4}[i], ringtones.get(i).getIntExtra(SetRingtoneService.RINGTONE_TYPE, 0));
            String folder = ringtones.get(i).getStringExtra(SetRingtoneService.AUDIO_FOLDER);
            // Folder plus '/' plus the item's uri must rebuild the asset path; a null or empty
            // folder leaves the uri on its own.
            assertEquals(firstAsset, (folder == null || folder.isEmpty() ? "" : folder + "/") + item.uri);
        }
        if (liveRow >= 0) {
            contextItem(liveRow, R.string.audio_context_menu_alarm_sound);
            // A live stream is refused with a toast and no intent is started, so the count stays
            // at three.
            assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
            assertEquals(3, ringtones.size());
        }
    }

    @Test
    public void goToCurrentTrackShowsItsToast() throws Exception {
        open();
        menu(R.id.goto_current_track);
        // Nothing has played yet, so the screen answers with a toast.
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    /**
     * C's playlist is an .m3u its PlaylistManager expands and saves; the other screens build theirs from
     * their arrays and offer no Refresh.
     */
    @Test
    public void anExpandablePlaylistIsExpandedSavedRefreshedAndLoaded() throws Exception {
        open();
        // Only C, row 2, has a playlist its manager expands; the other screens offer no Refresh
        // and start no LOAD.
        if (launcherRow != 2) {
            assertNull(optionsMenu().findItem(R.id.refresh));
            assertFalse(managerActions.contains("LOAD"));
            return;
        }
        // On the first open, LOAD is followed by EXPAND, and the expanded playlist ends up saved
        // in the screen's file.
        assertEquals(Arrays.asList("LOAD", "EXPAND"), managerActions);
        assertEquals(Arrays.asList(titles), rowTitles());
        assertTrue(screen.getFileStreamPath("Audioplayer_1594827277_788407daed_playlist.json").exists());

        MenuItem refresh = optionsMenu().findItem(R.id.refresh);
        // Clicking without run shows Refresh's action view while the work is pending; run handles
        // it and the view collapses.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        run();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(Arrays.asList(titles), rowTitles());

        close();
        managerActions.clear();
        open();
        // Reopening starts with LOAD again and no EXPAND follows, yet the same titles are listed.
        assertEquals("LOAD", managerActions.get(0));
        assertFalse(managerActions.contains("EXPAND"));
        assertEquals(Arrays.asList(titles), rowTitles());
    }
}
