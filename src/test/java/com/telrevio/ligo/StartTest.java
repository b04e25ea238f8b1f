package com.telrevio.ligo;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.telrevio.ligo.Activity.DiscoverItemActivity;
import com.telrevio.ligo.Activity.MainActivity;
import com.telrevio.ligo.Database.DbManager;
import com.telrevio.ligo.Fragment.DiscoverFragment;
import com.telrevio.ligo.Fragment.DoAndDontFragment;
import com.telrevio.ligo.Fragment.LearnFragment;
import com.telrevio.ligo.Model.Item;
import com.telrevio.ligo.Utils.OfflineManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private Application app;

    @Before
    public void grantStorage() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void startOpensDiscoverAndEachButtonShowsItsSection() {
        Screen.setNetwork(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        assertSection(activity, DiscoverFragment.class, R.id.mRclDiscover);
        assertEquals("Can't connect to internet right now", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.button_learn).performClick();
        shadowOf(getMainLooper()).idle();
        assertSection(activity, LearnFragment.class, R.id.rcl_learn);

        activity.findViewById(R.id.button_do_and_dont).performClick();
        shadowOf(getMainLooper()).idle();
        assertSection(activity, DoAndDontFragment.class, R.id.mRclDoNDont);

        activity.findViewById(R.id.button_discover).performClick();
        shadowOf(getMainLooper()).idle();
        assertSection(activity, DiscoverFragment.class, R.id.mRclDiscover);
    }

    private void assertSection(MainActivity activity, Class<?> fragment, int listId) {
        assertTrue(fragment.isInstance(activity.getFragmentManager().findFragmentById(R.id.container)));
        assertTrue(activity.findViewById(listId).isShown());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_refresh).getVisibility());
    }

    @Test
    public void phraseScreenListsTheStoredItemsOfItsCategory() {
        new DbManager(app).initItem(new Item[]{
                new Item(2, 5, "Thank you", "អរគុណ", "arkun", "thanks.wav"),
                new Item(1, 5, "Hello", "សួស្តី", "suostei", "hello.wav"),
                new Item(3, 6, "Water", "ទឹក", "tuk", "water.wav")});
        OfflineManager offlineManager = new OfflineManager(app);
        offlineManager.setOfflineKey("KEY_ITEM_CAT_5");
        offlineManager.setOfflineKey("KEY_ITEM_SOUND_CAT_5");
        Intent intent = new Intent(app, DiscoverItemActivity.class)
                .putExtra("categoryID", 5).putExtra("toolbarTitle", "Greetings");

        DiscoverItemActivity activity = Robolectric.buildActivity(DiscoverItemActivity.class, intent).setup().get();
        shadowOf(getMainLooper()).idle();

        assertEquals("Greetings", ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.mRclDiscover);
        assertEquals(2, list.getAdapter().getItemCount());
        View first = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Hello", ((TextView) first.findViewById(R.id.textView_english_text)).getText().toString());
        assertEquals("សួស្តី", ((TextView) first.findViewById(R.id.textView_khmer_text)).getText().toString());
        assertEquals("suostei", ((TextView) first.findViewById(R.id.textView_phonetic)).getText().toString());
        View second = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Thank you", ((TextView) second.findViewById(R.id.textView_english_text)).getText().toString());
    }
}
