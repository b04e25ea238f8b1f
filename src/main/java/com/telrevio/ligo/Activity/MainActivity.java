/*
 * Hosts the app's three sections in one container. onCreate wires the three section buttons to
 * onClick and shows Discover on a first start. Each click builds a new section fragment, and
 * showSection swaps it in with a single replace transaction. No state is kept between clicks; the
 * fragment manager holds whichever section is showing.
 */
package com.telrevio.ligo.Activity;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.telrevio.ligo.Fragment.DiscoverFragment;
import com.telrevio.ligo.Fragment.DoAndDontFragment;
import com.telrevio.ligo.Fragment.LearnFragment;
import com.telrevio.ligo.R;

/**
 * Launcher activity: shows one of the three sections in its container, Discover first, and
 * switches section with the button of each.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        findViewById(R.id.button_discover).setOnClickListener(this);
        findViewById(R.id.button_learn).setOnClickListener(this);
        findViewById(R.id.button_do_and_dont).setOnClickListener(this);
        // With a saved state the fragment manager restores the section that was showing, and
        // adding Discover here would replace it with Discover.
        if (savedInstanceState == null) {
            showSection(new DiscoverFragment());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_learn:
                showSection(new LearnFragment());
                break;
            case R.id.button_do_and_dont:
                showSection(new DoAndDontFragment());
                break;
            // Any other id, button_discover included, falls back to Discover.
            default:
                showSection(new DiscoverFragment());
        }
    }

    /**
     * replace removes every fragment in R.id.container before adding the new one, so sections
     * never stack; commit schedules the change rather than running it at once.
     */
    private void showSection(Fragment fragment) {
        getFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }
}
