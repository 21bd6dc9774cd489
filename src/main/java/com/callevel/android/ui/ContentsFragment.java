/*
 * Shows a scrolling list of story feeds fetched page by page from Api and kept in the shared feeds
 * list. The scroll listener asks for more when the last row is visible, and isLoading stops a
 * second fetch from starting while one is in flight. Each row's layout depends on how many
 * thumbnails the story has. Thumbnails are downloaded into the external cache directory and
 * decoded off the main thread. Tapping a row opens WebActivity with the story's fields and sends
 * an analytics event.
 */
package com.callevel.android.ui;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.callevel.android.Api;
import com.callevel.android.MyApplication;
import com.callevel.android.Syslog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentsFragment extends Fragment {

    FeedsAdapter adapter;
	/**
	 * Screen size in pixels, measured in onCreateView; setImageSize reads width to size the
	 * thumbnails.
	 */
	int height;
	int width;
	ListView listview;
	/**
	 * The list position is used directly as an index here, because the adapter adds no header or
	 * extra rows.
	 */
	List<JSONObject> feeds = new ArrayList<JSONObject>();
	/**
	 * Set before a fetch task starts and cleared in its onPostExecute.
	 */
	boolean isLoading;
    AdapterView.OnItemClickListener clickFeed = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            try {
                JSONObject jo = feeds.get(i);
                String title = jo.getString("title");
                String url = "http://" + Api.hidemeServer + ":" + Api.hidemePort + "/page/" + title;
				// optString(0) gives an empty string when thumbnails is empty; a missing key
				// throws, and the tap is ignored.
				String imageUrl = jo.getJSONArray("thumbnails").optString(0);
                Intent intent = new Intent(getActivity(), WebActivity.class);
                intent.putExtra("url", url);
				intent.putExtra("title", jo.getString("headline"));
				intent.putExtra("imageUrl", imageUrl);
				intent.putExtra("desp", jo.getString("desp"));
				intent.putExtra("image", jo.getString("image"));
                getActivity().startActivity(intent);
                // Reached only if every extra was read, so the event is logged only for stories
                // that were opened.
                MyApplication.tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("content")
                        .setAction("click-story")
                        .setLabel("webpage")
                        .setValue(1)
                        .build());
            }catch(JSONException je){

            }
        }
    };
	AbsListView.OnScrollListener scrollFeed = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView absListView, int i) {

		}

		@Override
		public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// True whenever the last row is on screen, for example first 5 plus visible 4 against
			// total 9; an empty list also qualifies, since 0+0>=0.
			if(firstVisibleItem + visibleItemCount >= totalItemCount){
				getFeeds();
			}
		}
	};
	/**
	 * Takes epoch seconds; for example, delta 7200 gives "2 hrs ago" and delta 90000 gives "1 days
	 * ago", while a timestamp in the future counts as moments ago.
	 */
	public static String timeAgo(long tm){
		long tmNow = System.currentTimeMillis()/1000;
		long delta = tmNow - tm;
		if(delta <= 3600){
			return "moments ago";
		}
		long hours = (delta)/3600;
		if(hours < 24){
			return hours + " hrs ago";
		}
		long days = delta/(24 * 3600);
		return days + " days ago";
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Only onCreate resets the list, so loaded stories survive view recreation; onCreateView
        // redisplays them through notifyDataSetChanged.
        feeds = new ArrayList<JSONObject>();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        adapter = new FeedsAdapter();
		View view = inflater.inflate(R.layout.contents_fragment, null);

		DisplayMetrics displaymetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		height = displaymetrics.heightPixels;
		width = displaymetrics.widthPixels;
		

		listview = view.findViewById(R.id.listview);
		listview.setAdapter(adapter);
        listview.setOnItemClickListener(clickFeed);
        listview.setOnScrollListener(scrollFeed);

        adapter.notifyDataSetChanged();

		return view;
	}

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	/**
	 * Uses the number of stories already loaded as the paging offset, so with 20 loaded the next
	 * request starts at 20.
	 */
	public void getFeeds(){
        if(isLoading){
            return;
        }
        isLoading = true;
        new AsyncTask<Void, Integer, JSONArray>() {

            @Override
            protected JSONArray doInBackground(Void... voids) {
                JSONArray jsonArray = null;
                try{
                    Thread.sleep(100);
                    jsonArray = Api.shared().listFeed(feeds.size());
                }catch(Exception e){

                }
                return jsonArray;
            }

            @Override
            protected void onPostExecute(JSONArray jsonArray) {
                // Runs on the main thread, so feeds is only appended there.
                if(jsonArray == null){
                    isLoading = false;
                }else if(jsonArray.length() > 0){
                    for(int i = 0;i < jsonArray.length();i++){
                        try {
                            // An item that cannot be read is skipped, while the rest of the page
                            // is still added.
                            JSONObject jo = jsonArray.getJSONObject(i);
                            jo.put("ad", false);
                            feeds.add(jo);
                        }catch (Exception e){

                        }
                    }
                    try {
                        // The adapter is null if the view has not been created yet.
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }catch (Exception e){
                        Syslog.Verbose(e.getMessage());
                    }finally {
                        isLoading = false;
                    }

                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}
	class FeedsAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return (feeds == null) ? 0 : feeds.size();
		}

		@Override
		public Object getItem(int i) {
			return feeds.get(i);
		}

		@Override
		public long getItemId(int i) {
			return 0;
		}

		/**
		 * Ignores convertView and inflates a fresh row each time. More than 3 thumbnails gives the
		 * three-image layout using indexes 1 to 3; 1 to 3 thumbnails gives the one-image layout
		 * using index 0; none gives a text-only row. For example, 2 thumbnails use only index 0.
		 */
		@Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            View view;
			try {
				JSONObject obj = feeds.get(i);
				JSONArray thumbnails = obj.getJSONArray("thumbnails");
				int imageCount = thumbnails.length();
                if (imageCount > 3) {
                    view = getActivity().getLayoutInflater().inflate(R.layout.feed_layout_3p, null);
                    ImageView img1 = view.findViewById(R.id.img1);
                    setImageSize(img1);
                    ImageView img2 = view.findViewById(R.id.img2);
                    setImageSize(img2);
                    ImageView img3 = view.findViewById(R.id.img3);
                    setImageSize(img3);
                    loadImageFromUrl(img1, thumbnails.getString(1));
                    loadImageFromUrl(img2, thumbnails.getString(2));
                    loadImageFromUrl(img3, thumbnails.getString(3));
                } else if (imageCount >= 1) {
                    view = getActivity().getLayoutInflater().inflate(R.layout.feed_layout_1p, null);
                    ImageView img1 = view.findViewById(R.id.img1);
                    setImageSize(img1);
                    loadImageFromUrl(img1, thumbnails.getString(0));
                } else{
                    view = getActivity().getLayoutInflater().inflate(R.layout.feed_layout_0p, null);
				}
                TextView widgetTitle = view.findViewById(R.id.title);
                widgetTitle.setText(obj.getString("headline"));
                TextView widgetAgo = view.findViewById(R.id.ago);
                // timeCreated is in epoch seconds, as timeAgo expects.
                widgetAgo.setText(timeAgo(obj.getLong("timeCreated")));
				return view;
            }catch(JSONException e){
			}catch(Exception e){
			}

            // If anything fails, the row falls back to an empty three-image layout.
            view = getActivity().getLayoutInflater().inflate(R.layout.feed_layout_3p, null);
            return view;
        }

        /**
         * Resolves the canonical path and walks up its parents until it reaches the canonical
         * root. An id such as "../x" never reaches it and throws. A null root compares against the
         * current directory.
         */
        private File cacheFileFor(File rootDir, String imgId) throws IOException {
            File imgCacheFile = new File(rootDir, imgId);
            File base = (rootDir != null ? rootDir : new File("")).getCanonicalFile();
            File parent = imgCacheFile.getCanonicalFile().getParentFile();
            while (parent != null && !parent.equals(base)) {
                parent = parent.getParentFile();
            }
            if (parent == null) {
                throw new IOException("image id outside cache directory: " + imgId);
            }
            return imgCacheFile;
        }

        /**
         * For example, a 1080-pixel-wide screen gives thumbnails 324 pixels wide and 243 high.
         */
        private void setImageSize(ImageView view){
            view.getLayoutParams().width = (int)(width * 0.3);
            view.getLayoutParams().height = (int)(view.getLayoutParams().width * 0.75);
            view.requestLayout();
		}
		private void loadImageFromUrl(final ImageView imgView, final String imgId) throws MalformedURLException {
			// getExternalCacheDir returns null when external storage is unavailable; cacheFileFor
			// then checks against the current directory.
			File rootDir = getActivity().getExternalCacheDir();
			new AsyncTask<Void, Integer, Bitmap>() {
				@Override
				protected Bitmap doInBackground(Void... voids) {
					Bitmap bmImg = null;
					try{
						File imgCacheFile = cacheFileFor(rootDir, imgId);
						if(imgCacheFile.exists() == false){
							Syslog.Verbose("file not exist, get bitmap from server");
							String src = "http://" + Api.hidemeServer + ":" + Api.hidemePort + "/img/" + imgId;
							URL url = new URL(src);
							InputStream input = url.openStream();
							// The download goes to a .part file and is renamed only once complete,
							// so the exists check never treats a half-written file as cached.
							File part = new File(imgCacheFile.getPath() + ".part");
							FileOutputStream fout = new FileOutputStream(part);
							byte[] data = new byte[8192];
							int nread = input.read(data);
							while(nread > 0){
								fout.write(data, 0, nread);
								nread = input.read(data);
							}
							fout.close();
							input.close();
							part.renameTo(imgCacheFile);
						}
						FileInputStream fin = new FileInputStream(imgCacheFile);
						// decodeStream returns null for data it cannot decode, and onPostExecute
						// then leaves the image unchanged.
						bmImg = BitmapFactory.decodeStream(fin);
						fin.close();
					}catch(IOException io){
						Syslog.Error("load image erorr");
					}
					return bmImg;
				}

				@Override
				protected void onPostExecute(Bitmap bm) {
					if(bm != null)
						imgView.setImageBitmap(bm);
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		}

	}
}
