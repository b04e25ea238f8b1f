package com.telrevio.ligo;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.telrevio.ligo.Activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DiscoverTest {
    private Application app;

    @Before
    public void grantStorage() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void firstOpenDownloadsTheDiscoverCategoriesAndTheirImages() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.mRclDiscover);
        Wait.until(() -> list.getAdapter().getItemCount() > 0);

        assertEquals(3, list.getAdapter().getItemCount());
        String[] titles = {"Greetings", "Food", "Shopping"};
        for (int i = 0; i < titles.length; i++) {
            TextView title = list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.textView_title);
            assertEquals(titles[i], title.getText().toString());
        }
        File imageDir = app.getDir("imageDir", Context.MODE_PRIVATE);
        for (String image : new String[]{"greetings.png", "food.png", "shopping.png"}) {
            assertTrue(image, new File(imageDir, image).length() > 0);
        }
    }
}
