/*
 * Shows one order's details, fetched from a server by its numeric id, and lists the order's cars.
 * It also lets the user cancel, finish, delete, review or pay for the order. The id arrives as an
 * intent extra in onCreate, and each resume clears the shared items list and refetches the detail,
 * which refills it. CarArrayAdapter reads that same list to draw each car row. Every server reply
 * is handled the same way: code 220 is success, 301 calls toLogin, and any other code shows the
 * server's message. Payment asks the server for a charge, hands it to a payment screen and reacts
 * to that screen's result.
 */
package com.lansaren.business.order;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lansaren.business.DataApplication;
import com.lansaren.business.ParentActivity;
import com.lansaren.business.R;
import com.lansaren.business.annex.TwitterRestClient;
import com.lansaren.business.list.CarownerActivity;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.pingplusplus.android.PaymentActivity;

import java.text.ParseException;
import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderInfoActivity extends ParentActivity {
    /**
     * Holds the "datas" object of the latest successful detail reply and stays null until one
     * arrives. The data parameter of onActivityResult is a different object.
     */
    private JSONObject data;
    private CarArrayAdapter mAdapter;
    private ListView mListView;

    /**
     * Row layout used both when building the adapter and when getView inflates a new row.
     */
    public static int RESOURCEID = R.layout.order_info_item;

    /**
     * Car objects of the current order. getOrder appends to this list, the adapter reads it, and
     * onResume and the cancel and finish callbacks clear it.
     */
    private ArrayList<JSONObject> items = new ArrayList<JSONObject>();
    /**
     * Holds -1 when the intent carried no id, and onResume then fetches nothing.
     */
    private int order_no;
    /**
     * Payment-method overlay. choosePaymentMethod and payOrder show it, while cancel and a
     * successful charge request hide it.
     */
    private RelativeLayout dialog_layout;
    /**
     * Payment channel sent with the charge request. Only payWithAlipay and payWithWx change it,
     * and it is "alipay" until one of them runs.
     */
    String channel = "alipay";
    /** 请求码，用于接收返回到这里的数据 */
    private static final int REQUEST_CODE_PAYMENT = 1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_info);
        dialog_layout = (RelativeLayout) findViewById(R.id.dialog_layout);
        // The -1 default matches the check in onResume.
        order_no = getIntent().getIntExtra("order_no", -1);
    }

    @Override
    public void onResume(){
        super.onResume();

        if(order_no != -1){
            // getOrder appends cars to items, so the list is cleared first; without this every
            // resume would show each car again. The list is told at once.
            items.clear();
            if (mAdapter != null) mAdapter.notifyDataSetChanged();
            getOrder();
        }
    }

    /**
     * Requests the order detail asynchronously and fills the screen inside the success callback. A
     * JSONException stops the filling at the field where it occurred and leaves any views set
     * earlier as they are.
     */
    void getOrder(){
        final Activity activity = this;
        TwitterRestClient.get(urlT+"?r=v2_1_0/order/detail&orderid="+order_no+"&token="+dataApp.getToken(), new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response){
                try {
                    if(response.getInt("code") == 220) {
                        data = response.getJSONObject("datas");
                        ((TextView) findViewById(R.id.linkman_lab)).setText(data.getString("linkman"));
                        ((TextView) findViewById(R.id.use_date_lab)).setText("用车日期:" + data.getString("use_date"));
                        ((TextView) findViewById(R.id.use_time_lab)).setText("集合时间:" + data.getString("use_time"));
                        ((TextView) findViewById(R.id.order_no_lab)).setText("订单号:" + data.getString("order_no"));
                        ((TextView)findViewById(R.id.created_time_lab)).setText("创建时间:" + data.getString("created_time"));
                        // When pay_time is null, the label keeps whatever text it already had.
                        if(!data.isNull("pay_time")){
                            ((TextView)findViewById(R.id.pay_time_lab)).setText("付款时间:" + data.getString("pay_time"));
                        }
                        // All five status panels are hidden first, so a refetch after the status
                        // changes never leaves the old panel showing. Status 80 shows the same
                        // panel as 40, and any other value leaves every panel hidden.
                        findViewById(R.id.order_status10).setVisibility(View.GONE);
                        findViewById(R.id.order_status20).setVisibility(View.GONE);
                        findViewById(R.id.order_status30).setVisibility(View.GONE);
                        findViewById(R.id.order_status40).setVisibility(View.GONE);
                        findViewById(R.id.order_status5).setVisibility(View.GONE);
                        findViewById(R.id.order_status).setVisibility(View.VISIBLE);
                        switch(data.getInt("order_status")){
                            case 10:
                                findViewById(R.id.order_status10).setVisibility(View.VISIBLE);
                                break;
                            case 20:
                                findViewById(R.id.order_status20).setVisibility(View.VISIBLE);
                                break;
                            case 30:
                                findViewById(R.id.order_status30).setVisibility(View.VISIBLE);
                                break;
                            case 40:
                                findViewById(R.id.order_status40).setVisibility(View.VISIBLE);
                                break;
                            case 80:
                                findViewById(R.id.order_status40).setVisibility(View.VISIBLE);
                                break;
                        }

                        // A nonzero review_id makes the evaluate row unclickable, restyles it and
                        // swaps which of the two labels is visible.
                        if(data.getInt("review_id") != 0){
                            LinearLayout evaluate_ll = (LinearLayout)findViewById(R.id.evaluate_ll);
                            evaluate_ll.setClickable(false);
                            evaluate_ll.setBackgroundResource(R.drawable.border_left);
                            findViewById(R.id.evaluate_lab1).setVisibility(View.GONE);
                            findViewById(R.id.evaluate_lab2).setVisibility(View.VISIBLE);
                        }else{
                            findViewById(R.id.evaluate_lab2).setVisibility(View.GONE);
                            findViewById(R.id.evaluate_lab1).setVisibility(View.VISIBLE);
                        }
                        // A car whose entry fails to parse is skipped, and the remaining cars are
                        // still added.
                        JSONArray cars = data.getJSONArray("autoList");
                        for (int i = 0; i < cars.length(); i++){
                            try {
                                items.add(cars.getJSONObject(i));
                            }catch (JSONException e){
                                e.printStackTrace();
                            }
                        }

                        // A new adapter is built on every fetch, over the same items list.
                        mListView = (ListView) findViewById(R.id.list);
                        mListView.setFocusable(false);

                        mAdapter = new CarArrayAdapter(activity, RESOURCEID, items);
                        mListView.setAdapter(mAdapter);
                        mAdapter.notifyDataSetChanged();

                        // Sets the list height to the sum of every row's measured height plus the
                        // dividers between rows, so all rows show at full height. For example, 3
                        // rows of 120px with a 2px divider give 360 + 2 * 2 = 364, and no rows give 0.
                        int totalHeight = 0;
                        for (int i = 0; i < mAdapter.getCount(); i++) {
                            // Passing a null convertView makes getView inflate a fresh row for
                            // measuring, so the measured views are not the rows the list shows.
                            View listItem = mAdapter.getView(i, null, mListView);
                            listItem.measure(0, 0);
                            totalHeight += listItem.getMeasuredHeight();
                        }
                        ViewGroup.LayoutParams params = mListView.getLayoutParams();
                        params.height = totalHeight+ (mListView.getDividerHeight() * Math.max(0, mListView.getCount() - 1));
                        ((ViewGroup.MarginLayoutParams) params).setMargins(10, 10, 10, 10);
                        mListView.setLayoutParams(params);


                        // The owner panel and its header are hidden first and shown only when
                        // owner_info is present, so a refetched order with no owner hides them
                        // again.
                        findViewById(R.id.owner_info_rl).setVisibility(View.GONE);
                        findViewById(R.id.chezhuxinxi).setVisibility(View.GONE);
                        if(!data.isNull("owner_info")){
                            findViewById(R.id.owner_info_rl).setVisibility(View.VISIBLE);
                            findViewById(R.id.chezhuxinxi).setVisibility(View.VISIBLE);
                            JSONObject owner_info = data.getJSONObject("owner_info");
                            ((TextView)findViewById(R.id.owner_name_lab)).setText(owner_info.getString("owner_name"));
                            ((TextView)findViewById(R.id.owner_order_num_lab)).setText("接单量:"+owner_info.getString("owner_order_num"));
                            ((TextView)findViewById(R.id.price_lab)).setText("￥"+owner_info.getString("price"));

                            // Both branches replace the first string. For example, a percent of
                            // 120 gives "+20%" and a percent of 80 gives "-20%".
                            if(!owner_info.isNull("percent")){
                                String jia = (owner_info.getInt("percent")-100)+"%";
                                if(owner_info.getInt("percent") > 100){
                                    jia = "+" + jia;
                                }else{
                                    jia = "-" + (100-owner_info.getInt("percent")) + "%";
                                }
                                ((TextView)findViewById(R.id.percent_lab)).setText(jia);
                                findViewById(R.id.percent_lab).setVisibility(View.VISIBLE);
                            }

                            ImageLoader.getInstance().displayImage(owner_info.getString("owner_avatar"), ((ImageView)findViewById(R.id.owner_avatar_img)), options, null);

                            // A vote of n lights the first n stars, up to five. For example, a
                            // vote of 3 lights xing1 to xing3.
                            if(owner_info.getInt("owner_review_vote") > 0){
                                ((ImageView)findViewById(R.id.xing1)).setImageResource(R.mipmap.star_);
                            }
                            if(owner_info.getInt("owner_review_vote") > 1){
                                ((ImageView)findViewById(R.id.xing2)).setImageResource(R.mipmap.star_);
                            }
                            if(owner_info.getInt("owner_review_vote") > 2){
                                ((ImageView)findViewById(R.id.xing3)).setImageResource(R.mipmap.star_);
                            }
                            if(owner_info.getInt("owner_review_vote") > 3){
                                ((ImageView)findViewById(R.id.xing4)).setImageResource(R.mipmap.star_);
                            }
                            if(owner_info.getInt("owner_review_vote") > 4){
                                ((ImageView)findViewById(R.id.xing5)).setImageResource(R.mipmap.star_);
                            }
                        }

                        // The first route stop goes in lab1 and the last in lab3, and the second
                        // fills lab2 only when there are more than two. For example, stops A, B,
                        // C, D show as A, B, D.
                        if(!data.isNull("routes")){
                            JSONArray routes = data.getJSONArray("routes");
                            if(routes.length() > 0) ((TextView)findViewById(R.id.routes_lab1)).setText(routes.getJSONObject(0).getString("vialand"));
                            if(routes.length() > 1) ((TextView)findViewById(R.id.routes_lab3)).setText(routes.getJSONObject(routes.length()-1).getString("vialand"));
                            if(routes.length() > 2) {
                                findViewById(R.id.routes_ll2).setVisibility(View.VISIBLE);
                                ((TextView) findViewById(R.id.routes_lab2)).setText(routes.getJSONObject(1).getString("vialand"));
                            }
                        }
                    }else if(response.getInt("code") == 301) {
                        toLogin();
                    }else{
                        Toast.makeText(activity, response.getString("message"), Toast.LENGTH_LONG).show();
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Asks for confirmation and then calls the cancel endpoint. On success it clears items and
     * refetches, so the screen shows the new status. The negative button only closes the dialog.
     */
    public void cancelOrder(View view){
        final Activity activity = this;
        new AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage("确认取消这条订单？")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        TwitterRestClient.get(urlT + "?r=v2_1_0/order/cancel&orderid=" + order_no + "&token=" + dataApp.getToken(), new JsonHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                try {
                                    Log.e("", response.toString());
                                    if (response.getInt("code") == 220) {
                                        // Clearing items before getOrder keeps the cars from being
                                        // appended a second time.
                                        items.clear();
                                        getOrder();
                                    } else if (response.getInt("code") == 301) {
                                        toLogin();
                                    } else {
                                        Toast.makeText(activity, response.getString("message"), Toast.LENGTH_LONG).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }})
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Opens CarownerActivity for the same order by passing the order_no extra.
     */
    public void owner(View view){
        Intent intent = new Intent(this, CarownerActivity.class);
        intent.putExtra("order_no", order_no);
        startActivity(intent);
    }

    /**
     * Follows the same confirm, call and refetch flow as cancelOrder, but against the finish
     * endpoint.
     */
    public void finishOrder(View view){
        final Activity activity = this;
        new AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage("确认要完成本次服务？")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        TwitterRestClient.get(urlT + "?r=v2_1_0/order/finish&orderid=" + order_no + "&token=" + dataApp.getToken(), new JsonHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                try {
                                    Log.e("", response.toString());
                                    if (response.getInt("code") == 220) {
                                        items.clear();
                                        getOrder();
                                    } else if (response.getInt("code") == 301) {
                                        toLogin();
                                    } else {
                                        Toast.makeText(activity, response.getString("message"), Toast.LENGTH_LONG).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }})
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Uses the trash endpoint. On success it closes this screen instead of refetching.
     */
    public void deleteOrder(View view){
        final Activity activity = this;
        new AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage("确认删除这条订单？")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        TwitterRestClient.get(urlT + "?r=v2_1_0/order/trash&orderid=" + order_no + "&token=" + dataApp.getToken(), new JsonHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                try {
                                    if (response.getInt("code") == 220) {
                                        activity.finish();
                                    } else if (response.getInt("code") == 301) {
                                        toLogin();
                                    } else {
                                        Toast.makeText(activity, response.getString("message"), Toast.LENGTH_LONG).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }})
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Opens the review screen for this order. On return, onResume refetches, so a new review_id
     * disables the evaluate row.
     */
    public void review(View view){
        Intent intent = new Intent(this, CreatReviewsActivity.class);
        intent.putExtra("order_no", order_no);
        startActivity(intent);
    }

    public void choosePaymentMethod(View view){
        dialog_layout.setVisibility(View.VISIBLE);
    }

    public void cancel(View view){
        dialog_layout.setVisibility(View.GONE);
    }

    /**
     * Selects the Alipay channel and swaps the two check images so that only the chosen one shows
     * select_.
     */
    public void payWithAlipay(View view){
        channel = "alipay";
        ((ImageView)findViewById(R.id.alipaycheck_img)).setImageResource(R.mipmap.select_);
        ((ImageView)findViewById(R.id.wxcheck_img)).setImageResource(R.mipmap.select);
    }

    /**
     * Selects the wx channel, mirroring payWithAlipay.
     */
    public void payWithWx(View view){
        channel = "wx";
        ((ImageView)findViewById(R.id.alipaycheck_img)).setImageResource(R.mipmap.select);
        ((ImageView)findViewById(R.id.wxcheck_img)).setImageResource(R.mipmap.select_);
    }

    /**
     * Returns without doing anything when isLogin is false. Otherwise it posts orderid, channel
     * and token to the charges endpoint, and on code 220 it hides the overlay and starts the
     * payment screen for a result.
     */
    public void payOrder(View view) throws JSONException, ParseException {
        if (!isLogin()) {
            return;
        }

        dialog_layout.setVisibility(View.VISIBLE);
        RequestParams params =new RequestParams();
        params.add("orderid", String.valueOf(order_no));
        params.add("channel", channel);
        params.add("token", dataApp.getToken());
        final Activity activity = this;
        TwitterRestClient.post(urlT + "?r=v2_1_1/pay/charges", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response.getInt("code") == 220) {
                        dialog_layout.setVisibility(View.GONE);
                        //调起支付控件
                        Intent intent = new Intent();
                        String packageName = getPackageName();
                        // The payment screen is addressed by class name under this app's own
                        // package. The charge string from "datas" is passed to it under
                        // PaymentActivity.EXTRA_CHARGE.
                        ComponentName componentName = new ComponentName(packageName, packageName + ".wxapi.WXPayEntryActivity");
                        intent.setComponent(componentName);
                        intent.putExtra(PaymentActivity.EXTRA_CHARGE, response.getString("datas"));
                        Log.e("", response.getString("datas"));
                        // REQUEST_CODE_PAYMENT lets onActivityResult tell this result apart from
                        // others.
                        startActivityForResult(intent, REQUEST_CODE_PAYMENT);
                    }else if(response.getInt("code") == 301) {
                        toLogin();
                    }else{
                        Toast.makeText(activity, response.getString("message"), Toast.LENGTH_LONG).show();
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }

            // Shows the error body if there is one, otherwise the throwable's text.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Toast.makeText(activity, errorResponse != null ? errorResponse.toString() : String.valueOf(throwable), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                Toast.makeText(activity, errorResponse.toString(), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Toast.makeText(activity, responseString, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * SuccessActivity opens only for a payment result with RESULT_OK and a pay_result of
     * "success", compared ignoring case. Any other pay_result does nothing here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        //支付页面返回处理
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == REQUEST_CODE_PAYMENT) {
            if (resultCode == Activity.RESULT_OK) {
                String result = data.getExtras().getString("pay_result");
                //处理返回值
                if (result.equalsIgnoreCase("success")) {
                    Intent intent = new Intent(this, SuccessActivity.class);
                    startActivity(intent);
                }
            }
        }else{
            Toast.makeText(this, resultCode, Toast.LENGTH_LONG).show();
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Empties the static displayedImages collection of AnimateFirstDisplayListener when this
        // screen is destroyed.
        AnimateFirstDisplayListener.displayedImages.clear();
    }

    /**
     * Draws one row per car. Its count and items come straight from the outer items list, which is
     * also the list handed to super.
     */
    private class CarArrayAdapter extends ArrayAdapter {
        private LayoutInflater inflater;
        private Context context;
        private DisplayImageOptions options;
        protected DataApplication dataApp;
        /**
         * Passed to every displayImage call for car pictures.
         */
        private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
        public CarArrayAdapter(Context _context, int resource_id, ArrayList objects) {
            super(_context, resource_id, objects);
            context = _context;

            inflater = LayoutInflater.from(context);

            // Shows a stub while loading and placeholders for an empty URI or a failed load. It
            // caches on disk but not in memory and honours EXIF orientation.
            options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.mipmap.ic_stub)
                    .showImageForEmptyUri(R.mipmap.ic_empty)
                    .showImageOnFail(R.mipmap.ic_error)
                    .cacheInMemory(false)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .build();
            dataApp = (DataApplication) ((Activity)context).getApplication();
        }

        /**
         * Reads the outer list directly, so clearing items changes the count at once.
         */
        public int getCount() {
            return items.size();
        }

        public Object getItem(int position) {
            return items.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses convertView when one is given and takes its holder from the view's tag. A new row
         * is inflated, and its views looked up, only when convertView is null.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            CarViewHolder holder;
            if (convertView == null) {
                view = inflater.inflate(RESOURCEID, parent, false);
                holder = new CarViewHolder();
                holder.title_lab = (TextView) view.findViewById(R.id.title_lab);
                holder.reference_price_lab = (TextView) view.findViewById(R.id.reference_price_lab);
                holder.amount_lab = (TextView) view.findViewById(R.id.amount_lab);
                holder.model_type_lab = (TextView) view.findViewById(R.id.model_type_lab);
                holder.pic_img = (ImageView) view.findViewById(R.id.pic_img);
                holder.auto_sort_img = (ImageView)view.findViewById(R.id.auto_sort_img);

                view.setTag(holder);
            } else {
                holder = (CarViewHolder) view.getTag();
            }

            // A missing key throws partway through, so a recycled row can keep values from its
            // previous car in the later fields.
            JSONObject news = (JSONObject) getItem(position);
            try {
                holder.title_lab.setText(news.getString("title"));
                holder.reference_price_lab.setText("￥"+news.getString("reference_price"));
                holder.amount_lab.setText("✕ "+news.getString("amount"));
                // The brand is separated from the model by a space, but model and type are joined
                // with no space.
                holder.model_type_lab.setText(news.getString("brand_name")+" "+news.getString("model")+news.getString("type"));
                ImageLoader.getInstance().displayImage(news.getString("pic"), holder.pic_img, options, animateFirstListener);
                // An auto_sort of 10 shows the "first" icon, and every other value shows "follow".
                if(news.getInt("auto_sort") == 10) {
                    holder.auto_sort_img.setImageResource(R.mipmap.first);
                }else {
                    holder.auto_sort_img.setImageResource(R.mipmap.follow);
                }
            }catch (JSONException e){
                e.printStackTrace();
            }

            return view;
        }
    }

    /**
     * Caches a row's views so that findViewById runs only once per inflated row.
     */
    static class CarViewHolder {
        TextView title_lab,reference_price_lab,amount_lab,model_type_lab;
        ImageView pic_img,auto_sort_img;
    }
}
