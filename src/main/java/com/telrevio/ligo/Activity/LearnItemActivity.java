/*
 * Runs a step-by-step listen-and-record lesson for one category: items are revealed one at a time
 * in a RecyclerView, and each has a stored sound to play and a hold-to-record button that captures
 * the user's own attempt. On the first open of a category, the item list and the sound files are
 * fetched with Volley. Items are written through DbManager, and sounds are streamed by an
 * AsyncTask into the app's private soundDir. OfflineManager keys mark each part as done, and
 * loadDataFromDatabase runs again after the download to check them. learnItemsTemp holds the full
 * lesson, learnItems the part revealed so far, and audioRecordedPath one recording path per lesson
 * position.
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
import android.media.MediaRecorder;
import android.media.PlaybackParams;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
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
import com.telrevio.ligo.Adapter.LearnItemDetailAdapter;
import com.telrevio.ligo.Database.DbManager;
import com.telrevio.ligo.Model.Item;
import com.telrevio.ligo.Model.LearnItem;
import com.telrevio.ligo.Model.SoundURL;
import com.telrevio.ligo.R;
import com.telrevio.ligo.Utils.CONFIG;
import com.telrevio.ligo.Utils.OfflineManager;
import com.telrevio.ligo.Utils.RecyclerViewItemTouchListener;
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
 * Acts as the adapter's RecyclerViewItemTouchListener, so clicks, long clicks and touches on views
 * inside an item come back here along with that item's adapter position.
 */
public class LearnItemActivity extends AppCompatActivity implements RecyclerViewItemTouchListener {
    private static final String LOG_TAG = LearnItemActivity.class.getSimpleName();
    @BindView(R.id.progressBar_learn)
    ProgressBar progressBar_learn;

    @BindView(R.id.toolbar_learn_item)
    Toolbar toolbar;
    @BindView(R.id.rclLearnItem_detail)
    RecyclerView mRecyclerView;
    @BindView(R.id.button_next)
    Button button_next;

    @BindView(R.id.recording)
    TextView textView_showRecording;
    @BindView(R.id.relative_layout_main)
    RelativeLayout relativeLayout_main;

    @BindView(R.id.linearLayout_info_no_item)
    LinearLayout linearLayout_info_no_item;

    private ProgressDialog progress;
    private int categoryId;
    private String toolbarTitle;
    /**
     * Base name of the offline flag that says this category's items are saved. onCreate appends
     * the category id, so category 5 gives "KEY_ITEM_CAT_L5".
     */
    private String KEY_LEARN_ITEM = "KEY_ITEM_CAT_L";
    /**
     * Base name of the flag that says this category's sound files are downloaded. For category 5
     * it becomes "KEY_ITEM_CAT_SOUND_L5".
     */
    private String KEY_LEARN_ITEM_SOUND = "KEY_ITEM_CAT_SOUND_L";
    private DbManager dbManager;
    private LearnItemDetailAdapter learnItemDetailAdapter;
    /**
     * Items revealed so far, in lesson order from index 0. The adapter shows this list, and it
     * grows by one each time the next button reveals an item.
     */
    private ArrayList<LearnItem> learnItems = new ArrayList<>();
    /**
     * Full ordered lesson read from the database. Its size sets the progress bar maximum, the
     * number of recording slots and the point where the next button switches to its end text.
     */
    private ArrayList<LearnItem> learnItemsTemp = new ArrayList<>();
    private OfflineManager offlineManager;
    private SoundURL[] soundURLs;
    private SaveSoundFromUrlAsyncTask saveSoundFromUrlAsyncTask;
    private RequestQueue requestQueue;
    private MediaPlayer mMediaPlayer;
    private AudioManager mAudioManager;
    /**
     * One slot per lesson position holding the file path of the latest recording made there, or
     * null if nothing was recorded. loadDataFromDatabase allocates it, so it exists only once the
     * lesson data is loaded.
     */
    private String[] audioRecordedPath;
    private static final String AUDIO_RECORDER_FILE_EXT_3GP = ".wav";
    private static final String AUDIO_RECORDER_FILE_EXT_MP4 = ".ogg";
    private static final String AUDIO_RECORDER_FOLDER = "AudioRecorder";
    private MediaRecorder recorder = null;
    /**
     * Index used with both output_formats and file_exts, so the two arrays must stay the same
     * length and aligned entry for entry. At 0 it selects MPEG_4 with the extension held in
     * AUDIO_RECORDER_FILE_EXT_MP4.
     */
    private int currentFormat = 0;
    private int[] output_formats = {MediaRecorder.OutputFormat.MPEG_4,
            MediaRecorder.OutputFormat.THREE_GPP};
    private String[] file_exts = {AUDIO_RECORDER_FILE_EXT_MP4, AUDIO_RECORDER_FILE_EXT_3GP};
    private boolean isFromListen = false;
    private int audioRequestCode;
    /**
     * Request code sent with the RECORD_AUDIO permission request in promptUserReady and matched
     * again in onRequestPermissionsResult.
     */
    private static final int PERMISSIONS_REQUEST_RECORD_AUDIO = 29;
    /**
     * Set only by a long press on the tap-record button. onTouchViewItem reads it on ACTION_UP to
     * decide whether a recording is running that must be stopped.
     */
    boolean isRecord = false;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_learn_item);
        ButterKnife.bind(LearnItemActivity.this);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        // Defaults to 0 when the extra is absent. The id feeds the offline keys, the database
        // query and both server requests.
        categoryId = getIntent().getIntExtra("category_id", 0);
        Log.i(LOG_TAG, "Category ID: " + categoryId);
        // The keys must get their category suffix before loadDataFromDatabase runs at the end of
        // onCreate; otherwise every category would read and set the same two flags.
        KEY_LEARN_ITEM = KEY_LEARN_ITEM + categoryId;
        KEY_LEARN_ITEM_SOUND = KEY_LEARN_ITEM_SOUND + categoryId;
        toolbarTitle = getIntent().getStringExtra("toolbarTitle");
        toolbar.setTitle(toolbarTitle);
        setSupportActionBar(toolbar);
        //allow return activity using Navigation
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Asks for confirmation only in the middle of a lesson, when at least one item is shown
        // but not all. For example, 3 of 10 shown brings up the dialog, while 0 shown (before
        // start) or 10 of 10 simply closes.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (learnItems.size() < learnItemsTemp.size() && learnItems.size() != 0) {
                    promptUserBeforeExit();
                } else {
                    finish();
                }
            }
        });


        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(layoutManager);
        // The adapter is built around this fresh list. Later add calls change this same object,
        // and setLearnItems is called after each change so the view refreshes.
        learnItems = new ArrayList<>();
        learnItemDetailAdapter = new LearnItemDetailAdapter(learnItems, this);
        learnItemDetailAdapter.setRecyclerViewItemTouchListener(this);
        mRecyclerView.setAdapter(learnItemDetailAdapter);
        dbManager = new DbManager(this);
        offlineManager = new OfflineManager(this);
        requestQueue = Volley.newRequestQueue(this);

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);


        // Reveals the next lesson item. The counter i lives in this anonymous listener and starts
        // at 1, because item 0 is revealed by promptUserReady or by the permission callback.
        button_next.setOnClickListener(new View.OnClickListener() {
            int i = 1;

            @Override
            public void onClick(View v) {

                // Only button_next has this listener attached here, so in practice the id check
                // passes for that button.
                if (v.getId() == R.id.imageView_play || v.getId() == R.id.button_next) {


                    // Traced with 3 items: the first press adds index 1 and i becomes 2, so the
                    // text reads next. The second press adds index 2 and i becomes 3, which equals
                    // the size, so the text reads end. The third press fails this test and
                    // finishes the activity.
                    if (i < learnItemsTemp.size()) {
                        learnItems.add(learnItemsTemp.get(i++));
                        learnItemDetailAdapter.setLearnItems(learnItems);

                        // The button stays hidden until stopRecording shows it again, so the user
                        // has to record (or tap redo) on the new item before moving on.
                        button_next.setVisibility(View.INVISIBLE);
                        if (i == learnItemsTemp.size()) {
                            button_next.setText(R.string.btn_end);
                        } else {
                            button_next.setText(R.string.btn_next);
                        }
                        // Progress equals the number of revealed items, because the bar's maximum
                        // is learnItemsTemp.size().
                        progressBar_learn.setProgress(i);
                        mRecyclerView.smoothScrollToPosition(mRecyclerView.computeVerticalScrollRange());
                    } else {
                        finish();
                    }
                }

            }
        });

        // Either shows the ready prompt from saved data or starts the downloads. The download path
        // comes back here once items and sounds are both stored.
        loadDataFromDatabase();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        // Handles only the record-audio request. If it is granted, the first item is revealed just
        // as in the already-granted path of promptUserReady. If it is denied, the lesson cannot go
        // on and the activity finishes.
        switch (requestCode) {
            case PERMISSIONS_REQUEST_RECORD_AUDIO: {
                // An empty grantResults array, which happens when the request is interrupted, is
                // treated the same as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.i(LOG_TAG, "Permission Granted");
                    learnItems.add(learnItemsTemp.get(0));
                    learnItemDetailAdapter.setLearnItems(learnItems);
                    progressBar_learn.setProgress(1);

                } else {
                    Log.i(LOG_TAG, "Permission Failed");
                    Toast.makeText(this, "You must allow permission record audio to your mobile device.", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }

        }
    }


    /**
     * Gate shown before the first item. YES reveals item 0 only once RECORD_AUDIO is available,
     * and No closes the activity. The caller shows it only when learnItemsTemp is non-empty, so
     * get(0) is valid.
     */
    private void promptUserReady() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {


                // Below Android M, permissions are granted at install time, so item 0 is revealed
                // at once in the else branch.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    Log.i(LOG_TAG, "Device vision > M");
                    if (ActivityCompat.checkSelfPermission(LearnItemActivity.this,
                            Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {

                        Log.i(LOG_TAG, "Request for the permission");
                        // The answer arrives asynchronously in onRequestPermissionsResult, which
                        // then performs the reveal.
                        ActivityCompat.requestPermissions(LearnItemActivity.this,
                                new String[]{Manifest.permission.RECORD_AUDIO},
                                PERMISSIONS_REQUEST_RECORD_AUDIO);

                    } else {
                        Log.i(LOG_TAG, "Already granted access");
                        learnItems.add(learnItemsTemp.get(0));
                        learnItemDetailAdapter.setLearnItems(learnItems);
                        progressBar_learn.setProgress(1);

                    }
                } else {
                    learnItems.add(learnItemsTemp.get(0));
                    learnItemDetailAdapter.setLearnItems(learnItems);
                    progressBar_learn.setProgress(1);

                }

            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finish();

            }
        });
        builder.setIcon(R.drawable.ic_stars_24dp);
        builder.setTitle("Are you ready to start?");
        builder.setMessage("Let's start!!");
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false); //set cannot dismiss dialog by clicking ouside dialog
        dialog.show();


    }


    /**
     * Confirmation used by both the navigation button and back. OK finishes the activity, and
     * Cancel only dismisses the dialog, leaving the revealed items as they are.
     */
    private void promptUserBeforeExit() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finish();

            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {


            }
        });
        builder.setIcon(R.drawable.ic_stars_24dp);
        builder.setTitle("Do you want to leave ?");
        builder.setMessage("Finish it to get the point !!");
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false); //set cannot dismiss dialog by clicking ouside dialog
        dialog.show();


    }

    /**
     * Chooses among three states using the two offline flags. With both set, items are read from
     * the database and the lesson starts. With items saved but sounds missing, only the sounds are
     * downloaded. With items not saved, both downloads start. Any download needs a network;
     * without one, a dialog closes the activity.
     */
    private void loadDataFromDatabase() {
        if (offlineManager.getOfflineValueOfKey(KEY_LEARN_ITEM)) {
            if (offlineManager.getOfflineValueOfKey(KEY_LEARN_ITEM_SOUND)) {
                learnItemsTemp = dbManager.getLearnItemByCategory(categoryId);
                progressBar_learn.setMax(learnItemsTemp.size());
                // Gives one recording slot per lesson item, using the same indices as
                // learnItemsTemp and learnItems.
                audioRecordedPath = new String[learnItemsTemp.size()];
                dbManager.close();
                // An empty category shows the info layout instead of the ready prompt, which also
                // keeps promptUserReady's get(0) from running on an empty list.
                if (learnItemsTemp.size() > 0) {
                    promptUserReady();

                } else {
                    linearLayout_info_no_item.setVisibility(View.VISIBLE);
                }

            } else {
                // Items are already saved, so only the sound files are fetched. onPostExecute then
                // calls this method again once they are stored.
                Log.i(LOG_TAG, "Key to download is not existed");
                if (isNetworkAvailable()) {
                    initProgressDialog();
                    saveSoundFromServerToInternal();

                } else {
                    forceInternetDialog();
                }

            }
        } else {
            if (isNetworkAvailable()) {
                initProgressDialog();
                // Both requests are queued at once and run independently. The item flag is set
                // only when initDatabaseItem succeeds, and the sound flag only when the download
                // task returns true.
                getItemsFromServer(categoryId);
                saveSoundFromServerToInternal();
            } else {
                forceInternetDialog();
            }

        }
    }


    /**
     * Returns true only when an active network exists and reports itself connected. With no active
     * network, for example in airplane mode, it returns false.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    public void onRecyclerViewItemClick(View v, int position) {
        Log.i(LOG_TAG, "Click on Item " + position);

        // The play button plays the item's stored sound; any other clicked view plays the user's
        // own recording for that position. Each branch first releases the previous player, so only
        // one sound plays at a time.
        if (v.getId() == R.id.imageView_play) {
            // Items are revealed in order from index 0, so this adapter position is also the
            // lesson index used for audioRecordedPath.
            final LearnItem itemDetail = learnItemDetailAdapter.getLearnItems().get(position);
            releaseMediaPlayer();
            // Request audio focus for playback
            int result = mAudioManager.requestAudioFocus(mOnAudioFocusChangeListener,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                // We have audio focus now.
                Log.i(LOG_TAG, "it go here in listening");
                // The rate preference uses 0 for very slow, 1 for slow and 2 for normal, matching
                // the menu handled in onCreateOptionsMenu and onOptionsItemSelected.
                int soundRate = Utility.getValueSoundRateFromPreference(this);
                mMediaPlayer = new MediaPlayer();
                try {
                    // The same getDir("soundDir") folder the download task writes into. The
                    // item's sound value must equal the name the file was saved under.
                    String soundPath = getDir(CONFIG.SOUND_FOLDER, MODE_PRIVATE).getPath() + "/";
                    mMediaPlayer.setDataSource(soundPath + itemDetail.getSound());
                    // PlaybackParams needs API 23. Older devices always play at normal speed.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        PlaybackParams params = new PlaybackParams();
                        Utility.showLog("Sound Rate: " + Utility.getValueSoundRateFromPreference(this));
                        // Rate 0 gives 0.6x speed and rate 1 gives 0.8x. Any other value,
                        // including 2, sets no speed on params.
                        if (soundRate == 0) {
                            params.setSpeed(0.6f);
                        } else if (soundRate == 1) {
                            params.setSpeed(0.8f);
                        }
                        mMediaPlayer.setPlaybackParams(params);
                    }
                    // A synchronous prepare is used because the file is local. If the file is
                    // missing, the IOException is only printed, and the completion listener is
                    // still attached below.
                    mMediaPlayer.prepare();
                    mMediaPlayer.start();

                } catch (IOException e) {
                    e.printStackTrace();
                }
                mMediaPlayer.setOnCompletionListener(mCompletionListener);
            }
        } else {
            //Play to Listen recorded sound
            releaseMediaPlayer();
            // Request audio focus for playback
            int result = mAudioManager.requestAudioFocus(mOnAudioFocusChangeListener,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                // We have audio focus now.
                Log.i(LOG_TAG, "it go here in listening");
                mMediaPlayer = new MediaPlayer();
                try {
                    // Uses the path that startRecording stored for this position.
                    mMediaPlayer.setDataSource(audioRecordedPath[position]);
                    mMediaPlayer.prepare();
                    mMediaPlayer.start();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mMediaPlayer.setOnCompletionListener(mCompletionListener);

            }
        }


    }

    /**
     * Streams a sound from a URL instead of a local file. prepareAsync returns at once, and
     * onPrepared starts playback once the player is ready, still under the transient audio focus
     * requested here.
     */
    private void autoPlaySound(String soundUrl) {
        releaseMediaPlayer();
        // Request audio focus for playback
        int result = mAudioManager.requestAudioFocus(mOnAudioFocusChangeListener,
                // Use the music stream.
                AudioManager.STREAM_MUSIC,
                // Request transient focus.
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            // We have audio focus now.
            Log.i(LOG_TAG, "it go here imagePlay");
            //Create a new MediaPlayer to play sound
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    Log.i("StreamAudioDemo", "prepare finished");
                    mp.start();
                    isFromListen = true;
                }
            });
            mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Log.i(LOG_TAG, "prepare fail");
                    // Returning false means the error is not handled here, so MediaPlayer goes on
                    // to call the completion listener, which releases the player and abandons
                    // focus.
                    return false;
                }
            });
            try {
                Log.i(LOG_TAG, soundUrl);
                mMediaPlayer.setDataSource(soundUrl);

            } catch (IOException e) {
                Log.i(LOG_TAG, e.getMessage());
                e.printStackTrace();
            }
            mMediaPlayer.prepareAsync();
            mMediaPlayer.setOnCompletionListener(mCompletionListener);
        }

    }

    @Override
    public boolean onRecyclerViewItemLongClick(View v, int position) {
        Log.i(LOG_TAG, " in LONG CLICK");
        if (v.getId() == R.id.button_tapRecord) {
            Log.i(LOG_TAG, "Start recording");
            startRecording(position);
            // isRecord is true only for tap-record, so its ACTION_UP stops recording only after a
            // long press. Redo sets it false because redo's ACTION_UP always calls stopRecording.
            isRecord = true;
            Log.i(LOG_TAG, "From tapRecord : True");

        } else if (v.getId() == R.id.button_redo) {
            Log.i(LOG_TAG, "Start recording");
            startRecording(position);
            isRecord = false;
            Log.i(LOG_TAG, "From tapRecord : False");
        }

        return false;
    }

    @Override
    public boolean onTouchViewItem(View v, int position, MotionEvent event) {
        // For tap-record, a release with no recording running returns false and stops nothing,
        // leaving normal click handling in place; after a recording it returns true and consumes
        // the event. For redo, every release stops and returns false, and other touch actions fall
        // through to false.
        if (v.getId() == R.id.button_tapRecord) {
            switch (event.getAction()) {

                case MotionEvent.ACTION_UP:
                    if (isRecord) {
                        stopRecording();
                    }
                    Log.i(LOG_TAG, "On Action up");
                    // consume the event only if a recording was running
                    boolean wasRecording = isRecord;
                    isRecord = false;
                    return wasRecording;

            }
        } else if (v.getId() == R.id.button_redo) {
            switch (event.getAction()) {

                case MotionEvent.ACTION_UP:
                    // stopRecording allows a null recorder, so a short tap on redo only hides the
                    // recording label and shows the next button.
                    stopRecording();
                    isRecord = false;

                    return isRecord;


            }
        }

        return false;
    }

    /**
     * Builds a unique file path under the AudioRecorder folder on external storage from the
     * current time in milliseconds plus the extension chosen by currentFormat, for example
     * AudioRecorder/<millis>.ogg. The folder is created if missing; a failed mkdirs is only
     * logged, and the path is returned anyway.
     */
    private String getFilename() {
        String filepath = Environment.getExternalStorageDirectory().getPath();
        File file = new File(filepath, AUDIO_RECORDER_FOLDER);
        if (!file.exists()) {
            boolean createDirSuccess = file.mkdirs();
            if (createDirSuccess) {
                Log.d(LOG_TAG, "Creating directory is successful");
            } else {
                Log.d(LOG_TAG, "Creating directory is not successful");
            }
        }

        return (file.getAbsolutePath() + "/" + System.currentTimeMillis() + file_exts[currentFormat]);
    }

    /**
     * Gives a short haptic cue; the recording code uses 40 ms at both the start and the stop of a
     * recording.
     */
    private void vibratePhone(int milliseconds) {

        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (v != null) {
            v.vibrate(milliseconds);
        } else {
            Log.d(LOG_TAG, "Vibrator is null");
        }
    }

    /**
     * Replaces any earlier recording at this position: the old file is deleted, then a new
     * MediaRecorder is set up in the order its state machine requires (source, output format,
     * encoder, output file) before prepare and start.
     */
    private void startRecording(int position) {
        vibratePhone(40);

        //delete previous file which position is this in recordedPath
        String anAudioRecordedPath = audioRecordedPath[position];
        if (anAudioRecordedPath != null) {
            File file = new File(anAudioRecordedPath);
            boolean deleted = file.delete();
            if (!deleted) {
                Log.i(LOG_TAG, "Delete fail: " + anAudioRecordedPath);
            }
        }
        textView_showRecording.setVisibility(View.VISIBLE);
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(output_formats[currentFormat]);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

        String filename = getFilename();
        recorder.setOutputFile(filename);
        Log.i(LOG_TAG, filename);
        // The path is stored before prepare, so playback and the cleanup in onDestroy find it even
        // if prepare or start fails.
        audioRecordedPath[position] = filename;
        recorder.setOnErrorListener(errorListener);
        recorder.setOnInfoListener(infoListener);

        // If prepare or start throws, the exception is only printed. The recorder stays non-null,
        // and stopRecording later catches the failing stop and still releases it.
        try {
            recorder.prepare();
            recorder.start();
        } catch (IllegalStateException | IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * stop throws a RuntimeException when nothing valid was recorded, for example after a very
     * short hold. It is caught so that reset, release and clearing the field always happen. This
     * is also the only place the next button becomes visible again after each reveal.
     */
    private void stopRecording() {
        vibratePhone(40);
        textView_showRecording.setVisibility(View.GONE);
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (RuntimeException stopException) {
                stopException.printStackTrace();
            }
            recorder.reset();
            recorder.release();
            recorder = null;

        }
        button_next.setVisibility(View.VISIBLE);
        Log.i(LOG_TAG, "Stop recording");
    }

    /**
     * Cleans up the media player by releasing its resources.
     */
    private void releaseMediaPlayer() {
        // If the media player is not null, then it may be currently playing a sound.
        if (mMediaPlayer != null) {
            // Regardless of the current state of the media player, release its resources
            // because we no longer need it.
            mMediaPlayer.release();
            // Set the media player back to null. For our code, we've decided that
            // setting the media player to null is an easy way to tell that the media player
            // is not configured to play an audio file at the moment.
            mMediaPlayer = null;
            // Abandon audio focus when playback complete
            mAudioManager.abandonAudioFocus(mOnAudioFocusChangeListener);

        }
    }

    /**
     * Only logs the error codes; recording is neither stopped nor retried here.
     */
    private MediaRecorder.OnErrorListener errorListener = new MediaRecorder.OnErrorListener() {
        @Override
        public void onError(MediaRecorder mr, int what, int extra) {
            Log.i(LOG_TAG, "Error: " + what + ", " + extra);
        }
    };

    /**
     * Only logs info events such as limits being reached; recording continues.
     */
    private MediaRecorder.OnInfoListener infoListener = new MediaRecorder.OnInfoListener() {
        @Override
        public void onInfo(MediaRecorder mr, int what, int extra) {
            Log.i(LOG_TAG, "Warning: " + what + ", " + extra);
        }
    };


    /**
     * This listener gets triggered whenever the audio focus changes
     * (i.e., we gain or lose audio focus because of another app or device).
     */
    private AudioManager.OnAudioFocusChangeListener mOnAudioFocusChangeListener =
            new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT ||
                            focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                        // The AUDIOFOCUS_LOSS_TRANSIENT case means that we've lost audio focus for a
                        // short amount of time. The AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK case means that
                        // our app is allowed to continue playing sound but at a lower volume. We'll treat
                        // both cases the same way because our app is playing short sound files.

                        // Pause playback and reset player to the start of the file. That way, we can
                        // play the word from the beginning when we resume playback.
                        mMediaPlayer.pause();
                        mMediaPlayer.seekTo(0);
                    } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                        // The AUDIOFOCUS_GAIN case means we have regained focus and can resume playback.
                        mMediaPlayer.start();
                    } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                        // The AUDIOFOCUS_LOSS case means we've lost audio focus and
                        // Stop playback and clean up resources
                        releaseMediaPlayer();
                    }
                }
            };

    /**
     * This listener gets triggered when the {@link MediaPlayer} has completed
     * playing the audio file.
     */
    private MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            // Now that the sound file has finished playing, release the media player resources.
            releaseMediaPlayer();
        }
    };

    @Override
    public void onStop() {
        super.onStop();
        // When the activity is stopped, release the media player resources because we won't be
        // playing any more sounds.
        releaseMediaPlayer();
    }

    /**
     * Recordings last only for this session: every path in audioRecordedPath is deleted when the
     * activity is destroyed, and a failed delete is only logged.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A recording whose button was never released is ended, so the microphone is freed.
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        if (audioRecordedPath != null) {
            for (String anAudioRecordedPath : audioRecordedPath) {
                if (anAudioRecordedPath != null) {
                    File file = new File(anAudioRecordedPath);
                    boolean deleted = file.delete();
                    if (!deleted) {
                        Log.i(LOG_TAG, "Delete fail: " + anAudioRecordedPath);
                    }
                }
            }
        }
        // cancel(true) interrupts the download thread. doInBackground checks isCancelled after
        // each file, and a cancelled AsyncTask calls onCancelled instead of onPostExecute, so
        // loading does not run again after destruction.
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
     * Offers only an OK button, which finishes the activity. It is used when there is no network
     * and when the sound list request fails.
     */
    private void forceInternetDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        });

        builder.setIcon(R.drawable.ic_stars_24dp);
        builder.setTitle("Internet Connection");
        builder.setMessage("Please connect internet to get the latest content !");
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false); //set cannot dismiss dialog by clicking ouside dialog
        dialog.show();

    }

    @Override
    public void onBackPressed() {

        // Same rule as the toolbar navigation: confirm only when some items are revealed but not
        // all.
        if (learnItems.size() < learnItemsTemp.size() && learnItems.size() != 0) {
            promptUserBeforeExit();
        } else {
            finish();
        }


    }

    /**
     * Saves the downloaded items. The item flag is set only when the write succeeds, so a failed
     * write means the next open downloads the items again.
     */
    public void initDatabaseItem(Item[] items) {
        boolean status = dbManager.initItem(items);
        if (status) {
            Log.d(LOG_TAG, "Save to Database successfully");
            dbManager.close();
            Log.i(LOG_TAG + "|Key_Pref:", KEY_LEARN_ITEM);
            offlineManager.setOfflineKey(KEY_LEARN_ITEM);
            // The sounds may have been stored first; then the lesson starts from here.
            if (offlineManager.getOfflineValueOfKey(KEY_LEARN_ITEM_SOUND)) {
                loadDataFromDatabase();
            }
        }
    }

    /**
     * Fetches the category's items as a JSON array and maps each element to Item with Gson.
     * An element that fails to parse triggers a toast and drops the whole array unsaved.
     */
    private void getItemsFromServer(int categoryId) {
        Log.i(LOG_TAG, "Start loading documents");

        String url = CONFIG.GET_ITEMS_BY_CATEGORY_URL + categoryId;
        final JsonArrayRequest request = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                Log.i(LOG_TAG, response.toString());
                boolean isError = false;
                // The array is sized to the response length, so element i of the response lands in
                // slot i.
                Item[] items = new Item[response.length()];
                Gson gson = new Gson();
                for (int i = 0; i < response.length(); i++) {
                    try {
                        JSONObject jsonObject = response.getJSONObject(i);
                        Item item = gson.fromJson(jsonObject.toString(), Item.class);
                        items[i] = item;

                    } catch (JSONException e) {
                        Log.i(LOG_TAG, "Error converting documents");
                        isError = true;
                    }
                }
                if (isError) {
                    Toast.makeText(LearnItemActivity.this, "Error while loading documents", Toast.LENGTH_LONG).show();
                    return;
                }
                initDatabaseItem(items);

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // A request failure only shows a toast and logs it. The progress dialog stays
                // open, and the separate sound request goes on by itself.
                Toast.makeText(LearnItemActivity.this, "Error while loading docuements", Toast.LENGTH_LONG).show();
                Log.i(LOG_TAG, "Error load docs: " + error.getMessage());
            }
        });
        requestQueue.add(request);
    }

    /**
     * Fetches the list of sound entries for this category, parses them into SoundURL objects,
     * stores them in soundURLs and starts the download task with them.
     */
    private void saveSoundFromServerToInternal() {
        Log.i(LOG_TAG, "Start loading Sound from Server");

        String url = CONFIG.GET_ITEM_SOUNDS_BY_CATEGORY_URL + categoryId;
        JsonArrayRequest request = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                Log.i(LOG_TAG, response.toString());
                boolean isError = false;
                SoundURL[] soundUrls = new SoundURL[response.length()];
                Gson gson = new Gson();
                for (int i = 0; i < response.length(); i++) {
                    try {
                        JSONObject jsonObject = response.getJSONObject(i);
                        SoundURL soundUrl = gson.fromJson(jsonObject.toString(), SoundURL.class);
                        soundUrls[i] = soundUrl;

                    } catch (JSONException e) {
                        Log.i(LOG_TAG, "Error converting Sounds url");
                        isError = true;
                    }
                }
                if (isError) {
                    Toast.makeText(LearnItemActivity.this, "Error while loading Sounds url", Toast.LENGTH_LONG).show();
                    // The dialog may not exist yet, hence the null check before dismissing it and
                    // sending the user to the closing internet dialog; nothing is downloaded.
                    if (progress != null) {
                        progress.dismiss();
                    }
                    forceInternetDialog();
                    return;
                }
                soundURLs = soundUrls;
                // Logs the first entry only when the list is non-empty, avoiding an index error on
                // an empty response.
                if (soundURLs.length > 0) {
                    Log.i(LOG_TAG, soundURLs[0].toString());
                }
                saveFileToInternal();

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // On a failed request, the download dialog is closed and the activity is closed
                // through the internet dialog.
                Toast.makeText(LearnItemActivity.this, "Error while loading Sounds url", Toast.LENGTH_LONG).show();
                Log.i(LOG_TAG, "Error load Sounds url: " + error.getMessage());
                if (progress != null) {
                    progress.dismiss();
                }
                forceInternetDialog();
            }
        });
        requestQueue.add(request);
    }

    /**
     * Keeps the task in a field so onDestroy can cancel it. The whole soundURLs array is passed as
     * the varargs parameters.
     */
    private void saveFileToInternal() {
        saveSoundFromUrlAsyncTask = new SaveSoundFromUrlAsyncTask();
        saveSoundFromUrlAsyncTask.execute(soundURLs);
    }

    /**
     * Horizontal dialog on a 0–100 scale, fed percentages from onProgressUpdate and dismissed in
     * onPostExecute or when the sound list fails to load.
     */
    private void initProgressDialog() {
        progress = new ProgressDialog(this);
        progress.setTitle("Downloading Content");
        progress.setMessage("Please wait a few seconds, content is downloaded once only.");
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setCanceledOnTouchOutside(false);    //keep the dialog open when touching outside it
        progress.setProgress(0);
        progress.setMax(100);
        progress.show();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.learn_menu_actionbar, menu);
        // Stored rate 2 checks normal, 1 checks slow and 0 checks very slow; any other value also
        // shows normal.
        int soundRate = Utility.getValueSoundRateFromPreference(this);
        switch (soundRate) {
            case 2:
                menu.findItem(R.id.action_rate_normal).setChecked(true);
                break;
            case 1:
                menu.findItem(R.id.action_rate_slow).setChecked(true);
                break;
            case 0:
                menu.findItem(R.id.action_rate_very_slow).setChecked(true);
                break;
            default:
                menu.findItem(R.id.action_rate_normal).setChecked(true);
        }
        return true;
    }

    /**
     * Stores the chosen rate as the string "0", "1" or "2" under key_speech_rate.
     * onRecyclerViewItemClick reads the preference on every play, so the new speed applies from
     * the next sound.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor prefEditor = sharedPref.edit();
        switch (item.getItemId()) {
            case R.id.action_rate_normal:
                prefEditor.putString(getString(R.string.key_speech_rate),
                        "2");
                prefEditor.apply();
                break;
            case R.id.action_rate_slow:
                prefEditor.putString(getString(R.string.key_speech_rate),
                        "1");
                prefEditor.apply();
                break;
            case R.id.action_rate_very_slow:
                prefEditor.putString(getString(R.string.key_speech_rate),
                        "0");
                prefEditor.apply();
                break;
        }
        item.setChecked(true);
        return super.onOptionsItemSelected(item);
    }

    /**
     * Downloads each sound in turn on a background thread, reports percentage progress and returns
     * true only if every file was fetched without an IOException or a cancel.
     */
    private class SaveSoundFromUrlAsyncTask extends AsyncTask<SoundURL, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(SoundURL... params) {
            //count total
            int count = params.length;

            for (int i = 0; i < count; i++) {
                try {
                    //save file to internal storage of application
                    URL url = new URL(params[i].getUrl());
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setDoInput(true);
                    connection.connect();
                    InputStream input = connection.getInputStream();
                    saveFileToInternal(input, params[i].getName());
                    //publishing the progress...., after this the onProgressUpdate stuff executes
                    publishProgress((int) (((i + 1) / (float) count) * 100));
                    // Cancellation is checked once per file, after that file has been saved.
                    if (this.isCancelled()) {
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
         * Copies the stream into a file in the app-private soundDir directory. The canonical-path
         * test rejects names that resolve outside that directory, such as one starting with "../",
         * by closing the input and throwing. Any failure reaches doInBackground as an IOException.
         */
        private void saveFileToInternal(InputStream inputStream, String filename) throws IOException {
            try {
                // the app's private "soundDir" directory
                ContextWrapper cw = new ContextWrapper(getBaseContext());
                File directory = cw.getDir(CONFIG.SOUND_FOLDER, Context.MODE_PRIVATE);

                File myPath = new File(directory, filename);
                if (!myPath.getCanonicalPath().startsWith(directory.getCanonicalPath() + File.separator)) {
                    inputStream.close();
                    throw new IOException("Invalid sound file name: " + filename);
                }
                OutputStream output = new FileOutputStream(myPath.getAbsoluteFile());
                byte[] data = new byte[1024];
                int count;

                // read returns -1 at end of stream and may fill less than the 1024-byte buffer, so
                // only count bytes are written each time.
                while ((count = inputStream.read(data)) != -1) {
                    output.write(data, 0, count);

                }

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
         * Runs on the UI thread. On success it sets the sound flag; either way it dismisses the
         * dialog. loadDataFromDatabase runs again only when the items are stored too
         * (initDatabaseItem runs it when they come later); a failure starts nothing new.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                Log.i(LOG_TAG, "Download Sound successfully");
                offlineManager.setOfflineKey(KEY_LEARN_ITEM_SOUND);
            } else {
                Log.i(LOG_TAG, "Download Sound unsuccessfully");
                Toast.makeText(LearnItemActivity.this, "Download the content fails", Toast.LENGTH_SHORT).show();
            }
            progress.dismiss();
            if (result && offlineManager.getOfflineValueOfKey(KEY_LEARN_ITEM)) {
                loadDataFromDatabase();
            }
            Log.i("OnPostExecute", "" + result);

        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            Log.i("onProgressUpdate", values[0].toString());
            //Update progress bar
            progress.setProgress(values[0]);

        }

        @Override
        protected void onCancelled(Boolean result) {
            super.onCancelled(result);
            Log.i("OnCancelled", "" + result);
        }

    }


}
