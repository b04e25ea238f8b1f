/*
 * Shows a list of norms, each with a type, title and description, and speaks a tapped row aloud
 * through text-to-speech. The norms are downloaded once and then read from a local database.
 * onCreateView builds the list and calls loadDoNdont once storage write permission is held, or at
 * once below API 23. loadDoNdont uses two offline keys to choose between the database, an
 * image-only download and a full download. Two Volley requests fetch the norm list and the image
 * list: the norms go to the database through initDBNorm, and SaveImageFromUrlAsyncTask saves the
 * images to disk. Whichever of the two finishes second finds the other's key set and re-enters
 * loadDoNdont, so the list is filled from the database; onDestroy cancels the image task, the
 * queued requests and the speech engine.
 */
package com.telrevio.ligo.Fragment;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;
import com.telrevio.ligo.Adapter.DoNDontAdapter;
import com.telrevio.ligo.Database.DbManager;
import com.telrevio.ligo.Model.DoNDont;
import com.telrevio.ligo.Model.ImageURL;
import com.telrevio.ligo.R;
import com.telrevio.ligo.Utils.CONFIG;
import com.telrevio.ligo.Utils.OfflineManager;
import com.telrevio.ligo.Utils.RecyclerViewItemClickListener;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DoAndDontFragment extends Fragment implements RecyclerViewItemClickListener {
    private static String LOG_TAG = DoAndDontFragment.class.getSimpleName();
    /**
     * The two offline keys record that the norms are stored in the database and that the image
     * step succeeded; loadDoNdont reads both to pick its branch.
     */
    private static String KEY_NORM = "Norm";
    private static String KEY_NORM_IMAGE = "Norm_image";
    /**
     * These are the rows the adapter shows, and onRecyclerViewItemClick reads them by position;
     * loadDoNdont swaps in the database result and hands it to the adapter through setDoNDont.
     */
    private ArrayList<DoNDont> doNDonts = new ArrayList<>();
    private DoNDontAdapter doNDontAdapter;
    /**
     * Download dialog, created by initProgressDialog before any request goes out and dismissed
     * when the image step ends or its request fails.
     */
    private ProgressDialog progress;
    private int numberOfItemToDownload = 0;
    /**
     * Image entries from the last successful image request; saveImage passes them to the task as
     * its varargs.
     */
    private ImageURL[] imageCategoriesURL;
    private OfflineManager offlineManager;
    private TextToSpeech mTextToSpeech;
    private SaveImageFromUrlAsyncTask saveImageFromUrlAsyncTask;
    private RequestQueue requestQueue;
    @BindView(R.id.mRclDoNDont)
    RecyclerView rclDoNDont;
    @BindView(R.id.linearLayout_info_no_item)
    LinearLayout linearLayout_no_item;
    @BindView(R.id.relative_layout_main)
    RelativeLayout relativeLayout_main;
    @BindView(R.id.button_refresh)
    Button button_refresh;
    private DbManager dbManager;
    /**
     * Request code that onRequestPermissionsResult matches to recognise the answer to the storage
     * request.
     */
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 29;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_do_and_dont, container, false);
        ButterKnife.bind(this, view);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        // The database, the offline keys and the request queue must exist before loadDoNdont runs
        // below, since every branch of it uses them.
        dbManager = new DbManager(getActivity());
        offlineManager = new OfflineManager(getActivity());
        requestQueue = Volley.newRequestQueue(getActivity());
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        rclDoNDont.setLayoutManager(layoutManager);
        // The adapter starts with the empty list and receives the stored rows later through
        // setDoNDont.
        doNDontAdapter = new DoNDontAdapter(getActivity(), doNDonts);
        doNDontAdapter.setRecyclerViewItemClickListener(this);
        rclDoNDont.setAdapter(doNDontAdapter);

        // Initialize TextToSpeech
        mTextToSpeech = new TextToSpeech(getActivity(), new TextToSpeech.OnInitListener() {
            @Override
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            public void onInit(int status) {
                // US English is set only when the engine started; if it reported ERROR,
                // setLanguage is skipped.
                if (status != TextToSpeech.ERROR) {
                    mTextToSpeech.setLanguage(Locale.US);
                }
            }
        });

        //Request permission
        if (Build.VERSION.SDK_INT >= 23) {
            // From API 23 the write permission is granted at run time; without it, loading waits
            // for onRequestPermissionsResult to call loadDoNdont on grant.
            if (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
            } else {
                Log.d("Home", "Already granted access");
                loadDoNdont();
            }
        } else {
            // Below API 23 the permission comes with installation, so loading starts at once.
            loadDoNdont();
        }

        // Refresh re-runs the same three-way choice, so a partial download resumes at whichever
        // step still has its key unset.
        button_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadDoNdont();
            }
        });
        return view;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            // On denial the host activity is finished after the toast, so the list is never shown
            // without the permission.
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE:
                // An interrupted request delivers empty grantResults, which counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("Home", "Permission Granted");
                    loadDoNdont();
                } else {
                    Log.d("Home", "Permission Failed");
                    Toast.makeText(getActivity(), "You must allow permission record audio to your mobile device.", Toast.LENGTH_SHORT).show();
                    getActivity().finish();
                }
                break;
        }
    }


    /**
     * Three states: both keys set reads from the database; only the norm key set downloads the
     * images; neither set downloads norms and images together. Whichever download ends last
     * calls this again once both keys are set; a failed one shows the refresh button instead.
     */
    private void loadDoNdont() {
        if (offlineManager.getOfflineValueOfKey(KEY_NORM)) {
            if (offlineManager.getOfflineValueOfKey(KEY_NORM_IMAGE)) {
                // Read every stored norm, then close the database before the rows go to the
                // adapter.
                doNDonts = dbManager.getAllNorms();
                dbManager.close();
                doNDontAdapter.setDoNDont(doNDonts);
                // The no-item panel is made visible only here, when the stored table is empty.
                if (doNDonts.size() < 1) {
                    linearLayout_no_item.setVisibility(View.VISIBLE);
                }
                button_refresh.setVisibility(View.GONE);
            } else {
                Log.i(LOG_TAG, "Key to download is not existed");
                // The norms are already stored, so only the image list is fetched; the task's
                // onPostExecute re-enters this method when it succeeds.
                if (isNetworkAvailable()) {
                    initProgressDialog();
                    getImagesURLFromServer();
                    // The refresh button is hidden while a download runs and shown when there is
                    // no network or a download failed.
                    button_refresh.setVisibility(View.GONE);
                } else {
                    // showNetworkAvailable checks again and shows the offline toast; the refresh
                    // button then lets the user retry.
                    showNetworkAvailable();
                    button_refresh.setVisibility(View.VISIBLE);
                }
            }
        } else {
            // Nothing is stored yet, so both requests go out on the same queue and may finish in
            // either order; initDBNorm and onPostExecute each check the other's key.
            if (isNetworkAvailable()) {
                initProgressDialog();
                storeNormsFromServer();
                getImagesURLFromServer();
                button_refresh.setVisibility(View.GONE);
            } else {
                showNetworkAvailable();
                button_refresh.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onRecyclerViewItemClick(int position) {
        Log.i(LOG_TAG, "Click on " + position);
        // The parts are joined with full stops so the engine pauses between type, title and
        // description; position comes from the adapter and indexes doNDonts.
        String toSpeak = doNDonts.get(position).getType() + ". " + doNDonts.get(position).getTitle() + ". " + doNDonts.get(position).getDescription();
        // QUEUE_FLUSH drops any sentence still being spoken, so a new tap cuts off the previous
        // row.
        mTextToSpeech.speak(toSpeak, TextToSpeech.QUEUE_FLUSH, null);
    }

    @Override
    public void onPause() {
        Log.d(LOG_TAG, "ON Pause");
        // Speech stops here; the engine is shut down in onDestroy, so rows speak again on return.
        if (mTextToSpeech != null) {
            mTextToSpeech.stop();
        }
        super.onPause();
    }

    /**
     * KEY_NORM is set only when initNorm reports success; if it fails, the key stays unset and the
     * next loadDoNdont fetches norms and images again.
     */
    private void initDBNorm(DoNDont[] doNDonts) {
        //Save to data base
        boolean status = dbManager.initNorm(doNDonts);
        if (status) {
            Log.d(LOG_TAG, "Save to Database successfully");
            dbManager.close();
            offlineManager.setOfflineKey(KEY_NORM);
            // The images may have been stored first; then the list is shown from here.
            if (offlineManager.getOfflineValueOfKey(KEY_NORM_IMAGE)) {
                loadDoNdont();
            }
        }
    }

    private void storeNormsFromServer() {
        Log.i(LOG_TAG, "Start loading documents");
        String url = CONFIG.GET_NORMS_URL;
        // Volley delivers both listeners on the main thread, so the database, dialog and view
        // calls in them run there.
        final JsonArrayRequest request = new JsonArrayRequest(url,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        Log.i(LOG_TAG, "Loaded documents success");
                        // A JSON object that cannot be read drops the whole response, so no null
                        // slot reaches initDBNorm.
                        DoNDont[] doNDonts = new DoNDont[response.length()];
                        Gson gson = new Gson();
                        for (int i = 0; i < response.length(); i++) {
                            try {
                                JSONObject jsonObject = response.getJSONObject(i);
                                DoNDont doNDont = gson.fromJson(jsonObject.toString(), DoNDont.class);
                                doNDonts[i] = doNDont;
                            } catch (JSONException e) {
                                Log.i(LOG_TAG, "Error converting documents");
                                return;
                            }
                        }
                        initDBNorm(doNDonts);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The norm key stays unset here, so the next loadDoNdont repeats the full
                // download.
                Log.i(LOG_TAG, "Error load docs: " + error.getMessage());
            }
        });

        requestQueue.add(request);
    }


    /**
     * The horizontal bar runs from 0 to 100 to match the percentage that onProgressUpdate
     * receives, and a touch outside doesn't close it.
     */
    private void initProgressDialog() {
        progress = new ProgressDialog(getActivity());
        progress.setTitle("Downloading Content");
        progress.setMessage("Please wait a few seconds, content is downloaded once only.");
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setCanceledOnTouchOutside(false);
        progress.setProgress(0);
        progress.setMax(100);
        progress.show();
    }


    /**
     * Fetches the name and URL of each image; on success the task saves them, and on failure the
     * dialog closes and refresh appears.
     */
    public void getImagesURLFromServer() {
        Log.i(LOG_TAG, "Start loading Image url");
        String url = CONFIG.GET_NORMS_IMAGE_URL;
        final JsonArrayRequest request = new JsonArrayRequest(url,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        Log.i(LOG_TAG, "Loaded Image url success");
                        ImageURL[] imagesUrl = new ImageURL[response.length()];
                        // A bad entry sets the flag but the loop goes on, so each entry is tried
                        // before the batch is judged.
                        boolean isError = false;
                        Gson gson = new Gson();
                        for (int i = 0; i < response.length(); i++) {
                            try {
                                JSONObject jsonObject = response.getJSONObject(i);
                                ImageURL imageUrl = gson.fromJson(jsonObject.toString(), ImageURL.class);
                                imagesUrl[i] = imageUrl;
                            } catch (JSONException e) {
                                Log.i(LOG_TAG, "Error converting Image url");
                                isError = true;
                            }
                        }
                        // Any unreadable entry abandons the whole batch; the image key stays unset
                        // and the refresh button lets the user try again.
                        if (isError) {
                            if (progress != null) {
                                progress.dismiss();
                            }
                            button_refresh.setVisibility(View.VISIBLE);
                            return;
                        }
                        // Kept in the field so that saveImage can hand it to the task.
                        imageCategoriesURL = imagesUrl;
                        saveImage();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i(LOG_TAG, "Error load docs: " + error.getMessage());
                if (progress != null) {
                    progress.dismiss();
                }
                button_refresh.setVisibility(View.VISIBLE);
            }
        });

        requestQueue.add(request);
    }

    /**
     * Starts the task and returns at once, so the log below comes before any image is fetched; the
     * outcome arrives in onPostExecute.
     */
    private void saveImage() {
        saveImageFromUrlAsyncTask = new SaveImageFromUrlAsyncTask();
        saveImageFromUrlAsyncTask.execute(imageCategoriesURL);
        Log.d(LOG_TAG, "Save Image done");
    }

    /**
     * A null active network counts as offline, the same as one that reports it isn't connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Checks connectivity again and shows the toast only when the device is offline.
     */
    private void showNetworkAvailable() {
        if (!isNetworkAvailable()) {
            Toast.makeText(getActivity(), "Can't connect to internet right now", Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // The task is cancelled with interruption so a blocked download can stop; doInBackground
        // also checks isCancelled after each image.
        if (saveImageFromUrlAsyncTask != null) {
            saveImageFromUrlAsyncTask.cancel(true);
        }
        if (mTextToSpeech != null) {
            mTextToSpeech.shutdown();
        }
        // Pending requests are cancelled, so no answer reaches the destroyed fragment, and the
        // queue's threads end.
        requestQueue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                return true;
            }
        });
        // Stopping ends the queue's dispatcher threads; onCreateView builds a new queue each time
        // it runs.
        requestQueue.stop();
    }

    /**
     * Downloads each image, saves it as PNG under the app-private directory, and returns false on
     * the first IO failure, an image that can't be decoded or written, or on cancellation.
     */
    private class SaveImageFromUrlAsyncTask extends AsyncTask<ImageURL, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(ImageURL... params) {
            // Counts finished images for the percentage: with 4 images, the second save publishes
            // (1+1)/4*100 = 50 and the last publishes 100.
            int imagesSaved = 0;
            // An empty list skips the loop and returns true, so the image key is set with no image
            // saved.
            for (ImageURL imageURL : params) {
                try {
                    URL url = new URL(imageURL.getUrl());
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setDoInput(true);
                    connection.connect();
                    InputStream input = connection.getInputStream();
                    // decodeStream gives null for data it can't decode; compress on that null then
                    // throws inside saveToInternalStorage, which rethrows it as IOException, and
                    // the task returns false.
                    Bitmap myBitmap = BitmapFactory.decodeStream(input);
                    input.close();
                    connection.disconnect();
                    Log.i("SaveImage", "Load image url to Bitmap");
                    saveToInternalStorage(myBitmap, imageURL.getName());
                    // Progress counts the image just saved
                    publishProgress((int) (((float) (imagesSaved + 1) / params.length) * 100));
                    imagesSaved++;
                    // Cancellation is checked only after a save, so the image already in flight is
                    // written before the task stops.
                    if (isCancelled()) {
                        Log.i(LOG_TAG, "SaveImageFromUrlAsyncTask : User trigger to cancel");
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
         * getDir returns the app-private directory and creates it if needed; a name that resolves
         * outside that directory is logged and skipped, and the loop goes on to the next image.
         */
        private void saveToInternalStorage(Bitmap bitmapImage, String name) throws IOException {
            ContextWrapper cw = new ContextWrapper(getActivity());
            File directory = cw.getDir(CONFIG.IMAGE_FOLDER, Context.MODE_PRIVATE);
            Log.i("FilePath1", directory.toString());
            File myPath = new File(directory, name);

            FileOutputStream fos = null;
            try {
                if (!isInsideDirectory(directory, myPath)) {
                    Log.i(LOG_TAG, "Image name resolves outside of image directory: " + name);
                    return;
                }
                fos = new FileOutputStream(myPath);
                bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
            } catch (Exception e) {
                // Every failure reaches doInBackground as an IOException, so any error with a
                // single image ends the whole task with false.
                throw new IOException(e);
            } finally {
                // A failed close is only logged; the save still counts as done.
                try {
                    if (fos != null) {
                        fos.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Canonical paths resolve '..' and symbolic links, and the trailing separator stops a
         * sibling directory whose name merely begins the same from matching. For example, the name
         * '../x.png' resolves to the parent, fails startsWith and is not written.
         */
        private boolean isInsideDirectory(File directory, File file) throws IOException {
            String base = directory.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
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

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                Log.i(LOG_TAG, "Download Image successfully");
                offlineManager.setOfflineKey(KEY_NORM_IMAGE);
            } else {
                Log.i(LOG_TAG, "Download Image unsuccessfully");
                Toast.makeText(getContext(), "Downloading the content fails", Toast.LENGTH_SHORT).show();
            }
            progress.dismiss();
            // Re-entering the loader once the norms are stored too reads them into the list
            // (initDBNorm does it when they come later); a failure shows the refresh button.
            if (result && offlineManager.getOfflineValueOfKey(KEY_NORM)) {
                loadDoNdont();
            } else {
                button_refresh.setVisibility(View.VISIBLE);
            }
            Log.i("OnPostExecute", "" + result);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            Log.i("onProgressUpdate", values[0].toString());
            progress.setProgress(values[0]);
        }

        @Override
        protected void onCancelled(Boolean aBoolean) {
            super.onCancelled(aBoolean);
            Log.i("OnCancelled", "" + aBoolean);
        }
    }
}
