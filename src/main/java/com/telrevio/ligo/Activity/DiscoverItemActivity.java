/*
 * Shows the items of one category and plays each item's sound when its row is tapped, keeping the
 * item data and the sound files on the device after a first download. onCreate binds views, builds
 * the flag keys for the category and, once storage permission is settled, calls
 * loadDiscoverDetailFromDB. That method picks a path from two saved flags: read the database,
 * fetch sounds only, or fetch items and sounds over the network. The sound download runs in
 * SaveSoundFromUrlAsyncTask, whose completion sets the sound flag and calls
 * loadDiscoverDetailFromDB again. Taps then play the stored files through one shared MediaPlayer
 * under transient audio focus.
 */
package com.telrevio.ligo.Activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;
import com.telrevio.ligo.Adapter.DiscoverItemDetailAdapter;
import com.telrevio.ligo.Database.DbManager;
import com.telrevio.ligo.Model.DiscoverItemDetail;
import com.telrevio.ligo.Model.Item;
import com.telrevio.ligo.Model.SoundURL;
import com.telrevio.ligo.R;
import com.telrevio.ligo.Utils.CONFIG;
import com.telrevio.ligo.Utils.OfflineManager;
import com.telrevio.ligo.Utils.RecyclerViewItemClickListener;
import com.telrevio.ligo.Utils.Utility;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Displays the list of discoveryItem of selected DiscoveryCat and handles the logic when user taps
 * a specific item will hear the sound of this item.
 */

public class DiscoverItemActivity extends AppCompatActivity implements RecyclerViewItemClickListener {

    // Declare constants
    private static final String LOG_TAG = DiscoverItemActivity.class.getSimpleName();
    /**
     * Request code handed to requestPermissions and matched again in onRequestPermissionsResult;
     * any value works as long as the two places agree.
     */
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 29;

    @BindView(R.id.toolbar_discover_item)
    Toolbar mToolbar;
    @BindView(R.id.mRclDiscover)
    RecyclerView mRecyclerView;
    @BindView(R.id.toolbar_title)
    TextView textView_toolbar_title;
    @BindView(R.id.linearLayout_info_no_item)
    LinearLayout linearLayout_info_no_item;
    /**
     * Category read from the intent extra categoryID, 0 when the extra is absent; it selects the
     * server rows, the database rows and the per-category flag keys.
     */
    private int categoryId;
    private String toolbarTitle;
    private DiscoverItemDetailAdapter discoverAdapter;
    /**
     * Backing list for the adapter, replaced with the database result in loadDiscoverDetailFromDB;
     * onRecyclerViewItemClick indexes into this field, so it has to be the same list the adapter
     * was last given.
     */
    private ArrayList<DiscoverItemDetail> discoverItemDetails = new ArrayList<>();

    private AudioManager mAudioManager;
    /**
     * Player for the current tap, or null when nothing is set up; releaseMediaPlayer puts it back
     * to null after every release.
     */
    private MediaPlayer mMediaPlayer;

    private DbManager dbManager;
    private OfflineManager offlineManager;
    /**
     * Per-category flag keys for OfflineManager, suffixed with categoryId in onCreate, so category
     * 7 gives KEY_ITEM_CAT_7 and KEY_ITEM_SOUND_CAT_7. The item key is set once items are saved to
     * the database, the sound key once the download task reports success.
     */
    private String KEY_DIS_ITEM = "KEY_ITEM_CAT_";
    private String KEY_DIS_ITEM_SOUND = "KEY_ITEM_SOUND_CAT_";
    /**
     * Filled by the sound-URL response and handed as varargs to the download task.
     */
    private SoundURL soundURLs[]; //List of Sound URL to be downloaded
    /**
     * Kept so onDestroy can cancel a download that is still running.
     */
    private SaveSoundFromUrlAsyncTask saveSoundFromUrlAsyncTask = null;
    private RequestQueue requestQueue;
    /**
     * Created by initProgressDialog before either network branch starts; the error handlers and
     * the task callbacks dismiss or advance this same dialog, and it stays null when the data is
     * already on the device.
     */
    private ProgressDialog progress;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before ButterKnife.bind, because binding looks the views up in
        // it.
        setContentView(R.layout.activity_item_discover);

        //Binding xml
        ButterKnife.bind(this);

        //Hide title of parent toolbar
        mToolbar.setTitle("");
        setSupportActionBar(mToolbar);

        //Show the up navigation button in the toolbar
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        //Create LinearLayoutManager
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(layoutManager);

        //Retrieve Intent: statement
        toolbarTitle = getIntent().getStringExtra("toolbarTitle");
        // A missing extra falls back to 0, which is then used for the requests and keys like any
        // other id.
        categoryId = getIntent().getIntExtra("categoryID", 0);

        Utility.showLog(LOG_TAG, "Category_id = " + categoryId);

        textView_toolbar_title.setText(toolbarTitle);

        //Customize key to save in offline
        KEY_DIS_ITEM = KEY_DIS_ITEM + categoryId;
        // Done once here; every later read of the two keys relies on the suffix already being
        // present.
        KEY_DIS_ITEM_SOUND = KEY_DIS_ITEM_SOUND + categoryId;

        //Bind the adapter and receive its item clicks in this activity
        discoverAdapter = new DiscoverItemDetailAdapter(discoverItemDetails, this);
        discoverAdapter.setRecyclerViewItemClickListener(this);
        // The adapter starts with the empty list; rows appear only after loadDiscoverDetailFromDB
        // hands it the database result.
        mRecyclerView.setAdapter(discoverAdapter);

        //Init manager
        dbManager = new DbManager(this);
        offlineManager = new OfflineManager(this);
        requestQueue = Volley.newRequestQueue(this);

        //Close the activity when the toolbar navigation button is clicked
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //Create and setup AudioManager
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        //For android API 23
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.i(LOG_TAG, "Device vision > M");

            //Here, this is the current activity
            if (ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                Log.i(LOG_TAG, "Request for the permission");
                // Loading waits for the user's answer, which arrives in
                // onRequestPermissionsResult; before API 23 the permission is granted at install
                // time, so the else branch below loads straight away.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
            } else {
                Log.i(LOG_TAG, "Already granted access");
                loadDiscoverDetailFromDB();
            }
        } else{
            loadDiscoverDetailFromDB();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Utility.showLog(LOG_TAG, "Permission Granted");
                    loadDiscoverDetailFromDB();
                } else {
                    Utility.showLog(LOG_TAG, "Permission Failed");
                    Toast.makeText(this, "You must allow permission record audio to your mobile device.", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        }
    }

    /**
     * Chooses where the data comes from using the two flags: both set reads items from DbManager;
     * the item flag alone downloads only the sounds; no item flag fetches items and sounds
     * together. Whichever of the item save and the download task ends last, with both stored,
     * calls this method again to show the items; a failure starts nothing new.
     */
    private void loadDiscoverDetailFromDB() {
        /** Check if exist data from offline*/
        if (offlineManager.getOfflineValueOfKey(KEY_DIS_ITEM)) {
            if (offlineManager.getOfflineValueOfKey(KEY_DIS_ITEM_SOUND)) {
                Log.i(LOG_TAG + "|Key_Pref:", KEY_DIS_ITEM);

                //Pass ArrayList<DiscoverItemDetail> to adapter to bind to view
                discoverItemDetails = dbManager.getItemByCategory(categoryId);
                // The DbManager is closed right after the query it served.
                dbManager.close();
                discoverAdapter.setDiscoverItemDetail(discoverItemDetails);

                // An empty result shows the no-item panel; the download branches hide it before
                // fetching.
                if (discoverItemDetails.size() < 1) {
                    linearLayout_info_no_item.setVisibility(View.VISIBLE);
                }
            } else {
                Log.i(LOG_TAG, "Key to download is not existed");

                // Without a connection nothing can be fetched, so forceInternetDialog is shown and
                // its OK button closes the activity.
                if (isNetworkAvailable()) {
                    initProgressDialog();
                    saveSoundFromServerToInternal();
                    linearLayout_info_no_item.setVisibility(View.GONE);
                } else {
                    forceInternetDialog();
                }
            }
        } else { //First time to load data (Checking network)
            if (isNetworkAvailable()) {
                initProgressDialog();
                // The two requests are queued independently: items reach the database through
                // initDatabaseItem, sounds reach storage through the download task, and neither
                // waits for the other.
                getItemsFromServer(categoryId);
                saveSoundFromServerToInternal();
                linearLayout_info_no_item.setVisibility(View.GONE);
            } else {
                forceInternetDialog();
            }
        }
    }

    /**
     * getActiveNetworkInfo returns null when there is no default network, which is treated as
     * offline, the same as a network that is not connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Plays the stored sound of the tapped row. The earlier player is released first, so one sound
     * plays at a time, and playback starts only when transient audio focus is granted; otherwise
     * the tap does nothing.
     */
    @Override
    public void onRecyclerViewItemClick(int position) {
        Log.i(LOG_TAG, "Click on Item " + position);

        // The position indexes discoverItemDetails, which has to match the rows the adapter shows.
        DiscoverItemDetail itemDetail = discoverItemDetails.get(position);

        /** Release any previous player before playing the selected sound */
        releaseMediaPlayer();

        // Request audio focus so in order to play the audio file. The app needs to play a
        // short audio file, so we will request audio focus with a short amount of time
        // with AUDIOFOCUS_GAIN_TRANSIENT.
        int result = mAudioManager.requestAudioFocus(mOnAudioFocusChangeListener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

        int soundRate;
        // Folder the download task writes into through getDir with soundDir; the item's sound name
        // is appended, so getSound() must equal the name a SoundURL was saved under.
        String soundPath = getDir(CONFIG.SOUND_FOLDER, MODE_PRIVATE).getPath() + "/";

        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            Log.i(LOG_TAG, "it go here in listening");

            //Get sound speech setting from Preference Manager
            soundRate = Utility.getValueSoundRateFromPreference(this);

            //Create and setup MediaPlayer to Play Audio
            mMediaPlayer = new MediaPlayer();
            try {
                mMediaPlayer.setDataSource(soundPath + itemDetail.getSound());

                //Set speech rate for Api >= M
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // PlaybackParams and setPlaybackParams exist from API 23, so older devices
                    // always play at normal speed.
                    PlaybackParams pp = new PlaybackParams();
                    Utility.showLog("Sound Rate: " + Utility.getValueSoundRateFromPreference(this));

                    // Rate 0 plays at 0.6 times speed and 1 at 0.8; any other value, such as 2
                    // from the Normal menu entry, leaves the params at their defaults.
                    if(soundRate == 0){
                        pp.setSpeed(0.6f);
                    } else if(soundRate == 1){
                        pp.setSpeed(0.8f);
                    }
                    mMediaPlayer.setPlaybackParams(pp);
                }

                // prepare is synchronous, which suits a local file; an IOException from here or
                // from setDataSource is only printed and start is skipped.
                mMediaPlayer.prepare();
                mMediaPlayer.start();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The completion listener is attached after the try, so it is set even when preparing
            // failed.
            mMediaPlayer.setOnCompletionListener(mCompletionListener);
        }
    }

    /**
     * Releasing on completion also abandons audio focus, because releaseMediaPlayer does both
     * whenever a player exists.
     */
    private MediaPlayer.OnCompletionListener mCompletionListener =
            new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // Now that the sound file has finished playing, release the media player resources.
                    releaseMediaPlayer();
                }
            };

    /**
     * Clean up the media player by releasing its resources.
     */
    private void releaseMediaPlayer() {
        // If the media player is not null, then it may be currently playing a sound.
        if (mMediaPlayer != null) {
            // Regardless of the current state of the media player, release its resources
            // because we no longer need it.
            mMediaPlayer.release();
            // Set the media player back to null, which marks that no audio file
            // is configured to play at the moment.
            mMediaPlayer = null;

            // Regardless of whether or not we were granted audio focus, abandon it. This also
            // unregisters the AudioFocusChangeListener so we don't get anymore callbacks.
            mAudioManager.abandonAudioFocus(mOnAudioFocusChangeListener);
        }
    }

    /**
     * Reacts to focus changes while a sound holds transient focus; releaseMediaPlayer abandons
     * focus and with it unregisters this listener.
     */
    private AudioManager.OnAudioFocusChangeListener mOnAudioFocusChangeListener =
            new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    // Short losses pause and rewind, so regained focus plays the sound from the
                    // start rather than from where it stopped.
                    if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT ||
                            focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                        // Audio focus was lost for a short time: pause playback and
                        // seek back to the beginning of the sound.
                        mMediaPlayer.pause();
                        mMediaPlayer.seekTo(0);
                    } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                        // The AUDIOFOCUS_GAIN case means we have regained focus and can resume
                        // playback.
                        mMediaPlayer.start();
                    } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                        // The AUDIOFOCUS_LOSS case means we've lost audio focus.
                        // Stop playback and clean up resources.
                        releaseMediaPlayer();
                    }
                }
            };

    /**
     * Releasing here stops any sound once the activity is no longer visible.
     */
    @Override
    public void onStop() {
        super.onStop();

        //When the activity is stopped, release the media player resources because we won't
        //be playing any more sounds.
        releaseMediaPlayer();
    }

    /**
     * Stores the parsed items through DbManager and sets the item flag only when initItem reports
     * success; on failure the flag stays unset, so the next load fetches the items again.
     */
    public void initDatabaseItem(Item[] items) {
        boolean status = dbManager.initItem(items);
        if (status) {
            Log.d(LOG_TAG, "Save to Database successfully");
            dbManager.close();
            Log.i(LOG_TAG + "|Key_Pref:", KEY_DIS_ITEM);
            offlineManager.setOfflineKey(KEY_DIS_ITEM);
            // The sounds may have been stored first; then the items are shown from here.
            if (offlineManager.getOfflineValueOfKey(KEY_DIS_ITEM_SOUND)) {
                loadDiscoverDetailFromDB();
            }
        }
    }

    /**
     * Fetches the category's items as a JSON array, converts each element to an Item with Gson and
     * hands the whole array to initDatabaseItem on the main thread.
     */
    private void getItemsFromServer(int categoryId) {
        Log.i(LOG_TAG, "Start loading documents");

        //Request a JSON array response from the provided URL.
        //Retrieve documents belong to CategoryId
        String url = CONFIG.GET_ITEMS_BY_CATEGORY_URL + categoryId;

        JsonArrayRequest request = new JsonArrayRequest(url,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        Log.i(LOG_TAG, response.toString());

                        // Sized to the response; an element that fails to parse shows a toast and
                        // drops the whole response, so no null slot is saved.
                        Item[] items = new Item[response.length()];

                        boolean isError = false;
                        Gson gson = new Gson();
                        for (int index = 0; index < response.length(); index++) {
                            try {
                                JSONObject jsonObject = response.getJSONObject(index);
                                Item item = gson.fromJson(jsonObject.toString(), Item.class);
                                items[index] = item;
                            } catch (JSONException e) {
                                Log.i(LOG_TAG, "Error converting documents");
                                isError = true;
                            }
                        }
                        if (isError) {
                            Toast.makeText(DiscoverItemActivity.this, "Error while loading documents", Toast.LENGTH_LONG).show();
                            return;
                        }
                        // Guard so an empty response, which still reaches initDatabaseItem, does
                        // not index past the array.
                        if (items.length > 0) {
                            Log.d(LOG_TAG, items[0].toString());
                        }
                        //Save items to database
                        initDatabaseItem(items);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed request only shows a toast and logs; the item flag stays unset.
                Toast.makeText(DiscoverItemActivity.this, "Error while loading docuements", Toast.LENGTH_LONG).show();
                Log.i(LOG_TAG, "Error load docs: " + error.getMessage());
            }
        });

        // Adding the request to the queue starts it; the listeners run later on the main thread.
        requestQueue.add(request);
    }

    /**
     * Fetches the list of sound files for the category, stores it in soundURLs and starts the
     * download task. On a request error the dialog is dismissed and forceInternetDialog offers
     * only closing the activity.
     */
    private void saveSoundFromServerToInternal() {
        Log.i(LOG_TAG, "Start loading Sound from Server");

        //Request a JSON array response from the provided URL.
        //Retrieve sound URLs belong to CategoryId
        String url = CONFIG.GET_ITEM_SOUNDS_BY_CATEGORY_URL + categoryId;

        JsonArrayRequest request = new JsonArrayRequest(url,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        Log.i(LOG_TAG, response.toString());

                        SoundURL[] soundUrls = new SoundURL[response.length()];

                        boolean isError = false;
                        Gson gson = new Gson();
                        for (int index = 0; index < response.length(); index++) {
                            try {
                                JSONObject jsonObject = response.getJSONObject(index);
                                SoundURL soundUrl = gson.fromJson(jsonObject.toString(), SoundURL.class);
                                soundUrls[index] = soundUrl;
                            } catch (JSONException e) {
                                Log.i(LOG_TAG, "Error converting sounds");
                                isError = true;
                            }
                        }
                        // After a parse error the dialog is dismissed and the internet dialog
                        // shown, and nothing is downloaded.
                        if (isError) {
                            Toast.makeText(DiscoverItemActivity.this, "Error while loading sound", Toast.LENGTH_LONG).show();
                            if (progress != null) {
                                progress.dismiss();
                            }
                            forceInternetDialog();
                            return;
                        }
                        // soundURLs must be set before saveFileToInternal, which passes this field
                        // to execute.
                        soundURLs = soundUrls;

                        /* Do an asyncTask to load sounds */
                        saveFileToInternal();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(DiscoverItemActivity.this, "Error while loading sounds url", Toast.LENGTH_LONG).show();
                Log.i(LOG_TAG, "Error load sounds url: " + error.getMessage());

                //Dismiss dialog.
                if (progress != null) {
                    progress.dismiss();
                }
                forceInternetDialog();

            }
        });

        requestQueue.add(request);
    }

    /**
     * Creates a fresh task each time, since an AsyncTask instance can run only once; the field
     * keeps the latest one for onDestroy.
     */
    private void saveFileToInternal() {
        saveSoundFromUrlAsyncTask = new SaveSoundFromUrlAsyncTask();
        saveSoundFromUrlAsyncTask.execute(soundURLs);
    }

    /**
     * Downloads each SoundURL into the private soundDir folder off the main thread, reports
     * percent progress to the dialog, and returns true only when the loop ran through every entry
     * without an IOException or cancellation.
     */
    private class SaveSoundFromUrlAsyncTask extends AsyncTask<SoundURL, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(SoundURL... params) {

            for (int i = 0; i < params.length; i++) {
                try {
                    // Opens one connection per file; the stream is closed by the inner
                    // saveFileToInternal.
                    URL url = new URL(params[i].getUrl());
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setDoInput(true);
                    connection.connect();
                    InputStream input = connection.getInputStream();

                    saveFileToInternal(input, params[i].getName());

                    // Progress is the share of files finished: with four files the values are 25,
                    // 50, 75 and 100, and the dialog is dismissed in onPostExecute after the last.
                    publishProgress((int) (((float) (i + 1) / params.length) * 100));

                    // Cancellation is checked only between files, so a cancel waits for the
                    // current file to finish.
                    if (isCancelled()) {
                        Log.i(LOG_TAG, "SaveSoundFromUrlAsyncTask : User trigger to cancel");
                        return false;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
            }
            return true;
        }

        /**
         * Copies the stream into a file under soundDir, creating the folder if needed. Any
         * exception, including the refused-name case below, is handed on as an IOException, so
         * doInBackground returns false.
         */
        private void saveFileToInternal(InputStream inputStream, String filename) throws IOException {
            try {
                ContextWrapper cw = new ContextWrapper(getBaseContext()); //Get current context
                File directory = cw.getDir(CONFIG.SOUND_FOLDER, Context.MODE_PRIVATE);
                File myPath = new File(directory, filename); //File name
                // The canonical path of the target must lie inside soundDir; a name such as ../x
                // resolves outside it and is refused before anything is written.
                if (!myPath.getCanonicalPath().startsWith(directory.getCanonicalPath() + File.separator)) {
                    inputStream.close();
                    throw new IOException("Invalid sound file name: " + filename);
                }

                OutputStream output = new FileOutputStream(myPath.getAbsoluteFile());

                // Transfer bytes from the input stream to the output file
                byte[] data = new byte[1024];
                int count;
                // Copies in 1 KB chunks; read returns -1 at end of stream and may fill less than
                // the buffer, so only count bytes are written each time.
                while ((count = inputStream.read(data)) != -1) {
                    output.write(data, 0, count);
                }

                // Close the streams
                output.flush();
                output.close();
                inputStream.close();

            } catch (Exception e) {
                throw new IOException(e);
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Log.i("onCancelled", "Called");
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.i("onPreExecute", "Called");
        }

        /**
         * Runs on the main thread only when the task was not cancelled. Success sets the sound
         * flag; either way the dialog is dismissed, and loadDiscoverDetailFromDB runs again only
         * when the items are stored too (initDatabaseItem runs it when they come later).
         */
        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);

            if (aBoolean == true) {
                Log.i(LOG_TAG, "Download Sound successfully");
                offlineManager.setOfflineKey(KEY_DIS_ITEM_SOUND);

            } else {
                Log.i(LOG_TAG, "Download Sound unsuccessfully");
                Toast.makeText(DiscoverItemActivity.this, "Download the content fails", Toast.LENGTH_SHORT).show();
            }
            //Dismiss dialog.
            progress.dismiss();

            //Load data from Database, bind to view
            if (aBoolean && offlineManager.getOfflineValueOfKey(KEY_DIS_ITEM)) {
                loadDiscoverDetailFromDB();
            }

            Log.i("OnPostExecute", "" + aBoolean);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            Log.i("onProgressUpdate", values[0].toString());

            // Called on the main thread for each publishProgress value; the dialog's max of 100
            // matches the percent scale.
            progress.setProgress(values[0]);
        }

        /**
         * After cancel the task calls this instead of onPostExecute, so the sound flag stays unset
         * and the dialog is not dismissed here.
         */
        @Override
        protected void onCancelled(Boolean aBoolean) {
            super.onCancelled(aBoolean);
            Log.i("OnCancelled", "" + aBoolean);
        }
    }

    /**
     * Shows a dialog whose only button closes the activity; touching outside it does not dismiss
     * it.
     */
    private void forceInternetDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        });
        builder.setIcon(R.drawable.ic_stars_24dp);
        builder.setTitle("Internet Connection");
        builder.setMessage("Please connect internet to get the latest content !");

        AlertDialog dialog = builder.create();

        //Prevent from touching on external area
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Cancels a running download with interruption allowed; the loop also stops at its next
     * isCancelled check.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (saveSoundFromUrlAsyncTask != null) {
            saveSoundFromUrlAsyncTask.cancel(true);
        }
        // Pending requests are cancelled, so no answer reaches the destroyed activity, and the
        // queue's threads end.
        requestQueue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                return true;
            }
        });
        requestQueue.stop();
    }

    /**
     * Creates the horizontal 0 to 100 dialog shared by the download path; it must run before the
     * task starts, since the task callbacks use progress without a null check.
     */
    private void initProgressDialog() {
        progress = new ProgressDialog(this);
        progress.setTitle("Downloading Content");
        progress.setMessage("Please wait a few seconds, content is downloaded once only.");
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setCanceledOnTouchOutside(false);
        progress.setProgress(0);
        progress.setMax(100);
        progress.show();
    }

    /**
     * Inflates the speech-rate menu and checks the entry for the stored rate: 0 very slow, 1 slow,
     * anything else normal.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //Add Action Bar Item
        getMenuInflater().inflate(R.menu.learn_menu_actionbar, menu);

        //Set check for speech rate menu
        int soundRate = Utility.getValueSoundRateFromPreference(this);
        switch (soundRate){
            case 0:
                menu.findItem(R.id.action_rate_very_slow).setChecked(true);
                break;
            case 1:
                menu.findItem(R.id.action_rate_slow).setChecked(true);
                break;
            default:menu.findItem(R.id.action_rate_normal).setChecked(true);
        }

        return true;
    }

    /**
     * Stores the chosen rate as the string 0, 1 or 2 under key_speech_rate;
     * onRecyclerViewItemClick reads it again on each tap, so the change applies to the next sound
     * played.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor prefEditor = sharedPref.edit();

        switch (item.getItemId()) {
            case R.id.action_rate_normal:
                prefEditor.putString(getString(R.string.key_speech_rate), "2");
                prefEditor.apply();
                break;
            case R.id.action_rate_slow:
                prefEditor.putString(getString(R.string.key_speech_rate), "1");
                prefEditor.apply();
                break;
            case R.id.action_rate_very_slow:
                prefEditor.putString(getString(R.string.key_speech_rate), "0");
                prefEditor.apply();
                break;
            default:
                break;
        }
        item.setChecked(true);

        return super.onOptionsItemSelected(item);
    }
}
