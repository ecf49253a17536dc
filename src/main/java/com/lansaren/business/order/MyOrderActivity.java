/*
 * Shows the orders of the account whose token is sent as a paged, pull-to-refresh list fetched
 * from the server, and lets each row's buttons act on its order. The activity owns the items list
 * of JSON order objects. CarArrayAdapter reads that same list to build rows, and getOrders fills
 * it from each response and then notifies the adapter. onResume calls reload, which refetches
 * every page loaded so far in one request; pulling down restarts at page 1, and pulling up fetches
 * the next page. Row buttons carry their order number as a view tag, which the click methods read
 * to call the server or open another screen.
 */
package com.lansaren.business.order;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lansaren.business.DataApplication;
import com.lansaren.business.ParentActivity;
import com.lansaren.business.R;
import com.lansaren.business.annex.TwitterRestClient;
import com.lansaren.business.list.CarownerActivity;
import com.lansaren.business.list.XList.XListView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyOrderActivity extends ParentActivity implements XListView.IXListViewListener {
    /**
     * Row layout inflated for each order. The adapter's super constructor receives it too, but
     * getView inflates it itself.
     */
    public static int RESOURCEID = R.layout.order_item;
    /**
     * The single adapter instance. getOrders reaches it again by unwrapping the list's adapter.
     */
    private CarArrayAdapter mAdapter;
    /**
     * Order objects in display order. getOrders appends to it, reload and page-1 responses empty
     * it, and the adapter reads it for every row.
     */
    private ArrayList<JSONObject> items = new ArrayList<JSONObject>();
    private XListView mListView;
    private Handler mHandler;
    /**
     * Last page loaded, as reported by the server, in pages of size rows.
     */
    private int page = 1;
    /**
     * Page count reported by the server, in pages of size rows.
     */
    private int total = 1;
    /**
     * Rows per page asked of the server. reload multiplies it by page for the length of one
     * getOrders call and then puts it back, so outside that call it keeps its set value.
     */
    private int size = 10;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_list);
        // The layout must be set first, because listviewInit looks up order_list in it.
        listviewInit();

    }

    public void onResume() {
        super.onResume();
        // Every return to the screen, including the first one after onCreate, refetches all pages
        // loaded so far. This way the list reflects any order changed while another screen was on
        // top.
        reload();
    }

    /**
     * 初始化元素
     */
    private void listviewInit() {
        // The cast requires the order_list view in the layout to be an XListView.
        mListView = (XListView) findViewById(R.id.order_list);
        mListView.setPullLoadEnable(true);
        // Load-more starts off. getOrders turns it on once a response shows more pages remain.
        mListView.setPullLoadEnable(false);

        mAdapter = new CarArrayAdapter(this, RESOURCEID, items);
        // getOrders expects getAdapter to return a HeaderViewListAdapter around this adapter.
        mListView.setAdapter(mAdapter);

        // The list calls onRefresh and onLoadMore back through this registration.
        mListView.setXListViewListener(this);

        // Created during onCreate with no looper argument, so it posts to the main thread's
        // looper.
        mHandler = new Handler();
    }

    public void onDestroy() {
        super.onDestroy();
        // Empties the static displayedImages collection of the listener type that every row image
        // load passes to the image loader.
        AnimateFirstDisplayListener.displayedImages.clear();
    }

    /**
     * Caches a row's views on the row's tag, so a reused row skips the findViewById lookups.
     */
    static class CarViewHolder {
        TextView order_title_lab;
        TextView order_title_lab0;
        TextView title_lab;
        TextView model_type_lab;
        TextView reference_price_lab;
        TextView owner_amount_lab;
        TextView percent_lab;
        ImageView owner_amount_img;
        ImageView img;
        ImageView owner_avatar_img;
        RelativeLayout order_rl;
    }

    /**
     * Builds one row per order in the activity's items list. It overrides count and item lookup to
     * read that list directly, so the rows match what getOrders added.
     */
    private class CarArrayAdapter extends ArrayAdapter {
        private LayoutInflater inflater;
        private Context context;
        private DisplayImageOptions options;
        /**
         * One listener instance shared by all image loads of this adapter.
         */
        private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
        protected DataApplication dataApp;

        public CarArrayAdapter(Context _context, int resource_id,
                               ArrayList objects) {
            // objects goes to the ArrayAdapter, but getCount, getItem and getItemId below are
            // overridden to work from items.
            super(_context, resource_id, objects);
            context = _context;
            inflater = LayoutInflater.from(context);

            // While loading it shows a stub image, and it uses separate images for an empty URL
            // and for a failed load. Images are cached in memory and on disk, and their EXIF
            // orientation is applied.
            options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.mipmap.ic_stub)
                    .showImageForEmptyUri(R.mipmap.ic_empty)
                    .showImageOnFail(R.mipmap.ic_error).cacheInMemory(true)
                    .cacheOnDisk(true).considerExifParams(true).build();

            // The cast requires the context to be an Activity whose application object is a
            // DataApplication; any other context throws ClassCastException here.
            dataApp = (DataApplication) ((Activity) context).getApplication();
        }

        @Override
        public int getCount() {
            // Count and items come from the activity's items list, the same list passed to super.
            // This lets getOrders change it and then call notifyDataSetChanged.
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows have no stable id, so the position serves as one.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            CarViewHolder holder = null;
            // A null convertView means there is no row to reuse, so one is inflated and its views
            // are cached in a new holder. Otherwise the holder stored on the reused row's tag is
            // taken back.
            if (convertView == null) {
                // attachToRoot is false because the ListView adds the returned row itself.
                rowView = inflater.inflate(RESOURCEID, parent, false);
                holder = new CarViewHolder();
                holder.order_title_lab = (TextView) rowView.findViewById(R.id.order_title_lab);
                holder.order_title_lab0 = (TextView) rowView.findViewById(R.id.order_title_lab0);
                holder.title_lab = (TextView) rowView.findViewById(R.id.title_lab);
                holder.model_type_lab = (TextView) rowView.findViewById(R.id.model_type_lab);
                holder.reference_price_lab = (TextView) rowView.findViewById(R.id.reference_price_lab);
                holder.owner_amount_lab = (TextView) rowView.findViewById(R.id.owner_amount_lab);
                holder.percent_lab = (TextView) rowView.findViewById(R.id.percent_lab);
                holder.img = (ImageView) rowView.findViewById(R.id.img);
                holder.owner_avatar_img = (ImageView) rowView.findViewById(R.id.owner_avatar_img);
                holder.owner_amount_img = (ImageView) rowView.findViewById(R.id.owner_amount_img);
                holder.order_rl = (RelativeLayout) rowView.findViewById(R.id.order_rl);
                rowView.setTag(holder);
            } else {
                holder = (CarViewHolder) rowView.getTag();
            }

            // Each getString or getInt below throws JSONException for a missing key or a
            // non-numeric value. The catch then returns the row as filled up to that point.
            JSONObject news = (JSONObject) getItem(position);
            try {
                holder.title_lab.setText(news.getString("title"));
                // Brand and model are separated by a space, while model and type are joined
                // directly.
                holder.model_type_lab.setText(news.getString("brand_name") + " " + news.getString("model") + news.getString("type"));
                // Prefixes the currency sign and drops ".00". For example, 120.00 becomes ￥120,
                // while 120.50 keeps its decimals.
                holder.reference_price_lab.setText("￥" + news.getString("reference_price").replace(".00", ""));
                if (!news.isNull("percent")) {
                    // Shows percent as an offset from 100. For example, 120 gives +20% in the
                    // first branch. 85 gives -15% in the else branch, which rebuilds the text, and
                    // 100 itself gives -0%.
                    String jia = news.getInt("percent") - 100 + "%";
                    if (news.getInt("percent") > 100) {
                        jia = "+" + jia;
                    } else {
                        jia = "-" + (100 - news.getInt("percent")) + "%";
                    }
                    holder.percent_lab.setText(jia);
                    holder.percent_lab.setVisibility(View.VISIBLE);

                } else {
                    // A null percent hides the label, so a reused row does not keep the previous
                    // order's value.
                    holder.percent_lab.setVisibility(View.GONE);
                }

                // Loads the pic URL into the row image asynchronously with the options above.
                ImageLoader.getInstance().displayImage(news.getString("pic"),
                        holder.img, options, animateFirstListener);


                // Status 10 shows owner_amount in the title area together with its two extra
                // labels. Any other status shows "订单号:" plus the order number in order_title_lab0
                // and clears owner_amount_lab. Both branches set every view they touch because
                // rows are reused.
                if(news.getInt("order_status")==10){
                    holder.owner_amount_lab.setText(news.getString("owner_amount"));
                    holder.order_title_lab.setText(news.getString("owner_amount"));
                    rowView.findViewById(R.id.order_title_lab1).setVisibility(View.VISIBLE);
                    rowView.findViewById(R.id.order_title_lab2).setVisibility(View.VISIBLE);
                    holder.order_title_lab.setVisibility(View.VISIBLE);
                    holder.order_title_lab0.setVisibility(View.GONE);
                }else{

                    holder.order_title_lab0.setVisibility(View.VISIBLE);
                    holder.order_title_lab0.setText("订单号:"+news.getString("order_no"));
                    holder.owner_amount_lab.setText("");


                    rowView.findViewById(R.id.order_title_lab1).setVisibility(View.GONE);
                    rowView.findViewById(R.id.order_title_lab2).setVisibility(View.GONE);
                    holder.order_title_lab.setVisibility(View.GONE);
                }


                // The avatar is visible only for status 20.
                if(news.getInt("order_status")!=20){
                    holder.owner_avatar_img.setVisibility(View.GONE);

                }else{
                    holder.owner_avatar_img.setVisibility(View.VISIBLE);
                }

                // Tags the row area with the order number. orderInfo parses such a tag as an int.
                holder.order_rl.setTag(news.getString("order_no"));
                // Each listed status sets the visibility of all eight action buttons, because a
                // reused row would otherwise keep the previous order's buttons. Each case also
                // tags every button it shows with the order number, which the matching click
                // method reads back. Status 5 shows cancelled and delete; 10 shows cancel and
                // owner; 20 shows cancel and pay; 30 shows call and complete; 40 and 80 show
                // delete, call and evaluate.
                switch (news.getInt("order_status")) {
                    case 5:
                        rowView.findViewById(R.id.cancelled_btn).setVisibility(View.VISIBLE);

                        rowView.findViewById(R.id.owner_btn).setVisibility(View.GONE);
                        rowView.findViewById(R.id.cancel_btn).setVisibility(View.GONE);
                        rowView.findViewById(R.id.pay_btn).setVisibility(View.GONE);
                        rowView.findViewById(R.id.complete_btn).setVisibility(View.GONE);
                        rowView.findViewById(R.id.delete_btn).setVisibility(View.VISIBLE);
                        rowView.findViewById(R.id.call_btn).setVisibility(View.GONE);
                        rowView.findViewById(R.id.evaluate_btn).setVisibility(View.GONE);

                        rowView.findViewById(R.id.delete_btn).setTag(news.getString("order_no"));
                        break;
                    case 10:
                        rowView.findViewById(R.id.cancel_btn).setVisibility(View.VISIBLE);
                        rowView.findViewById(R.id.owner_btn).setVisibility(View.VISIBLE);

                        rowView.findViewById(R.id.pay_btn).setVisibility(View.GONE);
                        rowView.findViewById(R.id.complete_btn).setVisibility(View.GONE);
                        rowView.findViewById(R.id.delete_btn).setVisibility(View.GONE);
                        rowView.findViewById(R.id.call_btn).setVisibility(View.GONE);
                        rowView.findViewById(R.id.cancelled_btn).setVisibility(View.GONE);
                        rowView.findViewById(R.id.evaluate_btn).setVisibility(View.GONE);

                        rowView.findViewById(R.id.cancel_btn).setTag(news.getString("order_no"));
                        rowView.findViewById(R.id.owner_btn).setTag(news.getString("order_no"));
                        // owner_amount_img gets the order number too, but only for status 10.
                        rowView.findViewById(R.id.owner_amount_img).setTag(news.getString("order_no"));
                        break;
                    case 20:
                        rowView.findViewById(R.id.cancel_btn).setVisibility(View.VISIBLE);
                        rowView.findViewById(R.id.pay_btn).setVisibility(View.VISIBLE);

                        rowView.findViewById(R.id.owner_btn).setVisibility(View.GONE);
                        rowView.findViewById(R.id.complete_btn).setVisibility(View.GONE);
                        rowView.findViewById(R.id.delete_btn).setVisibility(View.GONE);
                        rowView.findViewById(R.id.cancelled_btn).setVisibility(View.GONE);
                        rowView.findViewById(R.id.call_btn).setVisibility(View.GONE);
                        rowView.findViewById(R.id.evaluate_btn).setVisibility(View.GONE);

                        rowView.findViewById(R.id.cancel_btn).setTag(news.getString("order_no"));
                        rowView.findViewById(R.id.pay_btn).setTag(news.getString("order_no"));
                        break;
                    case 30:
                        rowView.findViewById(R.id.call_btn).setVisibility(View.VISIBLE);
                        rowView.findViewById(R.id.complete_btn).setVisibility(View.VISIBLE);

                        rowView.findViewById(R.id.cancel_btn).setVisibility(View.GONE);
                        rowView.findViewById(R.id.owner_btn).setVisibility(View.GONE);

                        rowView.findViewById(R.id.cancelled_btn).setVisibility(View.GONE);
                        rowView.findViewById(R.id.pay_btn).setVisibility(View.GONE);
                        rowView.findViewById(R.id.delete_btn).setVisibility(View.GONE);
                        rowView.findViewById(R.id.evaluate_btn).setVisibility(View.GONE);

                        rowView.findViewById(R.id.call_btn).setTag(news.getString("order_no"));
                        rowView.findViewById(R.id.complete_btn).setTag(news.getString("order_no"));
                        break;
                    case 40:
                        rowView.findViewById(R.id.delete_btn).setVisibility(View.VISIBLE);
                        rowView.findViewById(R.id.call_btn).setVisibility(View.VISIBLE);
                        rowView.findViewById(R.id.evaluate_btn).setVisibility(View.VISIBLE);

                        rowView.findViewById(R.id.cancel_btn).setVisibility(View.GONE);
                        rowView.findViewById(R.id.owner_btn).setVisibility(View.GONE);
                        rowView.findViewById(R.id.pay_btn).setVisibility(View.GONE);
                        rowView.findViewById(R.id.cancelled_btn).setVisibility(View.GONE);
                        rowView.findViewById(R.id.complete_btn).setVisibility(View.GONE);

                        rowView.findViewById(R.id.delete_btn).setTag(news.getString("order_no"));
                        rowView.findViewById(R.id.call_btn).setTag(news.getString("order_no"));
                        rowView.findViewById(R.id.evaluate_btn).setTag(news.getString("order_no"));
                        break;
                    case 80:
                        rowView.findViewById(R.id.delete_btn).setVisibility(View.VISIBLE);
                        rowView.findViewById(R.id.call_btn).setVisibility(View.VISIBLE);

                        rowView.findViewById(R.id.cancelled_btn).setVisibility(View.GONE);
                        rowView.findViewById(R.id.evaluate_btn).setVisibility(View.VISIBLE);
                        rowView.findViewById(R.id.cancel_btn).setVisibility(View.GONE);
                        rowView.findViewById(R.id.owner_btn).setVisibility(View.GONE);
                        rowView.findViewById(R.id.pay_btn).setVisibility(View.GONE);
                        rowView.findViewById(R.id.complete_btn).setVisibility(View.GONE);

                        rowView.findViewById(R.id.delete_btn).setTag(news.getString("order_no"));
                        rowView.findViewById(R.id.call_btn).setTag(news.getString("order_no"));
                        rowView.findViewById(R.id.evaluate_btn).setTag(news.getString("order_no"));
                        break;
                }
                // The evaluate button is restyled on every row, whether or not it is shown. A
                // nonzero review_id greys the button, labels it "已评价" and makes it unclickable;
                // zero restores the "评价" label, colour, background and clickability, since a
                // reused row may carry the other state.
                Button btn = (Button) rowView.findViewById(R.id.evaluate_btn);
                if (news.getInt("review_id") != 0) {
                    btn.setClickable(false);
                    btn.setText("已评价");
                    btn.setTextColor(Color.argb(255, 95, 95, 95));
                    btn.setBackgroundResource(R.drawable.round_gray15);
                } else {
                    btn.setClickable(true);
                    btn.setText("评价");
                    btn.setTextColor(getResources().getColorStateList(android.R.color.primary_text_light));
                    btn.setBackgroundResource(android.R.drawable.btn_default);
                }

            } catch (JSONException e) {
                // Only the stack trace is printed, and the row is still returned.
                e.printStackTrace();
            }

            return rowView;
        }
    }

    /**
     * 从服务器获取订单列表
     */
    public void getOrders() {
        // Kept for the Toast inside the handler, where this refers to the handler object instead
        // of the activity.
        final Activity activity = this;
        // The reply counts its pages in rows of the size asked for, which reload enlarges.
        final int asked = size;
        // The URL string captures page and size as they are at this moment, which lets reload
        // restore both right after this call returns. The account token goes in the query as well.
        TwitterRestClient.get(urlT + "?r=v2_1_0/order/list&page=" + page + "&size=" + size + "&token=" + dataApp.getToken(),
                new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {

                        try {
                            // Code 220 leads to reading datas, 301 leads to toLogin, and any other
                            // code leads to a toast of the server's message.
                            if (response.getInt("code") == 220) {

                                JSONObject datas = response.getJSONObject("datas");

                                // page is read when the response arrives. After onRefresh it is 1,
                                // so the previous rows are dropped before the new ones are added.
                                // After a reload of several pages, page has already been restored
                                // above 1, which is why reload empties the list itself.
                                if (page == 1) {
                                    items.clear();
                                }

                                // A null or empty resultList adds nothing to items.
                                if (!datas.isNull("resultList") && datas.getJSONArray("resultList").length() != 0) {
                                    JSONArray orders = datas.getJSONArray("resultList");
                                    if (orders.length() > 0) {
                                        for (int i = 0; i < orders.length(); i++) {
                                            items.add(orders.getJSONObject(i));
                                        }
                                    }

                                    // Once rows have been added, the empty-list placeholder is
                                    // hidden.
                                    findViewById(R.id.nomessage_rl).setVisibility(View.GONE);
                                } else {
                                    // An empty page after listed ones keeps the rows in view.
                                    findViewById(R.id.nomessage_rl).setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
                                }
                                // Both casts must hold: the list returns a HeaderViewListAdapter
                                // that wraps this activity's CarArrayAdapter. Notifying that inner
                                // adapter redraws the rows from items.
                                HeaderViewListAdapter hadapter = (HeaderViewListAdapter) mListView.getAdapter();
                                CarArrayAdapter adapter = (CarArrayAdapter) hadapter.getWrappedAdapter();
                                adapter.notifyDataSetChanged();

                                // page and total come from the server, turned into pages of size
                                // rows: a reload of 3 pages is page 1 of size 30, so page 3 here.
                                // total may then count up to two pages too many, which the next
                                // load-more corrects. Load-more stays enabled only while page is
                                // below total.
                                page = datas.getInt("currentPage") * asked / size;
                                // For example, if the server reports totalPage 2 for size 30 after
                                // a reload of 3 pages, total becomes 2 * 30 / 10 = 6.
                                total = datas.getInt("totalPage") * asked / size;
                                // For example, page 3 against total 6 keeps load-more on.
                                if (page >= total) {
                                    mListView.setPullLoadEnable(false);
                                } else {
                                    mListView.setPullLoadEnable(true);
                                }
                            } else if (response.getInt("code") == 301) {
                                // toLogin is inherited. Code 301 goes there instead of showing a
                                // message.
                                toLogin();
                            } else {
                                Toast.makeText(activity,
                                        response.getString("message"),
                                        Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Runs for every code and also after a JSON error, so the refresh and
                        // load-more indicators stop whatever the response held.
                        didLoad();
                    }

                    // The three onFailure overloads cover an error body parsed as a JSON object,
                    // as a JSON array, or left as a string. Each sets page back to the pages
                    // still listed, so the next load-more asks for the page after them.
                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONObject errorResponse) {
                        // Integer division: 25 rows with size 10 gives page 2, so the next
                        // load-more asks for page 3. An empty list gives 0, so the next load-more
                        // asks for page 1.
                        page = items.size() / size;
                        didLoad();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONArray errorResponse) {
                        page = items.size() / size;
                        didLoad();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          String responseString, Throwable throwable) {
                        page = items.size() / size;
                        didLoad();
                    }

                });

    }

    /**
     * Stops both pull indicators, whichever one started the request, and stamps the header with
     * the current time formatted as yyyy-MM-dd HH:mm:ss.
     */
    private void didLoad() {
        try {
            mListView.stopRefresh();
            mListView.stopLoadMore();
            SimpleDateFormat formatter = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss");
            mListView.setRefreshTime(formatter
                    .format(new Date(System.currentTimeMillis())));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for confirmation, then sends order/cancel for the order number on the tapped view's
     * tag; getView sets that tag on the cancel button for statuses 10 and 20. On code 220 the list
     * reloads to show the new status, 301 goes to login, and other codes toast the server's
     * message. The negative button only closes the dialog.
     */
    public void cancel(View view) {
        final Activity activity = this;
        // A view without a tag throws NullPointerException here.
        final String order_no = view.getTag().toString();
        new AlertDialog.Builder(this).setTitle("提示").setMessage("确认取消这条订单？").setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                TwitterRestClient.get(urlT + "?r=v2_1_0/order/cancel&orderid=" + order_no + "&token=" + dataApp.getToken(),
                        new JsonHttpResponseHandler() {

                            @Override
                            public void onSuccess(int statusCode, Header[] headers,
                                                  JSONObject response) {

                                try {
                                    if (response.getInt("code") == 220) {
                                        reload();
                                    } else if (response.getInt("code") == 301) {
                                        toLogin();
                                    } else {
                                        Toast.makeText(activity,
                                                response.getString("message"),
                                                Toast.LENGTH_LONG).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }
                        });
            }
        }).setNegativeButton("取消", null).show();

    }

    /**
     * Same confirm-then-request flow as cancel, but it sends order/trash. getView shows and tags
     * the delete button for statuses 5, 40 and 80.
     */
    public void delete(View view) {
        final Activity activity = this;
        final String order_no = view.getTag().toString();
        new AlertDialog.Builder(this).setTitle("提示").setMessage("确认删除这条订单？").setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                TwitterRestClient.get(urlT + "?r=v2_1_0/order/trash&orderid=" + order_no + "&token=" + dataApp.getToken(),
                        new JsonHttpResponseHandler() {

                            @Override
                            public void onSuccess(int statusCode, Header[] headers,
                                                  JSONObject response) {

                                try {
                                    if (response.getInt("code") == 220) {
                                        reload();
                                    } else if (response.getInt("code") == 301) {
                                        toLogin();
                                    } else {
                                        Toast.makeText(activity,
                                                response.getString("message"),
                                                Toast.LENGTH_LONG).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }
                        });
            }
        }).setNegativeButton("取消", null).show();

    }

    public void radar(View view) {


    }

    /**
     * Opens CarownerActivity and passes the tagged order number as an int extra. A tag that is not
     * a decimal integer throws NumberFormatException here.
     */
    public void owner(View view) {
        final String order_no = view.getTag().toString();
        Intent intent = new Intent(this, CarownerActivity.class);
        intent.putExtra("order_no", Integer.parseInt(order_no));
        startActivity(intent);


    }

    /**
     * Opens OrderInfoActivity with the order number as an int extra. getView shows and tags the
     * pay button only for status 20.
     */
    public void pay(View view) {
        final String order_no = view.getTag().toString();
        Intent intent = new Intent(this, OrderInfoActivity.class);
        intent.putExtra("order_no", Integer.parseInt(order_no));
        startActivity(intent);

    }

    /**
     * Same confirm-then-request flow as cancel, but it sends order/finish; getView shows the
     * complete button for status 30. The whole response is logged before its code is checked.
     */
    public void complete(View view) {
        final Activity activity = this;
        final String order_no = view.getTag().toString();
        new AlertDialog.Builder(this).setTitle("提示").setMessage("确认要完成本次服务？").setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                TwitterRestClient.get(urlT + "?r=v2_1_0/order/finish&orderid=" + order_no + "&token=" + dataApp.getToken(),
                        new JsonHttpResponseHandler() {

                            @Override
                            public void onSuccess(int statusCode, Header[] headers,
                                                  JSONObject response) {

                                try {
                                    Log.e("", response.toString());
                                    if (response.getInt("code") == 220) {
                                        reload();
                                    } else if (response.getInt("code") == 301) {
                                        toLogin();
                                    } else {
                                        Toast.makeText(activity,
                                                response.getString("message"),
                                                Toast.LENGTH_LONG).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }
                        });
            }
        }).setNegativeButton("取消", null).show();
    }

    public void reload() {
        // Refetch everything loaded so far in one request: with page 3 and size 10 this asks for
        // page 1 with size 30. getOrders builds its URL before it returns, so page and size can be
        // restored right after the call. When the response arrives, page is set again from
        // currentPage, counted in pages of size rows. The emptied list is shown until then.
        int tpage = page;
        int tsize = size;
        size = page * size;
        page = 1;
        // Clearing here, rather than in the response, is what empties the list for a reload of
        // more than one page. The response sees page already restored above 1 and appends without
        // clearing.
        items.clear();
        mAdapter.notifyDataSetChanged();
        getOrders();

        page = tpage;
        size = tsize;

    }

    /**
     * Opens CreatReviewsActivity with the order number as an int extra. getView shows and tags the
     * evaluate button for statuses 40 and 80.
     */
    public void evaluate(View view) {

        final String order_no = view.getTag().toString();
        Intent intent = new Intent(this, CreatReviewsActivity.class);
        intent.putExtra("order_no", Integer.parseInt(order_no));
        startActivity(intent);

    }

    /**
     * Called by the list on pull-down. It restarts at page 1 with the current size, so the
     * response replaces the rows with the first page only. The work is posted to run 2 ms later on
     * the main thread instead of inside the callback.
     */
    @Override
    public void onRefresh() {

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                page = 1;
                getOrders();
            }
        }, 2);
    }

    /**
     * Called on pull-up while load-more is enabled. It advances page and fetches that page, and
     * the response appends because page is then above 1. The exception is when a failed load left
     * page at 0: then this becomes page 1 and the list is replaced.
     */
    @Override
    public void onLoadMore() {

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                page++;
                getOrders();
            }
        }, 2);
    }

    /**
     * Parses the tapped view's tag as the order number and hands it to the inherited showOrder. A
     * non-numeric tag throws NumberFormatException.
     */
    public void orderInfo(View v) {
        showOrder(Integer.parseInt(v.getTag().toString()));
    }

}
