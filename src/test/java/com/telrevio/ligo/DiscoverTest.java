/*
 * Drives the Discover section end to end under Robolectric against the content server whose
 * address comes from the ligo.api property. Each test builds MainActivity or DiscoverItemActivity
 * and uses the Faults rule to fake, delay or count requests by path. It then checks the lists, the
 * files under imageDir and soundDir, and the toasts, dialogs and media players that result. setUp
 * grants storage permission and starts watching created players before any activity exists. The
 * helpers return a list only once its adapter holds rows, and Faults fails any test in which some
 * thread threw an uncaught exception.
 */
package com.telrevio.ligo;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.telrevio.ligo.Activity.DiscoverItemActivity;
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
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.List;


import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * SpeedMediaPlayer is installed as a shadow so the speed-menu test can read back the rate set on
 * each player.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SpeedMediaPlayer.class)
public class DiscoverTest {
    /**
     * Base address of the content server, written into faked sound lists so their entries still
     * point at files on that server.
     */
    private static final String SERVER = System.getProperty("ligo.api");
    /**
     * A new Faults per test instance, so answers, delays and request counts never carry over from
     * one test to the next.
     */
    @Rule
    public final Faults faults = new Faults();
    private Application app;
    private List<MediaPlayer> players;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Granted by default; the permission test denies it again for its own launches.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Watching starts before any activity is built, so every player a tap creates is caught;
        // tests read the last one in the list as the player just started.
        players = Screen.watchPlayers();
    }

    /**
     * setup runs create, start and resume, and the list is handed back only after categories
     * reached the adapter, so callers can read row 0 at once.
     */
    private RecyclerView openDiscover(ActivityController<MainActivity> controller) {
        final RecyclerView list = (RecyclerView) controller.setup().get().findViewById(R.id.mRclDiscover);
        Screen.waitUntil(() -> list.getAdapter().getItemCount() > 0);
        return list;
    }

    /**
     * Opens the phrase screen directly with the same two extras a category tap sends, categoryID
     * and toolbarTitle, as the tap test checks.
     */
    private DiscoverItemActivity openPhrases(int categoryId, String title) {
        Intent intent = new Intent(app, DiscoverItemActivity.class)
                .putExtra("categoryID", categoryId).putExtra("toolbarTitle", title);
        return Robolectric.buildActivity(DiscoverItemActivity.class, intent).setup().get();
    }

    /**
     * The phrase screen reuses the id mRclDiscover for its own list.
     */
    private RecyclerView phrases(DiscoverItemActivity activity) {
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.mRclDiscover);
        Screen.waitUntil(() -> list.getAdapter().getItemCount() > 0);
        return list;
    }

    @Test
    public void firstOpenDownloadsTheCategoriesAndImagesAndTheNextLaunchReadsTheDatabase() {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class);
        final RecyclerView list = openDiscover(first);

        // Three categories, shown in the order the server lists them.
        assertEquals(3, list.getAdapter().getItemCount());
        String[] titles = {"Greetings", "Food", "Shopping"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], Screen.text(list.findViewHolderForAdapterPosition(i).itemView, R.id.textView_title));
        }
        // Image files are saved in the app-private imageDir under the names given by the image
        // list.
        File imageDir = app.getDir("imageDir", Context.MODE_PRIVATE);
        for (String image : new String[]{"greetings.png", "food.png", "shopping.png"}) {
            assertTrue(image, new File(imageDir, image).length() > 0);
        }
        final ImageView thumbnail = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imageView_icon);
        // Waiting for a drawable checks that the stored thumbnail is actually bound to the row,
        // not only written.
        Screen.waitUntil(() -> thumbnail.getDrawable() != null);
        // The first activity is destroyed before going offline, so the second launch can get its
        // three rows only from the database the first one filled.
        first.pause().stop().destroy();

        Screen.setNetwork(false);
        RecyclerView again = openDiscover(Robolectric.buildActivity(MainActivity.class));
        assertEquals(3, again.getAdapter().getItemCount());
        // The refresh button is a sibling of the list; it stays hidden because stored rows count
        // as loaded even with no network.
        assertEquals(View.GONE, ((View) again.getParent()).findViewById(R.id.button_refresh).getVisibility());
    }

    @Test
    public void withoutNetworkTheRefreshButtonShowsAndLoadsOnceTheNetworkIsBack() {
        Screen.setNetwork(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling the main looper lets the fragment finish its start before the helper looks for
        // the refresh button.
        shadowOf(getMainLooper()).idle();
        Screen.assertRefreshLoadsOnceTheNetworkIsBack(activity, R.id.mRclDiscover, 3);
    }

    @Test
    public void aDeniedOrInterruptedStoragePermissionClosesTheApp() {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The denial is delivered straight to the section fragment in the container; it must show
        // the toast and mark the activity as finishing.
        activity.getFragmentManager().findFragmentById(R.id.container).onRequestPermissionsResult(29,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("You must allow permission record audio to your mobile device.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());

        MainActivity interrupted = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Empty result arrays are what Android delivers when the permission request is
        // interrupted, and that case must close the app too.
        interrupted.getFragmentManager().findFragmentById(R.id.container).onRequestPermissionsResult(29, new String[0], new int[0]);
        assertTrue(interrupted.isFinishing());
    }

    @Test
    public void anImageListThatFailsOrCantBeReadShowsRefreshAndIsAskedForOnce() {
        // Faults answers the Discover image list with status 500 and an empty body.
        faults.answer("/api/getImagesDiscovery", 500, "");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final Button refresh = (Button) activity.findViewById(R.id.button_refresh);
        Screen.waitUntil(() -> refresh.getVisibility() == View.VISIBLE);
        // Running on for a second lets any automatic retry reach the request count; a count of one
        // means a failure does not loop.
        Screen.keepRunning(1000);
        assertEquals(1, faults.requests("/api/getImagesDiscovery"));

        // Valid JSON whose only entry is a number rather than an image object must fail the same
        // way.
        faults.answer("/api/getImagesDiscovery", 200, "[1]");
        refresh.performClick();
        Screen.keepRunning(1000);
        assertEquals(View.VISIBLE, refresh.getVisibility());
        // Each refresh click asks exactly once more, and the unreadable answer leaves refresh
        // visible.
        assertEquals(2, faults.requests("/api/getImagesDiscovery"));
    }

    @Test
    public void imagesStoredBeforeTheCategoriesAreDownloadedOnce() {
        // Holding the categories back a second lets the image list and its files finish first, the
        // other arrival order.
        faults.delay("/api/getCategoriesDiscover", 1000);
        RecyclerView list = openDiscover(Robolectric.buildActivity(MainActivity.class));
        Screen.keepRunning(1000);
        assertEquals(3, list.getAdapter().getItemCount());
        // One request each: categories arriving last must not restart either download.
        assertEquals(1, faults.requests("/api/getCategoriesDiscover"));
        assertEquals(1, faults.requests("/api/getImagesDiscovery"));
    }

    @Test
    public void leavingDiscoverBeforeItsImageListArrivesCrashesNothingAndEndsItsRequestThreads() {
        // Baseline count of Volley dispatcher threads taken before the activity exists; the final
        // wait expects the count back at or below it.
        long threads = requestThreads();
        faults.delay("/api/getImagesDiscovery", 1000);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The activity is destroyed only after the delayed image request went out, so its answer
        // arrives after the screen is gone.
        Screen.waitUntil(() -> faults.requests("/api/getImagesDiscovery") == 1);
        controller.pause().stop().destroy();
        Screen.keepRunning(2000);
        // No image file is requested for a destroyed screen.
        assertEquals(0, faults.requests("/files/greetings.png"));
        // The request queue's dispatcher threads must end rather than pile up across launches.
        Screen.waitUntil(() -> requestThreads() <= threads);
    }

    private static long requestThreads() {
        // Volley runs each dispatcher as a NetworkDispatcher thread, so they are counted by class
        // name.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getClass().getName().equals("com.android.volley.NetworkDispatcher")).count();
    }

    @Test
    public void tappingACategoryOpensItsPhrasesAndTappingAPhrasePlaysItsSound() {
        RecyclerView categories = openDiscover(Robolectric.buildActivity(MainActivity.class));
        // Position 1 is Food, the second category, whose id is 2.
        categories.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(DiscoverItemActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(2, intent.getIntExtra("categoryID", 0));
        assertEquals("Food", intent.getStringExtra("toolbarTitle"));

        // Robolectric only records the started intent, so it is replayed into a new activity by
        // hand.
        DiscoverItemActivity food = Robolectric.buildActivity(DiscoverItemActivity.class, intent).setup().get();
        RecyclerView list = phrases(food);
        assertEquals(3, list.getAdapter().getItemCount());
        // Phrases follow the server order, with Rice in row 1.
        View rice = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Rice", Screen.text(rice, R.id.textView_english_text));
        assertEquals("បាយ", Screen.text(rice, R.id.textView_khmer_text));
        assertEquals("bay", Screen.text(rice, R.id.textView_phonetic));
        // All three Food sounds are stored in soundDir as soon as the category opens, before any
        // tap.
        File soundDir = app.getDir("soundDir", Context.MODE_PRIVATE);
        for (String sound : new String[]{"water.wav", "rice.wav", "delicious.wav"}) {
            assertTrue(sound, new File(soundDir, sound).length() > 0);
        }

        // Each tap creates a new MediaPlayer on the stored file, so the last watched player is the
        // one to check.
        rice.performClick();
        MediaPlayer player = players.get(players.size() - 1);
        assertEquals(DataSource.toDataSource(new File(soundDir, "rice.wav").getPath()), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());

        // A second category opened through the same helpers shows its own three phrases.
        RecyclerView greetings = phrases(openPhrases(1, "Greetings"));
        assertEquals(3, greetings.getAdapter().getItemCount());
        assertEquals("Hello", Screen.text(greetings.findViewHolderForAdapterPosition(0).itemView, R.id.textView_english_text));
    }

    @Test
    public void anUnreadableEntryInAnItemOrSoundListDropsThatList() {
        // The number as the first entry makes the whole item list unreadable, so the valid entry
        // after it must not be shown on its own.
        faults.answer("/api/getItemsByCategory/2", 200, "[1, {\"id\":4,\"category_id\":2,\"english\":\"Water\",\"sound\":\"water.wav\"}]");
        final DiscoverItemActivity food = openPhrases(2, "Food");
        // The toast comes first; the extra second confirms no later load fills the list.
        Screen.waitUntil(() -> "Error while loading documents".equals(ShadowToast.getTextOfLatestToast()));
        Screen.keepRunning(1000);
        assertEquals(0, ((RecyclerView) food.findViewById(R.id.mRclDiscover)).getAdapter().getItemCount());

        // Here the unreadable entry comes last, after a valid sound, so the valid entry before it
        // must not be saved either; hello.wav must stay absent.
        faults.answer("/api/getItemSoundsByCategory/1", 200, "[{\"name\":\"hello.wav\",\"url\":\"" + SERVER + "/files/hello.wav\"}, 1]");
        openPhrases(1, "Greetings");
        Screen.waitUntil(() -> "Error while loading sound".equals(ShadowToast.getTextOfLatestToast()));
        Screen.keepRunning(1000);
        // With the sound list dropped, the screen falls back to the Internet Connection dialog.
        assertEquals("Internet Connection", Screen.text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.alertTitle));
        assertFalse(new File(app.getDir("soundDir", Context.MODE_PRIVATE), "hello.wav").exists());
    }

    @Test
    public void aFailedSoundDownloadOrItemsArrivingLastStartNoNewDownload() {
        // A 404 for one sound file fails the download for the whole category.
        faults.answer("/files/thank_you.wav", 404, "Not found");
        openPhrases(1, "Greetings");
        Screen.waitUntil(() -> "Download the content fails".equals(ShadowToast.getTextOfLatestToast()));
        Screen.keepRunning(1000);
        // The sound list is fetched only once, even after the failure.
        assertEquals(1, faults.requests("/api/getItemSoundsByCategory/1"));

        // Delaying the item list lets the sounds finish first; items arriving last must not
        // request the sound list again.
        faults.delay("/api/getItemsByCategory/2", 1000);
        RecyclerView food = phrases(openPhrases(2, "Food"));
        Screen.keepRunning(1000);
        assertEquals(3, food.getAdapter().getItemCount());
        assertEquals(1, faults.requests("/api/getItemSoundsByCategory/2"));
    }

    @Test
    public void aSoundFileThatCantBeWrittenFailsTheDownloadSoTheNextOpenTriesAgain() {
        // The second name contains a subdirectory that does not exist under soundDir, so that file
        // cannot be written.
        faults.answer("/api/getItemSoundsByCategory/1", 200, "[{\"name\":\"hello.wav\",\"url\":\"" + SERVER + "/files/hello.wav\"},"
                + "{\"name\":\"missing/thank_you.wav\",\"url\":\"" + SERVER + "/files/thank_you.wav\"}]");
        openPhrases(1, "Greetings");
        Screen.waitUntil(() -> "Download the content fails".equals(ShadowToast.getTextOfLatestToast()));
        // A failed download is not remembered as done, so a second open fetches the sound list
        // again.
        openPhrases(1, "Greetings");
        Screen.waitUntil(() -> faults.requests("/api/getItemSoundsByCategory/1") == 2);
    }

    @Test
    public void aCategoryNeverOpenedWithoutNetworkAsksForTheInternetAndClosesOnOk() {
        Screen.setNetwork(false);
        // Offline, with nothing stored for category 1, only the dialog can be shown.
        DiscoverItemActivity activity = openPhrases(1, "Greetings");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Internet Connection", Screen.text(dialog.getWindow().getDecorView(), R.id.alertTitle));
        // OK finishes the activity once the main looper runs the click.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anEmptyCategoryShowsTheNoItemPanel() {
        // Shopping, category 3, has no phrases on the server.
        final DiscoverItemActivity activity = openPhrases(3, "Shopping");
        Screen.waitUntil(() -> activity.findViewById(R.id.linearLayout_info_no_item).getVisibility() == View.VISIBLE);
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.mRclDiscover)).getAdapter().getItemCount());
    }

    @Test
    public void theSpeedMenuStoresTheRateChecksItNextTimeAndPlaysAtIt() {
        DiscoverItemActivity activity = openPhrases(1, "Greetings");
        View hello = phrases(activity).findViewHolderForAdapterPosition(0).itemView;
        // The items are clicked in this order so each step changes the stored value; stored and
        // speeds give the expected preference string and player rate at the same index, so very
        // slow stores "0" and plays at 0.6.
        int[] items = {R.id.action_rate_slow, R.id.action_rate_very_slow, R.id.action_rate_normal};
        String[] stored = {"1", "0", "2"};
        float[] speeds = {0.8f, 0.6f, 1f};
        for (int i = 0; i < items.length; i++) {
            shadowOf(activity).clickMenuItem(items[i]);
            assertEquals(stored[i], PreferenceManager.getDefaultSharedPreferences(app).getString("key_speech_rate", null));
            // A fresh menu filled by onCreateOptionsMenu shows whether the stored rate is read
            // back as the checked item.
            Menu menu = new RoboMenu(app);
            activity.onCreateOptionsMenu(menu);
            assertTrue(menu.findItem(items[i]).isChecked());

            // Each tap plays through a new player, which must carry the rate just chosen.
            hello.performClick();
            MediaPlayer player = players.get(players.size() - 1);
            assertEquals(speeds[i], ((SpeedMediaPlayer) Shadow.extract(player)).speed, 0.001f);
        }
    }

    @Test
    public void theCategoryAndPhraseShowcasesShowOnceAndNotAgainAfterDismissal() {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class);
        openDiscover(first);
        // Dismissing the Discover showcase once must keep it from appearing on a later launch.
        Screen.dismissShowcase(first.get(), "Discover");
        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class);
        openDiscover(second);
        // Idling a second lets any delayed showcase appear before the check that none is shown.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(Screen.showcase(second.get()));

        // The phrase screen has its own Listen showcase, which follows the same show-once rule.
        DiscoverItemActivity greetings = openPhrases(1, "Greetings");
        phrases(greetings);
        Screen.dismissShowcase(greetings, "Listen");
        DiscoverItemActivity again = openPhrases(1, "Greetings");
        phrases(again);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(Screen.showcase(again));
    }
}
