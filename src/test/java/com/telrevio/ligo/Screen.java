package com.telrevio.ligo;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: waiting on the main looper, reading views, and turning the network off
 * and on again.
 */
final class Screen {
    private static NetworkInfo network;

    private Screen() {
    }

    /** Runs the main looper until the condition holds: Volley and AsyncTask results arrive on it. */
    static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting");
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Keeps the main looper running for a while, so that what the app does next has happened. */
    static void keepRunning(long millis) {
        final long end = System.currentTimeMillis() + millis;
        waitUntil(() -> System.currentTimeMillis() > end);
    }

    /** The row at the position, scrolled into view. */
    static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The showcase overlay on the activity, or null when none shows. */
    static MaterialShowcaseView showcase(Activity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof MaterialShowcaseView) {
                return (MaterialShowcaseView) decor.getChildAt(i);
            }
        }
        return null;
    }

    /** Dismisses the showcase that shows after its delay, checking its title. */
    static void dismissShowcase(Activity activity, String title) {
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        MaterialShowcaseView showcase = showcase(activity);
        assertNotNull(title, showcase);
        ViewGroup panel = (ViewGroup) showcase.getChildAt(0);
        assertEquals(title, ((TextView) panel.getChildAt(0)).getText().toString());
        panel.getChildAt(2).performClick();
        assertNull(showcase(activity));
    }

    /** Stands in for the device's player and collects every player the app creates. */
    static List<MediaPlayer> watchPlayers() {
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        return players;
    }

    /**
     * For a section opened with the network off: the toast and the refresh button show, and once
     * the network is back refresh loads the list.
     */
    static void assertRefreshLoadsOnceTheNetworkIsBack(Activity activity, int listId, int count) {
        assertEquals("Can't connect to internet right now", ShadowToast.getTextOfLatestToast());
        Button refresh = (Button) activity.findViewById(R.id.button_refresh);
        assertEquals(View.VISIBLE, refresh.getVisibility());
        setNetwork(true);
        refresh.performClick();
        final RecyclerView list = (RecyclerView) activity.findViewById(listId);
        waitUntil(() -> list.getAdapter().getItemCount() == count);
        assertEquals(View.GONE, refresh.getVisibility());
    }

    static void setNetwork(boolean on) {
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        if (network == null) {
            network = manager.getActiveNetworkInfo();
        }
        shadowOf(manager).setActiveNetworkInfo(on ? network : null);
    }
}
