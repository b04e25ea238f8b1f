/*
 * Tests the Do and Don't section. Each test opens MainActivity, waits for the Discover rows so the
 * launch load has finished, then taps button_do_and_dont and reads the norm list mRclDoNDont.
 * Faults fails or delays getNorms and getImagesNorm and counts their requests. Images are checked
 * as files in imageDir, and spoken text is read from Robolectric's TextToSpeech shadow.
 */
package com.telrevio.ligo;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.telrevio.ligo.Activity.MainActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.util.Locale;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DoAndDontTest {
    @Rule
    public final Faults faults = new Faults();
    private Application app;

    @Before
    public void grantStorage() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Discover's rows are awaited first so the switch happens on a started screen; idling the main
     * looper runs the replace transaction so mRclDoNDont exists before it is looked up.
     */
    private static MainActivity openDoAndDont(ActivityController<MainActivity> controller) {
        MainActivity activity = controller.setup().get();
        final RecyclerView discover = (RecyclerView) activity.findViewById(R.id.mRclDiscover);
        Screen.waitUntil(() -> discover.getAdapter().getItemCount() > 0);
        activity.findViewById(R.id.button_do_and_dont).performClick();
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    private static RecyclerView norms(MainActivity activity) {
        final RecyclerView norms = (RecyclerView) activity.findViewById(R.id.mRclDoNDont);
        Screen.waitUntil(() -> norms.getAdapter().getItemCount() > 0);
        return norms;
    }

    @Test
    public void firstOpenDownloadsTheNormsAndListsThemInTheirLayoutsAndTheNextLaunchReadsTheDatabase() {
        RecyclerView norms = norms(openDoAndDont(Robolectric.buildActivity(MainActivity.class)));
        String[] titles = {"Greet with the sampeah", "Dress modestly at temples", "Touch someone's head", "Point your feet at people"};
        String[] images = {"sampeah.png", "temple.png", "head.png", "feet.png"};
        assertEquals(titles.length, norms.getAdapter().getItemCount());
        File imageDir = app.getDir("imageDir", Context.MODE_PRIVATE);
        for (int i = 0; i < titles.length; i++) {
            View row = Screen.row(norms, i);
            assertEquals(titles[i], Screen.text(row, R.id.textView_title));
            // The first two norms are dos and the last two are don'ts, so the label follows each
            // norm's type.
            assertEquals(i < 2 ? "Do" : "Don't", Screen.text(row, R.id.textView_doNdont));
            assertTrue(new File(imageDir, images[i]).length() > 0);
        }
        assertEquals("Press your palms together at chest height and bow a little.",
                Screen.text(Screen.row(norms, 0), R.id.textView_detail));
        // Waiting for a drawable checks that the row's stored image is actually shown.
        final ImageView image = Screen.row(norms, 0).findViewById(R.id.imageView_doNdont);
        Screen.waitUntil(() -> image.getDrawable() != null);

        // Offline, the second launch can only take its four norms from the database.
        Screen.setNetwork(false);
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        again.findViewById(R.id.button_do_and_dont).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(4, norms(again).getAdapter().getItemCount());
    }

    @Test
    public void withoutNetworkTheRefreshButtonShowsAndLoadsOnceTheNetworkIsBack() {
        Screen.setNetwork(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.button_do_and_dont).performClick();
        shadowOf(getMainLooper()).idle();
        Screen.assertRefreshLoadsOnceTheNetworkIsBack(activity, R.id.mRclDoNDont, 4);
    }

    @Test
    public void failingRequestsShowRefreshAndAreAskedForOnce() {
        // Both lists fail with 500, and each must be asked for exactly once, with no automatic
        // retry.
        faults.answer("/api/getNorms", 500, "");
        faults.answer("/api/getImagesNorm", 500, "");
        MainActivity activity = openDoAndDont(Robolectric.buildActivity(MainActivity.class));
        final Button refresh = (Button) activity.findViewById(R.id.button_refresh);
        Screen.waitUntil(() -> refresh.getVisibility() == View.VISIBLE);
        Screen.keepRunning(1000);
        assertEquals(1, faults.requests("/api/getNorms"));
        assertEquals(1, faults.requests("/api/getImagesNorm"));
    }

    @Test
    public void imagesStoredBeforeTheNormsAreDownloadedOnce() {
        // Delaying the norms lets the images finish first; nothing is requested twice, and refresh
        // stays hidden.
        faults.delay("/api/getNorms", 1000);
        MainActivity activity = openDoAndDont(Robolectric.buildActivity(MainActivity.class));
        RecyclerView norms = norms(activity);
        Screen.keepRunning(1000);
        assertEquals(4, norms.getAdapter().getItemCount());
        assertEquals(1, faults.requests("/api/getNorms"));
        assertEquals(1, faults.requests("/api/getImagesNorm"));
        assertEquals(View.GONE, activity.findViewById(R.id.button_refresh).getVisibility());
    }

    @Test
    public void tappingARowsPlayIconSpeaksItsTypeTitleAndDescriptionAlsoAfterLeavingAndComingBack() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        RecyclerView norms = norms(openDoAndDont(controller));
        // The last created TextToSpeech belongs to the section; success is reported through its
        // stored init listener, after which the language must be US English.
        TextToSpeech speech = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(speech).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(Locale.US, shadowOf(speech).getCurrentLanguage());

        Screen.row(norms, 0).findViewById(R.id.imageView_playBack).performClick();
        // The spoken text joins a number, the title and the description with full stops.
        assertEquals("1. Greet with the sampeah. Press your palms together at chest height and bow a little.",
                shadowOf(speech).getLastSpokenText());
        Screen.row(norms, 2).findViewById(R.id.imageView_playBack).performClick();
        assertEquals("2. Touch someone's head. The head is the most respected part of the body.",
                shadowOf(speech).getLastSpokenText());
        // QUEUE_FLUSH means each tap cuts off whatever was still being spoken.
        assertEquals(TextToSpeech.QUEUE_FLUSH, shadowOf(speech).getQueueMode());

        // A pause and resume must leave a working speech engine, so a row tapped afterwards is
        // still spoken.
        controller.pause().resume();
        Screen.row(norms, 1).findViewById(R.id.imageView_playBack).performClick();
        assertEquals("1. Dress modestly at temples. Cover your shoulders and knees when you visit a pagoda.",
                shadowOf(speech).getLastSpokenText());
    }
}
