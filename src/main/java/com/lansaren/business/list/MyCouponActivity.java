/*
 * Shows the user's coupons as a pull-to-refresh list of images, loaded in pages of five using the
 * stored token. onRefresh resets to page 1 and onLoadMore moves to the next page; both post to a
 * Handler that calls getCoupons. getCoupons appends rows into `items`, the same list the adapter
 * renders, clearing it first when page is 1. The server's currentPage and totalPage decide whether
 * load-more stays enabled, and didLoad stops both indicators after every response. Tapping a row
 * opens BusinessActivity with that coupon's partner id, status and id.
 */
package com.lansaren.business.list;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import com.lansaren.business.DataApplication;
import com.lansaren.business.ParentActivity;
import com.lansaren.business.R;
import com.lansaren.business.annex.TwitterRestClient;
import com.lansaren.business.info.BusinessActivity;
import com.lansaren.business.list.XList.XListView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyCouponActivity extends ParentActivity implements XListView.IXListViewListener {
    private CarArrayAdapter mAdapter;
    private ArrayList<JSONObject> items = new ArrayList<JSONObject>();
    /**
     * Page to request next; after each success it is replaced by the server's currentPage.
     */
    private int page = 1;
    private int total = 1;
    private Handler mHandler;
    private XListView mListView;
    /**
     * Page size sent to the server, also used to work out the loaded page count after a failure.
     */
    private int size=5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mycouponlist);
        listviewInit();
        onRefresh();
    }

    private void listviewInit() {
        mListView = (XListView) findViewById(R.id.car_list);
        mListView.setPullLoadEnable(true);
        // The final state is off, so load-more stays disabled until the first response reports
        // further pages.
        mListView.setPullLoadEnable(false);
        mAdapter = new CarArrayAdapter(this, RESOURCEID, items);
        mListView.setAdapter(mAdapter);
        mListView.setXListViewListener(this);
        final Context activity = this;
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the list's header row, as the HeaderViewListAdapter cast in
                // getCoupons also assumes, so rows map to `items` at position - 1.
                if (position > 0 && position <= items.size()) {
                    try {
                        JSONObject obj = items.get(position - 1);
                        Intent intent = new Intent(activity, BusinessActivity.class);
                        intent.putExtra("partner_id",obj.getInt("partner_id"));
                        // The coupon's "status" field is passed on under the key is_receive.
                        intent.putExtra("is_receive",obj.getInt("status"));
                        intent.putExtra("id",obj.getInt("id"));
                        startActivity(intent);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        mHandler = new Handler();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        AnimateFirstDisplayListener.displayedImages.clear();
    }

    void getCoupons() {
        final Context context = this;
        TwitterRestClient.get(urlT+"?r=v2_1_0/member/coupon-list&page="+page+"&size="+size+"&token=" + dataApp.getToken(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response.getInt("code") == 220) {
                        JSONObject newsdatas = response.getJSONObject("datas");
                        // Clearing on page 1 makes a refresh replace the list instead of appending
                        // duplicates.
                        if(page==1){
                            items.clear();
                        }
                        // A null or empty resultList shows the empty-state view instead of rows, unless
                        // earlier pages are still listed.
                        if(newsdatas.isNull("resultList")||newsdatas.getJSONArray("resultList").length()==0){
                            findViewById(R.id.nomessage_rl).setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
                        }else {
                            JSONArray newsArrays = newsdatas.getJSONArray("resultList");
                            if (newsArrays.length() > 0) {
                                for (int i = 0; i < newsArrays.length(); i++) {
                                    items.add(newsArrays.getJSONObject(i));
                                }
                            }
                            findViewById(R.id.nomessage_rl).setVisibility(View.GONE);
                        }
                        // The list hands back a header wrapper, so the real adapter, the same
                        // object as mAdapter, is unwrapped before notifying.
                        HeaderViewListAdapter adapter = (HeaderViewListAdapter) mListView.getAdapter();
                        ((CarArrayAdapter) adapter.getWrappedAdapter()).
                                notifyDataSetChanged();
                        // Server page numbers override the local ones, so the next onLoadMore asks
                        // for currentPage + 1. For example, currentPage 2 with totalPage 2
                        // disables load-more.
                        page = newsdatas.getInt("currentPage");
                        total = newsdatas.getInt("totalPage");
                        if(page>=total){
                            mListView.setPullLoadEnable(false);
                        }else {
                            mListView.setPullLoadEnable(true);
                        }
                    } else {
                        Toast.makeText(context, response.getString("message"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs after every success response, whatever its code, and in every failure
                // overload, so the refresh and load-more indicators always stop. A failure sets
                // page back to the pages already listed, so the next load-more asks for the page
                // after them.
                didLoad();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Integer division: with 12 rows and size 5, page becomes 2, so the next load-more
                // requests page 3.
                page = items.size() / size;
                didLoad();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                page = items.size() / size;
                didLoad();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                page = items.size() / size;
                didLoad();
            }

        });
    }

    private void didLoad() {
        mListView.stopRefresh();
        mListView.stopLoadMore();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The list header shows the local time of the last completed load.
        mListView.setRefreshTime(formatter.format(new Date(System.currentTimeMillis())));
    }

    @Override
    public void onRefresh() {
        // Runs on the main thread's queue 2 ms later. mHandler is created in listviewInit, which
        // onCreate calls before this first refresh.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                page = 1;
                getCoupons();
            }
        }, 2);
    }

    @Override
    public void onLoadMore() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                page = page + 1;
                getCoupons();
            }
        }, 2);
    }
    /**
     * Counts and items come straight from the outer `items` list, which is also the list handed to
     * the superclass.
     */
    private class CarArrayAdapter extends ArrayAdapter {
        private LayoutInflater inflater;
        private Context context;
        protected DataApplication dataApp;
        private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
        private DisplayImageOptions options;

        public CarArrayAdapter(Context _context, int resource_id, ArrayList objects) {
            super(_context, resource_id, objects);
            context = _context;
            inflater = LayoutInflater.from(context);
            // Images are cached on disk only, not in memory, fade in over 3 ms, and use stub,
            // empty-URI and error placeholders.
            options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.mipmap.ic_stub)
                    .showImageForEmptyUri(R.mipmap.ic_empty)
                    .showImageOnFail(R.mipmap.ic_error)
                    .cacheInMemory(false)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .displayer(new FadeInBitmapDisplayer(3))
                    .build();
            dataApp = (DataApplication) ((Activity) context).getApplication();
        }

        public int getCount() {
            return items.size();
        }

        public Object getItem(int position) {
            return items.get(position);
        }

        public long getItemId(int position) {
            return position;
        }
        public View getView(int position, View convertView, ViewGroup parent) {
            CarViewHolder holder;
            // Inflates a row only when no recycled view is given; recycled rows reuse the holder
            // stored in their tag.
            if (convertView == null) {
                convertView = inflater.inflate(RESOURCEID, parent, false);
                holder = new CarViewHolder();
                holder.img = (ImageView) convertView.findViewById(R.id.img);
                convertView.setTag(holder);
            } else {
                holder = (CarViewHolder) convertView.getTag();
            }
            JSONObject news = (JSONObject) getItem(position);
            try {
                // A row without "pic" only prints the trace and starts no image load.
                ImageLoader.getInstance().displayImage(news.getString("pic"), holder.img, options, animateFirstListener);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return convertView;
        }
    }

    static class CarViewHolder {
        ImageView img;
    }
    /**
     * Row layout used both by the superclass constructor and by inflation in getView.
     */
    public static int RESOURCEID = R.layout.coupon_item;
}
