/*
 * Home screen that starts fullscreen and shows a banner carousel and a slogan, both fetched from
 * the server. If opened from a push notification, a logged-in user with a type 5 payload is sent
 * straight to CarownerActivity. Banner pages rotate every 3 s through RotationHandler, which
 * shares `tips` and `index_viewpager` with the activity, so `banner()` must build them before any
 * rotation message is handled. The connectivity check retries until a network appears, then hides
 * the splash image. On first launch a four-page guide is shown; finishing it stores a "guide" flag
 * and restores the status bar.
 */
package com.lansaren.business.list;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.lansaren.business.DataApplication;
import com.lansaren.business.ParentActivity;
import com.lansaren.business.R;
import com.lansaren.business.annex.ImageAdapter;
import com.lansaren.business.annex.TwitterRestClient;
import com.lansaren.business.my.WebviewActivity;
import com.lansaren.business.order.FillbActivity;
import com.lansaren.business.set.SetActivity;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.message.PushAgent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class IndexActivity extends ParentActivity implements View.OnClickListener{
    /**
     * Reaches the activity only through a WeakReference, so queued rotation messages do not keep a
     * destroyed screen reachable; once the reference is cleared, handleMessage does nothing.
     */
    private RotationHandler handler = new RotationHandler(new WeakReference<IndexActivity>(this));
    /**
     * Banner entries from the last successful banner response. Each entry's "pic" URL becomes a
     * page image, and the whole object becomes that page's tag, which onClick later sends on.
     */
    private JSONArray activities;
    private Handler mHandler;
    private ViewGroup group;
    private ViewPager index_viewpager;
    private ArrayList<JSONObject>  items = new ArrayList<JSONObject>();
    private boolean yitisi=false;
    /**
     * One indicator dot per banner. It stays null until `banner()` runs, and onResume and onPause
     * test it for null before touching rotation. With a single banner, the array is created but
     * its slot stays null and no dot is added.
     */
    private ImageView[] tips;
    /**
     * Guide-page dots, managed the same way as `tips` but for the four first-run pages.
     */
    private ImageView[] ptips;
    private ViewPager guideViewpager;
    /**
     * Set only by initGuide. hideGuide reads it, so hideGuide is valid only after initGuide has
     * run.
     */
    private PackageBannerViewHolder bannerholder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView, which is why
        // this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = IndexActivity.this.getWindow();
        // The screen starts fullscreen; showStatusBar later clears just this flag.
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.indexb);
        Intent push = this.getIntent();
        if(push != null){ // 判断是否通过点击推送消息的方式打开应用
            Bundle bundle = getIntent().getExtras();
            if (bundle != null){
                try {
                    // The JPush extra is parsed as JSON only for a logged-in user. Malformed JSON
                    // or a missing "type" or "id" key throws JSONException, which is caught below,
                    // and the home screen simply continues loading.
                    if(isLogin()) {
                        JSONObject js = new JSONObject(bundle.getString(JPushInterface.EXTRA_EXTRA));
                        if(js.getInt("type")==5) {
                            Intent intent = new Intent(this, CarownerActivity.class);
                            intent.putExtra("order_no", js.getInt("id"));
                            intent.putExtras(bundle);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // dataApp must be set here because onResume, which always follows onCreate, reads it.
        dataApp = (DataApplication) getApplication();
        PushAgent mPushAgent = PushAgent.getInstance(IndexActivity.this);
        mPushAgent.enable();
        index_viewpager=(ViewPager)findViewById(R.id.index_viewpager);
        group = (ViewGroup) findViewById(R.id.viewGroup);
        mHandler = new Handler();
        // Both requests are issued regardless of the connectivity result below; their callbacks
        // fill the banner and slogan whenever responses arrive.
        getBanner();
        conection();
    }
    /**
     * Retries every 2000 ms until a network is reported or the screen is destroyed. yitisi makes
     * sure the "no network" toast appears only once per activity, however many retries follow.
     */
    public void conection(){
        if(isNetworkConnected(IndexActivity.this)) {
            init();
        }else{
            if (!yitisi) {
                Toast.makeText(IndexActivity.this, "网络不可用", Toast.LENGTH_LONG).show();
                yitisi = true;
            }
            new Handler().postDelayed(new Runnable() {
                public void run() {
                   if (!isDestroyed()) conection();
                }
            }, 2000);
        }
    }
    public void init() {
        // The guide shows only while no "guide" value is stored in the "loginuser" preferences;
        // hideGuide is what writes it.
        if(getSharedPreferences("loginuser", Context.MODE_PRIVATE).getString("guide",null)==null){
            initGuide();
        }
        // After 2000 ms the splash image is hidden. The status bar comes back here only for users
        // who already finished the guide; first-run users get it back from hideGuide instead.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                findViewById(R.id.default_img).setVisibility(View.GONE);
                if(getSharedPreferences("loginuser", Context.MODE_PRIVATE).getString("guide",null)!=null) {
                    showStatusBar();
                }
            }
        }, 2000);
    }
    private void showStatusBar() {
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        // Clears only the FULLSCREEN bit and leaves every other window flag untouched.
        attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setAttributes(attrs);
    }
    static class PackageBannerViewHolder{
        ViewPager viewpager;
        ViewGroup group;
    }
    /**
     * Click handler that hides the clicked view, the guide pager and its dots. It persists guide =
     * "true" with a synchronous commit, so both later launches and the delayed check in init skip
     * the guide.
     */
    public void hideGuide(View view){
        view.setVisibility(View.GONE);
        guideViewpager.setVisibility(View.GONE);
        bannerholder.group.setVisibility(View.GONE);
        SharedPreferences loginssp = getSharedPreferences("loginuser", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = loginssp.edit();
        edit.putString("guide", "true");
        edit.commit();
        showStatusBar();
    }
    public void initGuide() {
        guideViewpager = (ViewPager)findViewById(R.id.guide_viewpager);
        guideViewpager.setVisibility(View.VISIBLE);
        bannerholder = new PackageBannerViewHolder();
        bannerholder.viewpager = guideViewpager;
        bannerholder.group = (ViewGroup)findViewById(R.id.viewGroup1);
        ArrayList<ImageView> views0 = new ArrayList<>();
        ImageView img01 = new ImageView(IndexActivity.this);
        img01.setImageDrawable(IndexActivity.this.getResources().getDrawable(R.mipmap.guide1));
        img01.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        views0.add(img01);
        ImageView img02 = new ImageView(IndexActivity.this);
        img02.setImageDrawable(IndexActivity.this.getResources().getDrawable(R.mipmap.guide2));
        img02.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        views0.add(img02);
        ImageView img03 = new ImageView(IndexActivity.this);
        img03.setImageDrawable(IndexActivity.this.getResources().getDrawable(R.mipmap.guide3));
        img03.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        views0.add(img03);
        ImageView img04 = new ImageView(IndexActivity.this);
        img04.setImageDrawable(IndexActivity.this.getResources().getDrawable(R.mipmap.guide4));
        img04.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        views0.add(img04);
        guideViewpager.setAdapter(new ImageAdapter(views0));
        // One dot per guide page, here four.
        ptips = new ImageView[views0.size()];
        bannerholder.group.removeAllViews();
        for (int i = 0; i < ptips.length; i++) {
            // 循环加入点点
            ImageView imageView = new ImageView(IndexActivity.this);
            imageView.setLayoutParams(new ViewGroup.LayoutParams(10, 10));
            ptips[i] = imageView;
            if (i == 0) {
                ptips[i].setBackgroundResource(R.mipmap.page_indicator_focused);
            } else {
                ptips[i].setBackgroundResource(R.mipmap.page_indicator_unfocused);
            }
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Fifteen pixels on each side gives 30 pixels between neighbouring dots.
            layoutParams.leftMargin = 15;
            layoutParams.rightMargin = 15;
            bannerholder.group.addView(imageView, layoutParams);
        }
        guideViewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Page index 3 is the last of the four guide pages (0-based), so the start button
                // appears only there.
                if (position == 3) {
                    findViewById(R.id.began_btn).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.began_btn).setVisibility(View.GONE);
                }
                for (int i = 0; i < ptips.length; i++) {
                    if (i == position) {
                        ptips[i].setBackgroundResource(R.mipmap.page_indicator_focused);
                    } else {
                        ptips[i].setBackgroundResource(R.mipmap.page_indicator_unfocused);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

    }
    /**
     * 检查当前网络是否可用
     */

    public boolean isNetworkConnected(Context context) {
        // Returns false for a null context or when no active network is reported; otherwise the
        // active network's isAvailable() decides.
        if (context != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (mNetworkInfo != null) {
                return mNetworkInfo.isAvailable();
            }
        }
        return false;
    }
    /**
     * Layout click handlers. Each opens its screen only when isLogin() returns true; otherwise
     * this method starts nothing.
     */
    public void selectcar(View view){
        if(isLogin()) {
            Intent intent = new Intent(this, FillbActivity.class);
            startActivity(intent);
        }
    }
    public void firstcar(View view){
        if(isLogin()) {
            Intent intent = new Intent(this, FirstCarActivity.class);
            startActivity(intent);
        }
    }
    public void more(View view){
        Toast.makeText(IndexActivity.this, "此功能暂未开通", Toast.LENGTH_LONG).show();
    }
    public void my(View view){
        if(isLogin()) {
            Intent intent = new Intent(this, SetActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(dataApp.isToOrderList()){
            dataApp.setToOrderList(false);
        }
        // Restarts banner rotation after 3 s. Rotation runs only when there is more than one
        // banner. A silence queued by a pause just before is dropped.
        handler.removeMessages(RotationHandler.MSG_KEEP_SILENT);
        if (tips!=null&&tips.length>1)   handler.sendEmptyMessageDelayed(RotationHandler.MSG_UPDATE_IMAGE,RotationHandler.MSG_DELAY);
        JPushInterface.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // When MSG_KEEP_SILENT arrives, the handler drops any pending update and queues none, so
        // rotation stops.
        if (tips!=null&&tips.length>1)   handler.sendEmptyMessageDelayed(RotationHandler.MSG_KEEP_SILENT,RotationHandler.MSG_DELAY);
        JPushInterface.onPause(this);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        AnimateFirstDisplayListener.displayedImages.clear();
    }
    void getBanner() {
        final Context context = this;
        // Banner request. Code 220 with a non-null "datas" array stores it and builds the pages;
        // any other code shows the server's "message" as a toast. A JSONException only prints the
        // trace, leaving the carousel empty.
        TwitterRestClient.get(urlT + "?r=v2_1_0/banner/business", new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response.getInt("code") == 220) {
                        if (!response.isNull("datas")) {
                            activities = response.getJSONArray("datas");
                            banner();
                        }
                    } else {
                        Toast.makeText(context, response.getString("message"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        // Slogan request. On code 220, the "content" of the "datas" object becomes the centre
        // label text; other codes toast the server message.
        TwitterRestClient.post(urlT + "?r=v2_1_0/site/slogan", new RequestParams(), new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response.getInt("code") == 220) {
                        if (!response.isNull("datas")) {
                            TextView center_lab =(TextView)findViewById(R.id.center_lab);
                            center_lab.setText(response.getJSONObject("datas").getString("content"));
                        }
                    } else {
                        Toast.makeText(context, response.getString("message"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void banner() {
        try {
            // With no banner data nothing is built, and `tips` stays null, so onResume and onPause
            // skip rotation.
            if (activities != null) {
                ArrayList<ImageView> views = new ArrayList<ImageView>();
                for (int i = 0; i < activities.length(); i++) {
                    ImageView img = new ImageView(IndexActivity.this);
                    img.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    img.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    ImageLoader.getInstance().displayImage(activities.getJSONObject(i).getString("pic"), img, options, null);
                    // The tag carries the full banner JSON object, which onClick forwards to
                    // WebviewActivity.
                    img.setTag(activities.getJSONObject(i));
                    img.setOnClickListener(this);
                    views.add(img);
                }
                index_viewpager.setAdapter(new ImageAdapter(views));
                // 滚动时改变指示点状态
                index_viewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    }

                    @Override
                    public void onPageSelected(int position) {
                        for (int i = 0; i < tips.length; i++) {
                            if (i == position) {
                                tips[i].setBackgroundResource(R.mipmap.page_indicator_focused);
                            } else {
                                tips[i].setBackgroundResource(R.mipmap.page_indicator_unfocused);
                            }
                        }
                        // Keeps the handler's `currentItem` equal to the page on screen, whether
                        // that page was reached by swipe or by rotation, and queues the next
                        // advance from there.
                        handler.sendMessage(Message.obtain(handler, RotationHandler.MSG_PAGE_CHANGED, position, 0));
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                        switch (state) {
                            case ViewPager.SCROLL_STATE_IDLE://什么都没做
                                // Rotation resumes 3 s after the user stops dragging.
                                handler.sendEmptyMessageDelayed(RotationHandler.MSG_UPDATE_IMAGE,RotationHandler.MSG_DELAY);
                                break;
                            case ViewPager.SCROLL_STATE_DRAGGING://开始滑动
                                // This message makes the handler drop the pending advance, so the
                                // page does not move under the finger.
                                handler.sendEmptyMessage(RotationHandler.MSG_KEEP_SILENT);
                                break;
                        }
                    }

                });
                // Rebuilt on every call, and the group is emptied first so that repeated calls do
                // not pile up duplicate dots.
                tips = new ImageView[activities.length()];
                group.removeAllViews();
                if (tips.length > 1) {
                    for (int i = 0; i < tips.length; i++) {
                        // 循环加入点点
                        ImageView imageView = new ImageView(IndexActivity.this);
                        imageView.setLayoutParams(new ViewGroup.LayoutParams(10, 10));
                        tips[i] = imageView;
                        if (i == 0) {
                            tips[i].setBackgroundResource(R.mipmap.page_indicator_focused);
                        } else {
                            tips[i].setBackgroundResource(R.mipmap.page_indicator_unfocused);
                        }
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        layoutParams.leftMargin = 15;
                        layoutParams.rightMargin = 15;
                        group.addView(imageView, layoutParams);
                    }
                }
                index_viewpager.setCurrentItem(0);

                // The first advance comes 3 s later. With one banner it still runs, but the index
                // wraps straight back: 0 + 1 = 1, which is at least length 1, so it resets to 0.
                handler.sendEmptyMessageDelayed(RotationHandler.MSG_UPDATE_IMAGE,RotationHandler.MSG_DELAY);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Drives banner rotation on the looper of the thread that created the activity. Every incoming
     * message first cancels any queued MSG_UPDATE_IMAGE, so each message decides afresh.
     * UPDATE_IMAGE, BREAK_SILENT and PAGE_CHANGED each queue exactly one new advance, and
     * KEEP_SILENT queues none, which stops rotation until something restarts it.
     */
    private static class RotationHandler extends Handler {

        protected static final long MSG_DELAY = 3000;
        protected static final int MSG_UPDATE_IMAGE = 1;
        protected static final int MSG_KEEP_SILENT = 2;
        protected static final int MSG_BREAK_SILENT = 3;
        protected static final int MSG_PAGE_CHANGED = 4;
        private WeakReference<IndexActivity> weakReference;
        /**
         * Index of the page the handler believes is shown; PAGE_CHANGED overwrites it with the
         * real one.
         */
        private int currentItem = 0;
        protected RotationHandler(WeakReference<IndexActivity> wk) {
            weakReference = wk;
        }
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            IndexActivity activity = weakReference.get();
            if(activity!=null){
                if(activity.handler.hasMessages(MSG_UPDATE_IMAGE)){
                    activity.handler.removeMessages(MSG_UPDATE_IMAGE);
                }
                switch(msg.what){
                    case MSG_UPDATE_IMAGE:
                        // With three banners the sequence is 0 → 1 → 2 → 0, because 3 is at least
                        // tips.length and resets to 0.
                        currentItem++;
                        if(currentItem>=activity.tips.length){
                            currentItem=0;
                        }
                        activity.index_viewpager.setCurrentItem(currentItem);
                        // Re-arms itself, giving a steady 3 s cadence until a KEEP_SILENT message
                        // or a drag cancels it.
                        activity.handler.sendEmptyMessageDelayed(MSG_UPDATE_IMAGE, MSG_DELAY);
                        break;
                    case MSG_KEEP_SILENT:
                        break;
                    case MSG_BREAK_SILENT:
                        activity.handler.sendEmptyMessageDelayed(MSG_UPDATE_IMAGE, MSG_DELAY);
                        break;
                    case MSG_PAGE_CHANGED:
                        // The next advance counts from the page now shown.
                        currentItem = msg.arg1;
                        activity.handler.sendEmptyMessageDelayed(MSG_UPDATE_IMAGE, MSG_DELAY);
                        break;
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The tag set in banner(); the target screen receives the banner serialized as a string
        // under "datas".
        JSONObject banner=(JSONObject)v.getTag();
        Intent    intent = new Intent(this,WebviewActivity.class);
        intent.putExtra("datas", banner.toString());
        startActivity(intent);
    }
}
