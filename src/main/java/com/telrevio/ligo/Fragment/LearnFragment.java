/*
 * Shows learning categories in a two-column grid, downloading them once and then reading them from
 * the local database. On first use, once storage permission is held, two requests share one Volley
 * queue. One parses categories and stores them, setting the KEY_LEARN flag. The other parses image
 * URLs and hands them to a background task that fetches each bitmap and writes it as a PNG into a
 * private app directory, setting KEY_LEARN_IMAGE. Whichever side finishes second calls
 * loadLearnItemFromDatabase again, which, with both flags set, fills the adapter from the
 * database; a failure or no network leaves the refresh button to retry, and tapping a cell opens
 * LearnItemActivity.
 */
package com.telrevio.ligo.Fragment;

import android.Manifest;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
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
import com.telrevio.ligo.Activity.LearnItemActivity;
import com.telrevio.ligo.Adapter.LearnAdapter;
import com.telrevio.ligo.Database.DbManager;
import com.telrevio.ligo.Model.Category;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LearnFragment extends Fragment implements RecyclerViewItemClickListener {
    private static String LOG_TAG = LearnFragment.class.getSimpleName();

    /**
     * Names of the two offline flags: KEY_LEARN marks categories stored in the database,
     * KEY_LEARN_IMAGE marks a run in which every category image was saved.
     */
    private static final String KEY_LEARN = "Key_Learn";
    private static final String KEY_LEARN_IMAGE = "Key_Learn_image";

    private RelativeLayout mRoot;
    /**
     * Backing list for the grid; loading replaces the reference rather than filling it, and
     * onRecyclerViewItemClick indexes whatever list this field holds, so it and the adapter's list
     * are replaced together.
     */
    private ArrayList<Category> learnItems = new ArrayList<>();
    private LearnAdapter learnAdapter;
    private DbManager dbManager;
    private OfflineManager offlineManager;
    /**
     * Request code checked in onRequestPermissionsResult to recognise the answer to this
     * fragment's storage request.
     */
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 29;

    /**
     * These bound fields are filled by ButterKnife.bind in onCreateView through
     * LearnFragment_ViewBinding, so they are package-private and null until binding.
     */
    @BindView(R.id.linearLayout_info_no_item)
    LinearLayout linearLayout_no_item;
    @BindView(R.id.relative_layout_main)
    RelativeLayout relativeLayout_main;
    @BindView(R.id.button_refresh)
    Button button_refresh;
    /**
     * Created by initProgressDialog before any download starts and dismissed by whichever path
     * ends that download; it stays null if no download was started.
     */
    private ProgressDialog progress;
    private SaveImageFromUrlAsyncTask saveImageFromUrlAsyncTask;
    private RequestQueue requestQueue;
    /**
     * Set only after every URL entry parsed, then passed as the varargs input of the image task.
     */
    private ImageURL[] imageCategoriesURL;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

        View learnFragment = inflater.inflate(R.layout.fragment_learn, container, false);
        // Binding must come before button_refresh is used below.
        ButterKnife.bind(this, learnFragment);

        RecyclerView rclLearn = learnFragment.findViewById(R.id.rcl_learn);
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(getActivity(), 2);
        rclLearn.setLayoutManager(layoutManager);

        // The helpers and the queue are created before the permission branch because
        // loadLearnItemFromDatabase, called there or later from the permission callback, relies on
        // all of them.
        dbManager = new DbManager(getActivity());
        offlineManager = new OfflineManager(getActivity());
        requestQueue = Volley.newRequestQueue(getActivity());

        // The adapter starts with the empty list; data arrives through setLearnItems once loading
        // succeeds.
        learnAdapter = new LearnAdapter(getActivity(), learnItems);
        learnAdapter.setRecyclerViewItemClickListener(this);
        rclLearn.setAdapter(learnAdapter);

        button_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadLearnItemFromDatabase();
            }
        });

        // Below Android 6.0 the permission is granted at install, so loading starts at once; on
        // newer versions, if it is missing, loading waits for onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
            } else {
                Log.i(LOG_TAG, "Already granted access");
                loadLearnItemFromDatabase();
            }
        } else {
            loadLearnItemFromDatabase();
        }
        return learnFragment;
    }


    @Override
    public void onRequestPermissionsResult(final int requestCode, final @NonNull String[] permissions, final @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
                // An empty grantResults means the request was interrupted, and is treated like a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.i("Home", "Permission Granted");
                    loadLearnItemFromDatabase();
                } else {
                    Log.i("Home", "Permission Failed");
                    Toast.makeText(getActivity(), "You must allow permission record audio to your mobile device.", Toast.LENGTH_SHORT).show();
                    // Denial closes the host activity, so the fragment never reaches the download
                    // path without the permission.
                    getActivity().finish();
                }
                break;
            }
        }
    }

    /**
     * Picks a path from the two offline flags. If both are set, categories come from the database.
     * If only the category flag is set, only image URLs are fetched. If neither is set, both
     * downloads start. Without a network, or after a failed download, the refresh button is
     * shown so this method can be retried.
     */
    private void loadLearnItemFromDatabase() {
        if (offlineManager.getOfflineValueOfKey(KEY_LEARN)) {
            if (offlineManager.getOfflineValueOfKey(KEY_LEARN_IMAGE)) {
                // The new list reference goes to the adapter on the next line too, so clicks and
                // the grid read the same list.
                learnItems = dbManager.getAllCategories(2);
                dbManager.close();
                learnAdapter.setLearnItems(learnItems);
                // An empty database result shows the no-item panel.
                if (learnItems.size() < 1) {
                    linearLayout_no_item.setVisibility(View.VISIBLE);
                }
                button_refresh.setVisibility(View.GONE);
            }else{
                Log.i(LOG_TAG, "Key to download is not existed");
                // Categories are already stored, so only the image list is fetched; the images
                // task's onPostExecute then sees KEY_LEARN set and reloads.
                if (isNetworkAvailable()) {
                    Log.i(LOG_TAG, "has internet connection");

                    //initial Progress Dialog
                    initProgressDialog();

                    //Not download image yet
                    getImagesURLFromServer();

                    button_refresh.setVisibility(View.GONE);
                } else {
                    Log.i(LOG_TAG, "No internet connection");
                    showNetworkAvailable();
                    button_refresh.setVisibility(View.VISIBLE);
                }
            }
        } else {
            // Both requests are queued together and may answer in either order; each completion
            // checks the other's flag before reloading.
            if (isNetworkAvailable()) {
                Log.i(LOG_TAG, "has internet connection");

                //initial Progress Dialog
                initProgressDialog();

                //Not download any item yet
                getCategoryFromServer();
                getImagesURLFromServer();

                button_refresh.setVisibility(View.GONE);
            } else {
                Log.i(LOG_TAG, "No internet connection");
                showNetworkAvailable();
                button_refresh.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onRecyclerViewItemClick(int position) {
        Log.i(LOG_TAG, "Click on " + position);
        // position indexes learnItems, the list last given to the adapter; category_id tells
        // LearnItemActivity which category to show.
        Intent intent = new Intent(getActivity(), LearnItemActivity.class);
        intent.putExtra("toolbarTitle", learnItems.get(position).getTitle());
        intent.putExtra("category_id", learnItems.get(position).getId());
        startActivity(intent);
    }

    /**
     * Stores the parsed categories and sets KEY_LEARN only when the database reports success; on
     * failure no flag is set, so the next load fetches categories again.
     */
    public void initDatabaseCategory(Category[] categories) {
        boolean status = dbManager.initCategory(categories);
        if (status == true) {
            Log.d(LOG_TAG, "Save to Database successfully");
            dbManager.close();
            offlineManager.setOfflineKey(KEY_LEARN);
            // The images may have been stored first; then the grid is shown from here.
            if (offlineManager.getOfflineValueOfKey(KEY_LEARN_IMAGE)) {
                loadLearnItemFromDatabase();
            }
        }
    }

    private void getCategoryFromServer() {
        Log.i(LOG_TAG, "Start loading Learn");
        String url = CONFIG.GET_CATEGORY_LEARN_URL;

        // Volley sends this as a GET and delivers both listeners on the main thread, so they may
        // touch views directly.
        JsonArrayRequest request = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                Log.i(LOG_TAG, "Loaded Learn item success");
                // A JSON parse failure drops the whole response, so no null slot reaches
                // initCategory.
                Category[] categories = new Category[response.length()];
                Gson gson = new Gson();
                // Each element is turned back into a JSON string and mapped by Gson onto
                // Category's fields.
                for (int i = 0; i < response.length(); ++i) {
                    try {
                        JSONObject jsonObject = response.getJSONObject(i);
                        Category category = gson.fromJson(jsonObject.toString(), Category.class);
                        categories[i] = category;
                    } catch (JSONException e) {
                        Log.i(LOG_TAG, "Error converting learn items");
                        return;
                    }
                }
                initDatabaseCategory(categories);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failure here leaves KEY_LEARN unset, so when the image task finishes it shows
                // the refresh button instead of loading the grid.
                Log.i(LOG_TAG, "Error load docs: " + error.getMessage());
            }
        });
        requestQueue.add(request);
    }

    private void initProgressDialog() {
        // The horizontal bar runs from 0 to 100 to match the percentages the image task publishes;
        // touching outside does not close it.
        progress = new ProgressDialog(getActivity());
        progress.setTitle("Downloading Content");
        progress.setMessage("Please wait a few seconds, content is downloaded once only.");
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL); // Progress Dialog Style Horizontal
        progress.setCanceledOnTouchOutside(false);
        progress.setProgress(0);
        progress.setMax(100);
        progress.show();
    }

    public void getImagesURLFromServer() {
        Log.i(LOG_TAG, "Start loading Image url");
        String url = CONFIG.GET_CATEGORY_LEARN_IMAGE_URL;

        JsonArrayRequest request = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                Log.i(LOG_TAG, "Loaded Image url success");
                // Unlike the category parser, a bad entry marks isError and parsing continues over
                // the rest of the array.
                ImageURL[] imagesUrl = new ImageURL[response.length()];
                boolean isError = false;
                Gson gson = new Gson();
                for (int i = 0; i < response.length(); ++i) {
                    try {
                        JSONObject jsonObject = response.getJSONObject(i);
                        ImageURL imageUrl = gson.fromJson(jsonObject.toString(), ImageURL.class);
                        imagesUrl[i] = imageUrl;
                    } catch (JSONException e) {
                        Log.i(LOG_TAG, "Error converting Image url");
                        isError = true;
                    }
                }

                // A single bad entry discards the whole list rather than saving a partial set; the
                // refresh button lets the user try again.
                if (isError){
                    // The null check covers a call made without initProgressDialog having run
                    // first.
                    if(progress != null) progress.dismiss();
                    button_refresh.setVisibility(View.VISIBLE);
                    return;
                }
                // Stored in the field because saveImage reads it from there rather than taking a
                // parameter.
                imageCategoriesURL = imagesUrl;
                saveImage();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (progress != null) progress.dismiss();
                button_refresh.setVisibility(View.VISIBLE);
            }
        });
        requestQueue.add(request);
    }

    private void saveImage() {
        saveImageFromUrlAsyncTask = new SaveImageFromUrlAsyncTask();
        // execute returns at once, so the log below fires before any image has been saved.
        saveImageFromUrlAsyncTask.execute(imageCategoriesURL);
        Log.d(LOG_TAG, "Save Image done");
    }

    private boolean isNetworkAvailable() {
        // True only when an active network exists and reports connected; getActiveNetworkInfo
        // returns null when there is none.
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    private void showNetworkAvailable() {
        // Connectivity is checked again, so the toast appears only if the network is still down.
        if (!isNetworkAvailable()) {
            Toast.makeText(getActivity(), "Can't connect to internet right now", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // cancel(true) may interrupt the download thread; doInBackground also checks isCancelled
        // after each image.
        if (saveImageFromUrlAsyncTask != null) {
            saveImageFromUrlAsyncTask.cancel(true);
        }
        // Pending requests are cancelled, so no answer reaches the destroyed fragment, and the
        // queue's threads end.
        requestQueue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                return true;
            }
        });
        // stop ends the queue's dispatcher threads, so this queue can't be used again after the
        // fragment is destroyed.
        requestQueue.stop();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Downloads run off the main thread; input is the ImageURL array, progress is an integer
     * percentage, and the result says whether every image was handled without an exception.
     */
    private class SaveImageFromUrlAsyncTask extends AsyncTask<ImageURL, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(ImageURL... params) {
            int i = 0;
            // With zero URLs the loop never runs, no progress is published and the result is true.
            int totalProgressTime = params.length;
            for (ImageURL item : params) {
                try {
                    URL url = new URL(item.getUrl());
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setDoInput(true);
                    connection.connect();
                    InputStream input = connection.getInputStream();
                    Bitmap myBitmap = BitmapFactory.decodeStream(input);
                    input.close();
                    connection.disconnect();

                    Log.i("SaveImage", "Load image url to Bitmap");
                    saveToInternalStorage(myBitmap, item.getName());
                } catch (IOException e) {
                    e.printStackTrace();
                    // The first failing image ends the run with false; files saved before it
                    // remain, but KEY_LEARN_IMAGE stays unset, so a retry fetches the full list
                    // and overwrites them.
                    return false;
                }
                // Progress counts the image just saved, so with 4 images it reports 25, 50, 75
                // and 100.
                publishProgress((int) (((i + 1) / (float) totalProgressTime) * 100));
                // Cancellation is checked only between images, after the current one has been
                // saved.
                if (isCancelled()) {
                    Log.i(LOG_TAG, "SaveImageFromUrlAsyncTask : User trigger to cancel");
                    return false;
                }
                i++;
            }
            return true;
        }

        /**
         * A bitmap that failed to decode or save throws, so the batch fails.
         */
        private void saveToInternalStorage(Bitmap bitmapImage, String name) throws IOException {
            // getDir creates the directory if needed inside the app's private data area.
            ContextWrapper cw = new ContextWrapper(getActivity());
            File directory = cw.getDir(CONFIG.IMAGE_FOLDER, Context.MODE_PRIVATE);
            Log.i("FilePath1", directory.toString());
            File myPath = new File(directory, name);

            FileOutputStream fos = null;
            try {
                // The trailing separator keeps a sibling directory that shares the prefix from
                // passing: with base /data/d/, a name resolving to /data/dx/a.png fails the check.
                String basePath = directory.getCanonicalPath() + File.separator;
                if (!myPath.getCanonicalPath().startsWith(basePath)) {
                    Log.i("FilePath1", "Image name outside image directory: " + name);
                    // A rejected name returns normally, so the batch goes on and can still end
                    // with true.
                    return;
                }
                fos = new FileOutputStream(myPath);
                // PNG is lossless, so the quality value 100 is ignored by compress.
                bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
            } catch (Exception e) {
                // Wrapping every exception as IOException lets doInBackground's single catch end
                // the batch.
                throw new IOException(e);
            } finally {
                // Closing is attempted even after a failed write; an error on close is only
                // logged.
                try {
                    if (fos != null) {
                        fos.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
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

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Only a full successful run sets KEY_LEARN_IMAGE. The grid is shown once the
            // categories are stored too; a failure shows a toast and the refresh button.
            if (result == true) {
                Log.i(LOG_TAG, "Downloading Image is successful");
                offlineManager.setOfflineKey(KEY_LEARN_IMAGE);
            } else {
                Log.i(LOG_TAG, "Download Image unsuccessfully");
                Toast.makeText(getContext(), "Downloading the content fails", Toast.LENGTH_SHORT).show();
            }
            // progress is never null here, since initProgressDialog always runs before the image
            // list is requested.
            progress.dismiss();
            // With all images saved and categories stored, the grid loads; if categories are still
            // pending, the refresh button is shown meanwhile and initDatabaseCategory does the
            // load when they are stored.
            if (result && offlineManager.getOfflineValueOfKey(KEY_LEARN)) {
                loadLearnItemFromDatabase();
            } else {
                button_refresh.setVisibility(View.VISIBLE);
            }
            Log.i("OnPostExecute", result + "");
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            Log.i("onProgressUpdate", values[0].toString());
            // Runs on the main thread, so the dialog can be updated directly with values such as
            // 25, 50, 75, 100.
            progress.setProgress(values[0]);
        }

        @Override
        protected void onCancelled(Boolean result) {
            super.onCancelled(result);
            Log.i("OnCancelled", result + "");
        }
    }
}
