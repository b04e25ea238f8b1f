/*
 * Tests the Learn section and its lessons under Robolectric. The tab's category grid loads like
 * Discover's, and LearnItemActivity downloads a category's phrases and sounds, asks whether the
 * user is ready, then reveals one phrase at a time as each is recorded. setUp grants storage and
 * audio recording permission and watches created media players. The helpers open screens, wait for
 * a dialog with a given title, press its buttons and mimic hold-to-record with a long click
 * followed by a touch release. Recording paths are read from the activity's audioRecordedPath
 * field by reflection, and Faults fakes, delays and counts server requests.
 */
package com.telrevio.ligo;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Vibrator;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.telrevio.ligo.Activity.LearnItemActivity;
import com.telrevio.ligo.Activity.MainActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.List;


import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * SpeedMediaPlayer lets the lesson's playback rate be read back from each player.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SpeedMediaPlayer.class)
public class LearnTest {
    private static final String SERVER = System.getProperty("ligo.api");
    @Rule
    public final Faults faults = new Faults();
    private Application app;
    private List<MediaPlayer> players;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // RECORD_AUDIO is granted as well because holding record starts a MediaRecorder; the
        // permission test denies it again.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        players = Screen.watchPlayers();
    }

    /**
     * Every launch loads Discover first, so its rows are awaited before switching; idling then
     * runs the replace transaction.
     */
    private MainActivity openLearnTab() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final RecyclerView discover = (RecyclerView) activity.findViewById(R.id.mRclDiscover);
        Screen.waitUntil(() -> discover.getAdapter().getItemCount() > 0);
        activity.findViewById(R.id.button_learn).performClick();
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    /**
     * The first idle runs any pending transaction, so rcl_learn is found even right after a button
     * click.
     */
    private static RecyclerView grid(MainActivity activity) {
        shadowOf(getMainLooper()).idle();
        final RecyclerView grid = (RecyclerView) activity.findViewById(R.id.rcl_learn);
        Screen.waitUntil(() -> grid.getAdapter().getItemCount() > 0);
        return grid;
    }

    /**
     * Lessons read category_id, not the categoryID the Discover phrase screen uses, and every
     * lesson opened here gets the title Basics whatever its id.
     */
    private LearnItemActivity openLesson(int categoryId) {
        Intent intent = new Intent(app, LearnItemActivity.class)
                .putExtra("category_id", categoryId).putExtra("toolbarTitle", "Basics");
        return Robolectric.buildActivity(LearnItemActivity.class, intent).setup().get();
    }

    /**
     * Both the title and the showing state are matched, because a lesson can show the ready
     * prompt, the leave prompt or the Internet Connection dialog, and the latest dialog may be an
     * old one.
     */
    private static AlertDialog waitForDialog(String title) {
        Screen.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && title.equals(Screen.text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.alertTitle)));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * The click's dismissal and callbacks run on the main looper, so it is idled before anything
     * is checked.
     */
    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Idling lets the adapter lay out newly added rows before the view holder is looked up.
     */
    private static View row(LearnItemActivity lesson, int position) {
        RecyclerView list = (RecyclerView) lesson.findViewById(R.id.rclLearnItem_detail);
        shadowOf(getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * performLongClick starts a recording and the ACTION_UP event ends it, as releasing a held
     * button would.
     */
    private static void record(LearnItemActivity lesson, int position, int button) {
        View view = row(lesson, position).findViewById(button);
        view.performLongClick();
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(getMainLooper()).idle();
    }

    /**
     * One stored recording path per phrase, indexed by row position.
     */
    private static String[] recordings(LearnItemActivity lesson) {
        return ReflectionHelpers.getField(lesson, "audioRecordedPath");
    }

    @Test
    public void theLearnTabDownloadsItsCategoriesIntoATwoColumnGridAndTheNextLaunchReadsTheDatabase() {
        RecyclerView grid = grid(openLearnTab());
        // Two spans make a two-column grid.
        assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        String[] titles = {"Basics", "Numbers", "Travel"};
        assertEquals(titles.length, grid.getAdapter().getItemCount());
        File imageDir = app.getDir("imageDir", Context.MODE_PRIVATE);
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], Screen.text(grid.findViewHolderForAdapterPosition(i).itemView, R.id.textView_title));
            // Image names are the lowercased titles plus .png, so Basics is stored as basics.png.
            assertTrue(new File(imageDir, titles[i].toLowerCase() + ".png").length() > 0);
        }

        Screen.setNetwork(false);
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        again.findViewById(R.id.button_learn).performClick();
        // Offline, the three categories come from the database.
        assertEquals(3, grid(again).getAdapter().getItemCount());
    }

    @Test
    public void withoutNetworkTheRefreshButtonShowsAndLoadsOnceTheNetworkIsBack() {
        Screen.setNetwork(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.button_learn).performClick();
        shadowOf(getMainLooper()).idle();
        Screen.assertRefreshLoadsOnceTheNetworkIsBack(activity, R.id.rcl_learn, 3);
    }

    @Test
    public void anImageListThatCantBeReadOrFailsShowsRefreshAndIsAskedForOnce() {
        // Here the unreadable list comes first and the 500 comes on refresh, the reverse of
        // Discover's order.
        faults.answer("/api/getImagesLearn", 200, "[1]");
        MainActivity activity = openLearnTab();
        final Button refresh = (Button) activity.findViewById(R.id.button_refresh);
        Screen.waitUntil(() -> refresh.getVisibility() == View.VISIBLE);
        Screen.keepRunning(1000);
        assertEquals(1, faults.requests("/api/getImagesLearn"));

        faults.answer("/api/getImagesLearn", 500, "");
        refresh.performClick();
        Screen.keepRunning(1000);
        assertEquals(View.VISIBLE, refresh.getVisibility());
        assertEquals(2, faults.requests("/api/getImagesLearn"));
    }

    @Test
    public void imagesStoredBeforeTheCategoriesAreDownloadedOnce() {
        // Images first and categories a second late: neither is downloaded twice.
        faults.delay("/api/getCategoriesLearn", 1000);
        RecyclerView grid = grid(openLearnTab());
        Screen.keepRunning(1000);
        assertEquals(3, grid.getAdapter().getItemCount());
        assertEquals(1, faults.requests("/api/getCategoriesLearn"));
        assertEquals(1, faults.requests("/api/getImagesLearn"));
    }

    @Test
    public void leavingTheLearnTabBeforeItsImageListArrivesCrashesNothing() {
        faults.delay("/api/getImagesLearn", 1000);
        MainActivity activity = openLearnTab();
        Screen.waitUntil(() -> faults.requests("/api/getImagesLearn") == 1);
        // Switching to Discover removes the Learn fragment while its image list is still pending.
        activity.findViewById(R.id.button_discover).performClick();
        Screen.keepRunning(2000);
        // No Learn image file is requested after the fragment is gone.
        assertEquals(0, faults.requests("/files/basics.png"));
    }

    @Test
    public void tappingACategoryOpensItsLessonWhichAsksIfYouAreReady() {
        MainActivity main = openLearnTab();
        // Position 0 is Basics, which carries category id 4.
        grid(main).findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(LearnItemActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(4, intent.getIntExtra("category_id", 0));
        assertEquals("Basics", intent.getStringExtra("toolbarTitle"));

        LearnItemActivity lesson = Robolectric.buildActivity(LearnItemActivity.class, intent).setup().get();
        // Confirming the ready prompt shows only the first phrase; the progress bar counts
        // revealed phrases out of the lesson's four.
        press(waitForDialog("Are you ready to start?"), DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, ((RecyclerView) lesson.findViewById(R.id.rclLearnItem_detail)).getAdapter().getItemCount());
        assertEquals("Yes", Screen.text(row(lesson, 0), R.id.textView_english));
        assertEquals("បាទ", Screen.text(row(lesson, 0), R.id.textView_khmer));
        assertEquals(1, ((ProgressBar) lesson.findViewById(R.id.progressBar_learn)).getProgress());
        assertEquals(4, ((ProgressBar) lesson.findViewById(R.id.progressBar_learn)).getMax());
        File soundDir = app.getDir("soundDir", Context.MODE_PRIVATE);
        // All four sounds are stored when the lesson opens, not one at a time as phrases are
        // revealed.
        for (String sound : new String[]{"yes.wav", "no.wav", "please.wav", "sorry.wav"}) {
            assertTrue(sound, new File(soundDir, sound).length() > 0);
        }
    }

    @Test
    public void yesWithoutTheRecordPermissionAndNoBothClose() {
        // The permission is denied, so Yes makes the lesson request RECORD_AUDIO.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        LearnItemActivity lesson = openLesson(4);
        press(waitForDialog("Are you ready to start?"), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(lesson).getLastRequestedPermission().requestedPermissions[0]);
        // The denial is delivered by hand; it must show the toast and finish the lesson.
        lesson.onRequestPermissionsResult(29, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("You must allow permission record audio to your mobile device.", ShadowToast.getTextOfLatestToast());
        assertTrue(lesson.isFinishing());

        LearnItemActivity again = openLesson(4);
        // No on the ready prompt also closes the lesson.
        press(waitForDialog("Are you ready to start?"), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(again.isFinishing());
    }

    @Test
    public void holdingRecordRecordsAndReleasingRevealsListenRedoPlayAndNext() throws IOException {
        LearnItemActivity lesson = openLesson(4);
        press(waitForDialog("Are you ready to start?"), DialogInterface.BUTTON_POSITIVE);
        // Each showcase met in the lesson is dismissed in turn, so the check after Play can expect
        // none left.
        Screen.dismissShowcase(lesson, "Record");

        // The long click alone starts recording; the release is sent separately below.
        row(lesson, 0).findViewById(R.id.button_tapRecord).performLongClick();
        MediaRecorder recorder = ReflectionHelpers.getField(lesson, "recorder");
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
        String first = recordings(lesson)[0];
        assertEquals(first, shadowOf(recorder).getOutputPath());
        // Recordings go to an AudioRecorder folder on external storage, and the recorder writes to
        // the same path stored for row 0.
        assertTrue(first.startsWith(new File(Environment.getExternalStorageDirectory(), "AudioRecorder").getPath()));
        assertEquals(View.VISIBLE, lesson.findViewById(R.id.recording).getVisibility());
        // While recording, the indicator is shown and the phone vibrates.
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

        row(lesson, 0).findViewById(R.id.button_tapRecord).dispatchTouchEvent(
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(getMainLooper()).idle();
        // Releasing the button releases the recorder, not only stops it.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
        View item = row(lesson, 0);
        assertEquals(View.GONE, lesson.findViewById(R.id.recording).getVisibility());
        // INVISIBLE keeps the record button's space in the row while the controls take over.
        assertEquals(View.INVISIBLE, item.findViewById(R.id.button_tapRecord).getVisibility());
        assertEquals(View.VISIBLE, item.findViewById(R.id.layout_control).getVisibility());
        assertEquals(View.VISIBLE, item.findViewById(R.id.imageView_play).getVisibility());
        assertEquals(View.VISIBLE, lesson.findViewById(R.id.button_next).getVisibility());
        Screen.dismissShowcase(lesson, "Listen to yourself");
        Screen.dismissShowcase(lesson, "Redo");
        Screen.dismissShowcase(lesson, "Play");
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(Screen.showcase(lesson));

        // Very slow is chosen before playing, so the phrase's sound must play at 0.6.
        shadowOf(lesson).clickMenuItem(R.id.action_rate_very_slow);
        item.findViewById(R.id.imageView_play).performClick();
        MediaPlayer player = players.get(players.size() - 1);
        assertEquals(DataSource.toDataSource(new File(app.getDir("soundDir", Context.MODE_PRIVATE), "yes.wav").getPath()),
                shadowOf(player).getDataSource());
        assertEquals(0.6f, ((SpeedMediaPlayer) Shadow.extract(player)).speed, 0.001f);
        assertTrue(player.isPlaying());

        // Listen plays the user's own recording from its stored path.
        item.findViewById(R.id.button_listen).performClick();
        assertEquals(DataSource.toDataSource(first), shadowOf(players.get(players.size() - 1)).getDataSource());

        // A file is created at the first path so redo has something to delete.
        assertTrue(new File(first).createNewFile());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Redo records again through the same press and release, deleting the first file and
        // storing a new path for row 0.
        record(lesson, 0, R.id.button_redo);
        assertFalse(new File(first).exists());
        assertNotEquals(first, recordings(lesson)[0]);
    }

    @Test
    public void nextRevealsTheFollowingItemsUntilTheEndWhichCloses() {
        LearnItemActivity lesson = openLesson(4);
        press(waitForDialog("Are you ready to start?"), DialogInterface.BUTTON_POSITIVE);
        RecyclerView list = (RecyclerView) lesson.findViewById(R.id.rclLearnItem_detail);
        Button next = (Button) lesson.findViewById(R.id.button_next);
        // For i from 1 to 3, recording row i-1 and pressing Next reveals row i: the count and
        // progress become i+1, view types alternate 1, 0, 1 by i % 2, and Next hides until the new
        // row is recorded; on the fourth row its label becomes End.
        for (int i = 1; i < 4; i++) {
            record(lesson, i - 1, R.id.button_tapRecord);
            next.performClick();
            shadowOf(getMainLooper()).idle();
            assertEquals(i + 1, list.getAdapter().getItemCount());
            assertEquals(i % 2, list.getAdapter().getItemViewType(i));
            assertEquals(i + 1, ((ProgressBar) lesson.findViewById(R.id.progressBar_learn)).getProgress());
            assertEquals(View.INVISIBLE, next.getVisibility());
            assertEquals(i == 3 ? "End" : "Next", next.getText().toString());
        }
        // Recording the last row shows End, and pressing it finishes the lesson.
        record(lesson, 3, R.id.button_tapRecord);
        assertEquals(View.VISIBLE, next.getVisibility());
        next.performClick();
        assertTrue(lesson.isFinishing());
    }

    @Test
    public void leavingMidLessonAsksFirstAndTheRecordingsAreDeletedOnClose() throws IOException {
        LearnItemActivity notStarted = openLesson(4);
        waitForDialog("Are you ready to start?");
        // Back before the ready prompt is answered closes the lesson at once, without asking.
        notStarted.onBackPressed();
        assertTrue(notStarted.isFinishing());

        // No toolbarTitle extra is passed here; the lesson still opens.
        Intent intent = new Intent(app, LearnItemActivity.class).putExtra("category_id", 4);
        ActivityController<LearnItemActivity> controller = Robolectric.buildActivity(LearnItemActivity.class, intent).setup();
        LearnItemActivity lesson = controller.get();
        press(waitForDialog("Are you ready to start?"), DialogInterface.BUTTON_POSITIVE);
        record(lesson, 0, R.id.button_tapRecord);
        File recording = new File(recordings(lesson)[0]);
        // Created by hand so its removal on destroy can be observed.
        assertTrue(recording.createNewFile());

        Toolbar toolbar = (Toolbar) lesson.findViewById(R.id.toolbar_learn_item);
        // The up button is reached by clicking the ImageButton children of the toolbar.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        // No keeps the lesson open; back then asks the same question, and Yes finishes.
        press(waitForDialog("Do you want to leave ?"), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(lesson.isFinishing());
        lesson.onBackPressed();
        press(waitForDialog("Do you want to leave ?"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(lesson.isFinishing());

        controller.pause().stop().destroy();
        // Destroying the lesson deletes the recordings it kept.
        assertFalse(recording.exists());
    }

    @Test
    public void anUnreadableEntryInAnItemOrSoundListDropsThatList() {
        // Lesson 5's item list starts with a number, so the whole list is dropped and no ready
        // prompt follows.
        faults.answer("/api/getItemsByCategory/5", 200, "[1, {\"id\":11,\"category_id\":5,\"english\":\"One\",\"sound\":\"one.wav\"}]");
        openLesson(5);
        Screen.waitUntil(() -> "Error while loading documents".equals(ShadowToast.getTextOfLatestToast()));
        Screen.keepRunning(1000);
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);

        // Category 4's sound list ends with an unreadable entry, so the lesson falls back to the
        // Internet Connection dialog, and yes.wav, listed before it, is never saved.
        faults.answer("/api/getItemSoundsByCategory/4", 200, "[{\"name\":\"yes.wav\",\"url\":\"" + SERVER + "/files/yes.wav\"}, 1]");
        openLesson(4);
        waitForDialog("Internet Connection");
        Screen.keepRunning(1000);
        assertFalse(new File(app.getDir("soundDir", Context.MODE_PRIVATE), "yes.wav").exists());
    }

    @Test
    public void aFailedSoundDownloadOrItemsArrivingLastStartNoNewDownload() {
        // One missing sound fails the download, and the sound list is not fetched again.
        faults.answer("/files/no.wav", 404, "Not found");
        openLesson(4);
        Screen.waitUntil(() -> "Download the content fails".equals(ShadowToast.getTextOfLatestToast()));
        Screen.keepRunning(1000);
        assertEquals(1, faults.requests("/api/getItemSoundsByCategory/4"));

        // With its items arriving late, lesson 5 still reaches its ready prompt with three phrases
        // and asks for its sound list once.
        faults.delay("/api/getItemsByCategory/5", 1000);
        LearnItemActivity lesson = openLesson(5);
        waitForDialog("Are you ready to start?");
        Screen.keepRunning(1000);
        assertEquals(3, ((ProgressBar) lesson.findViewById(R.id.progressBar_learn)).getMax());
        assertEquals(1, faults.requests("/api/getItemSoundsByCategory/5"));
    }

    @Test
    public void aSoundFileThatCantBeWrittenFailsTheDownloadSoTheNextOpenTriesAgain() {
        // The second sound name points into a subdirectory that does not exist, so writing it
        // fails and the next open requests the list again.
        faults.answer("/api/getItemSoundsByCategory/4", 200, "[{\"name\":\"yes.wav\",\"url\":\"" + SERVER + "/files/yes.wav\"},"
                + "{\"name\":\"missing/no.wav\",\"url\":\"" + SERVER + "/files/no.wav\"}]");
        openLesson(4);
        Screen.waitUntil(() -> "Download the content fails".equals(ShadowToast.getTextOfLatestToast()));
        openLesson(4);
        Screen.waitUntil(() -> faults.requests("/api/getItemSoundsByCategory/4") == 2);
    }

    @Test
    public void aLessonNeverOpenedWithoutNetworkAsksForTheInternetAndClosesOnOk() {
        Screen.setNetwork(false);
        // Offline, with nothing stored for category 4, OK on the Internet Connection dialog
        // finishes the lesson.
        LearnItemActivity lesson = openLesson(4);
        press(waitForDialog("Internet Connection"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(lesson.isFinishing());
    }

    @Test
    public void anEmptyLessonShowsTheNoItemPanelAndNoReadyPrompt() {
        // Category 6 has no phrases, so the no-item panel shows and no alert dialog is left
        // showing.
        final LearnItemActivity lesson = openLesson(6);
        Screen.waitUntil(() -> lesson.findViewById(R.id.linearLayout_info_no_item).getVisibility() == View.VISIBLE);
        Dialog latest = ShadowDialog.getLatestDialog();
        assertFalse(latest instanceof AlertDialog && latest.isShowing());
    }
}
