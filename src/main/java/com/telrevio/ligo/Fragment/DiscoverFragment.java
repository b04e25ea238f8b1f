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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import com.telrevio.ligo.Activity.DiscoverItemActivity;
import com.telrevio.ligo.Adapter.DiscoverAdapter;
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

/**
 * A simple {@link Fragment} subclass.
 */
public class DiscoverFragment extends Fragment implements RecyclerViewItemClickListener {
    private ProgressDialog progress;
    private static String LOG_TAG = DiscoverFragment.class.getName();
    private static final String KEY_DISCOVERY = "Key_Discovery";
    private static final String KEY_DISCOVERY_IMAGE = "Key_Discovery_image";
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 29;
    private ArrayList<Category> mDiscovers = new ArrayList<>();
    private DbManager dbManager;
    private OfflineManager offlineManager;
    private DiscoverAdapter discoverAdapter;
    private SaveImageFromUrlAsyncTask saveImageFromUrlAsyncTask;
    private RequestQueue requestQueue;

    private ImageURL[] imageCategoriesURL;
    private ListView listView_discover;
    // Butterknife
    @BindView(R.id.mRclDiscover)
    RecyclerView mRecyclerView;

    @BindView(R.id.linearLayout_info_no_item)
    LinearLayout linearLayout_no_item;

    @BindView(R.id.relative_layout_main)
    RelativeLayout relativeLayout_main;

    @BindView(R.id.button_refresh)
    Button button_refresh;

    public DiscoverFragment() {
        // Required empty public constructor
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View discoverFragment = inflater.inflate(R.layout.fragment_discover, container, false);
        ButterKnife.bind(this, discoverFragment);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(layoutManager);

        discoverAdapter = new DiscoverAdapter(getActivity(), mDiscovers);
        discoverAdapter.setRecyclerViewItemClickListener(this);
        mRecyclerView.setAdapter(discoverAdapter);

        // Create Database Manager
        dbManager = new DbManager(getActivity());
        offlineManager = new OfflineManager(getActivity());
        requestQueue = Volley.newRequestQueue(getActivity());

        // Add click button refresh
        button_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadDiscover();
            }
        });

        // Runtime permission checks exist only from API 23. On older versions the permission is
        // granted at install, so loading starts directly.
        if (Build.VERSION.SDK_INT >= 23) {
            if (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
            } else {
                Log.i("Home", "Already granted access");
                loadDiscover();
            }
        } else {
            loadDiscover();
        }

        return discoverFragment;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {

                // An interrupted request delivers empty grantResults, which counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("Home", "Permission Granted");
                    loadDiscover();
                } else {
                    Log.d("Home", "Permission Failed");
                    Toast.makeText(getActivity(), "You must allow permission record audio to your mobile device.", Toast.LENGTH_SHORT).show();
                    // Without the storage permission the host activity is closed rather than
                    // falling back to the network-only flow.
                    getActivity().finish();
                }
            }
        }
    }

    /**
     * There are three states. Categories and images are both saved offline, so they are shown from
     * the database. Categories are saved but images are not, so only images are downloaded.
     * Nothing is saved, so both are downloaded. The method is re-entered once both downloads are
     * stored; a failed download shows the refresh button instead.
     */
    private void loadDiscover() {
        // Use the offline data when it is complete, otherwise download it
        boolean checkDownloadsData = offlineManager.getOfflineValueOfKey(KEY_DISCOVERY);
        if (checkDownloadsData) {
            boolean checkDownloadImage = offlineManager.getOfflineValueOfKey(KEY_DISCOVERY_IMAGE);
            if (checkDownloadImage) {
                // The database is closed right after reading, so every later use depends on
                // DbManager reopening on demand.
                mDiscovers = dbManager.getAllCategories(1);
                dbManager.close();
                discoverAdapter.setCategories(mDiscovers);
                // The no-item panel is only ever made visible, never hidden again, so a later
                // non-empty load leaves it shown.
                if (mDiscovers.size() < 1) {
                    linearLayout_no_item.setVisibility(View.VISIBLE);
                }
                button_refresh.setVisibility(View.GONE);
            } else {
                Log.i(LOG_TAG, "Key to download is not existed");
                if (isNetworkAvailable()) {
                    initProgressDialog();
                    getImagesURLFromServer();
                    button_refresh.setVisibility(View.GONE);
                } else {
                    showNetworkAvailable();
                    button_refresh.setVisibility(View.VISIBLE);
                }
            }
        } else {
            if (isNetworkAvailable()) {
                initProgressDialog();
                getCategoryFromServer();
                // The two requests run independently. Image success sets only KEY_DISCOVERY_IMAGE,
                // so if categories failed the next load still fetches categories and images again.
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
        Log.i(LOG_TAG, "Click on Title" + position);
        Intent intent = new Intent(getActivity(), DiscoverItemActivity.class);
        // The position indexes mDiscovers, so the adapter must hold the same list. Both are
        // replaced together in loadDiscover.
        intent.putExtra("categoryID", mDiscovers.get(position).getId());
        intent.putExtra("toolbarTitle", mDiscovers.get(position).getTitle());
        startActivity(intent);
        Log.i(LOG_TAG, "Category_id = " + mDiscovers.get(position).getId());
    }

    // Handle when has internet
    public void initDatabaseCategory(Category[] categories) {

        // KEY_DISCOVERY is set only when the database reports success, so a failed save makes the
        // next load fetch the categories again.
        boolean status = dbManager.initCategory(categories);
        if (status) {
            Log.d(LOG_TAG, "Save to Database successfully");
            dbManager.close();
            offlineManager.setOfflineKey(KEY_DISCOVERY);
            // The images may have been stored first; then the list is shown from here.
            if (offlineManager.getOfflineValueOfKey(KEY_DISCOVERY_IMAGE)) {
                loadDiscover();
            }
        }
    }

    /// Connect to Server API
    private void getCategoryFromServer() {
        Log.i(LOG_TAG,"Start loading documents");
        String url = CONFIG.GET_CATEGORY_DATA_URL;

        JsonArrayRequest request = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                Log.i(LOG_TAG, "Loaded documents success");
                // An entry that fails to parse drops the whole response, so no null slot reaches
                // the database.
                Category[] categories = new Category[response.length()];
                Gson gson = new Gson();
                for (int i = 0; i < response.length(); i++) {
                    try {
                        JSONObject jsonObject = response.getJSONObject(i);
                        Category category = gson.fromJson(jsonObject.toString(), Category.class);
                        categories[i] = category;
                    } catch (JSONException e) {
                        Log.i(LOG_TAG, "Error converting documents");
                        return;
                    }
                }

                // Handle save Database and offline manager
                initDatabaseCategory(categories);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i(LOG_TAG, "Error load docs: " + error.getMessage());
            }
        });

        requestQueue.add(request);
    }

    // Get image URLs from server, then save the images to storage
    public void getImagesURLFromServer() {
        Log.i(LOG_TAG,"Start loading Image url");
        String url = CONFIG.GET_CATEGORY_IMAGE_URL;

        JsonArrayRequest request = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                Log.i(LOG_TAG, "Loaded Image url success");
                ImageURL[] imagesUrl = new ImageURL[response.length()];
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
                // A single bad entry discards the whole list rather than saving a partial set. The
                // dialog is closed and the refresh button lets the user try again.
                if (isError) {
                    if (progress != null) {
                        progress.dismiss();
                    }
                    button_refresh.setVisibility(View.VISIBLE);
                    return;
                }
                imageCategoriesURL = imagesUrl;
                saveImage();

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i(LOG_TAG, "Error load Image url: " + error.getMessage());
                if (progress != null) {
                    progress.dismiss();
                }
                // The refresh button retries through loadDiscover.
                button_refresh.setVisibility(View.VISIBLE);
            }
        });

        requestQueue.add(request);
    }

    private void initProgressDialog() {
        progress = new ProgressDialog(getActivity());
        progress.setTitle("Downloading Content");
        // This is a horizontal 0..100 bar that SaveImageFromUrlAsyncTask fills. It cannot be
        // dismissed by touching outside it, while a download runs.
        progress.setMessage("Please wait a few seconds, content is downloaded once only.");
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setCanceledOnTouchOutside(false);
        progress.setProgress(0);
        progress.setMax(100);
        progress.show();
    }

    // Download the images in the background and save them to internal storage
    private void saveImage() {
        saveImageFromUrlAsyncTask = new SaveImageFromUrlAsyncTask();
        saveImageFromUrlAsyncTask.execute(imageCategoriesURL);
        Log.d(LOG_TAG, "Save Image done");
    }

    // Check has internet or no
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    // Show a message if it can't connect to internet
    private void showNetworkAvailable() {
        // The connectivity check is repeated here, so the toast appears only if the network is
        // still down at this moment.
        if (!isNetworkAvailable()) {
            Toast.makeText(getActivity(), "Can't connect to internet right now", Toast.LENGTH_SHORT).show();
        }
    }

    private class SaveImageFromUrlAsyncTask extends AsyncTask<ImageURL, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(ImageURL... params) {
            // Progress is published after each image as the share of images done, so with 4
            // images it reports 25, 50, 75 and 100, and the dialog is dismissed in onPostExecute.
            // An empty list publishes nothing and returns true.
            int count = params.length;
            for (int i = 0; i < count; i++) {
                try {
                    URL url = new URL(params[i].getUrl());
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setDoInput(true);
                    connection.connect();
                    InputStream input = connection.getInputStream();
                    Bitmap myBitmap = BitmapFactory.decodeStream(input);
                    input.close();
                    connection.disconnect();
                    Log.i("SaveImage", "Load image url to Bitmap");
                    saveToInternalStorage(myBitmap,params[i].getName());
                    // Update progress bar, Call the onProgressUpdate method with the progress value
                    publishProgress((int) (((float) (i + 1) / count) * 100));
                    // Check user trigger to cancel the async task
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

        private void saveToInternalStorage(Bitmap bitmapImage, String name) throws IOException {
            ContextWrapper cw = new ContextWrapper(getActivity());
            // App-private directory app_imageDir, created if missing
            File directory = cw.getDir(CONFIG.IMAGE_FOLDER, Context.MODE_PRIVATE);
            Log.i("FilePath1",directory.toString());
            File myPath = new File(directory, name);

            FileOutputStream fos = null;
            try {
                // The name comes from the server, so the canonical path must stay strictly inside
                // imageDir. A name such as "../x" is rejected, and so is a name that resolves to
                // the directory itself, because of the trailing separator. A rejected image is
                // skipped without failing the task; an image that can't be decoded or written
                // fails it.
                if (!myPath.getCanonicalPath().startsWith(directory.getCanonicalPath() + File.separator)) {
                    Log.i(LOG_TAG, "Image name outside image directory: " + name);
                    return;
                }

                fos = new FileOutputStream(myPath);
                // Use the compress method on the BitMap object to write image to the OutputStream
                bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
            } catch (Exception e) {
                throw new IOException(e);
            } finally {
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
            if (result) {
                Log.i(LOG_TAG, "Download Image successfully");
                // The offline key is set only after every image saved without an IOException,
                // which lets loadDiscover switch to database mode.
                offlineManager.setOfflineKey(KEY_DISCOVERY_IMAGE);
            } else {
                Log.i(LOG_TAG, "Download Image unsuccessfully");
                Toast.makeText(getContext(), "Downloading the content fails", Toast.LENGTH_SHORT).show();
            }
            // progress is assumed non-null because loadDiscover always calls initProgressDialog
            // before starting the downloads.
            progress.dismiss();
            // The list is shown once the categories are stored too (initDatabaseCategory shows it
            // when they come later); after a failure the refresh button tries again.
            if (result && offlineManager.getOfflineValueOfKey(KEY_DISCOVERY)) {
                loadDiscover();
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
        protected void onCancelled(Boolean result) {
            super.onCancelled(result);
            Log.i("OnCancelled", "" + result);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancelling lets doInBackground stop after the current image, and onPostExecute then does
        // not run on the destroyed fragment.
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
        requestQueue.stop();
    }
}
