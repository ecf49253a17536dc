/*
 * Hosts the app's main tab screen. onCreate builds a TabHost of nine activity tabs and maps a
 * RadioGroup of four buttons onto tab indices 0, 1, 3 and 4. It then calls conection(), which
 * retries every two seconds until a network is available and then calls init(). init() shows a
 * four-page guide pager while the "guide" key is absent from the "loginuser" preferences. Two
 * seconds later it hides the default image and leaves fullscreen if the guide was already
 * dismissed. hideGuide() writes that key, so the guide appears only until it is dismissed once.
 */
package com.lansaren.business.login;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.lansaren.business.DataApplication;
import com.lansaren.business.R;
import com.lansaren.business.annex.ImageAdapter;
import com.lansaren.business.list.MyCouponActivity;
import com.lansaren.business.list.FirstCarActivity;
import com.lansaren.business.list.IndexActivity;
import com.lansaren.business.list.PackageActivity;
import com.lansaren.business.list.PictureActivity;
import com.lansaren.business.list.PromotionActivity;
import com.lansaren.business.list.SecretaryActivity;
import com.lansaren.business.order.MyOrderActivity;
import com.lansaren.business.set.SetActivity;
import com.umeng.message.PushAgent;

import java.util.ArrayList;

/**
 * Runs without a title bar and starts fullscreen; the status bar returns only through
 * showStatusBar().
 */
public class MainbActivity extends TabActivity {

    /**
     * Indices follow the order of addTab in onCreate: 0 to 4 are the named tabs and 5 to 8 are the
     * untagged ones.
     */
    public TabHost mTabHost;

    private RadioGroup radioGroup;

    protected DataApplication dataApp;

    private ViewPager guideViewpager;

    /**
     * Becomes true once the offline toast has shown, so the two-second retries in conection() do
     * not repeat it.
     */
    private boolean yitisi = false;

    /**
     * Holds one indicator dot per guide page; the array index equals the pager position, which
     * onPageSelected relies on.
     */
    private ImageView[] tips;
    /**
     * Keeps the guide pager and its dot container together so that hideGuide() can hide both.
     */
    static class PackageBannerViewHolder{
        ViewPager viewpager;
        ViewGroup group;
    }
    /**
     * Set only by initGuide(), so hideGuide() needs initGuide() to have run first.
     */
    private PackageBannerViewHolder bannerholder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this call and the fullscreen
        // flag come before the layout is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.main);
        Intent intent = getIntent();

        if (null != intent) {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                bundle.getString(JPushInterface.EXTRA_ALERT);
            }
        }

        dataApp = (DataApplication) getApplication();

        // Enables the push agent each time the activity is created.
        PushAgent mPushAgent = PushAgent.getInstance(this);
        mPushAgent.enable();

        radioGroup = (RadioGroup) findViewById(R.id.main_tab_group);

        /**
         * 创建TABHOST
         */
        mTabHost = getTabHost();

        // Tab index 0. Index 2 also hosts IndexActivity, but no case in the radio listener selects
        // index 2.
        mTabHost.addTab(mTabHost.newTabSpec("找找").setIndicator("").setContent(new Intent(MainbActivity.this, IndexActivity.class)));

        mTabHost.addTab(mTabHost.newTabSpec("订单").setIndicator("").setContent(new Intent(MainbActivity.this, MyOrderActivity.class)));

        mTabHost.addTab(mTabHost.newTabSpec("小秘").setIndicator("").setContent(new Intent(MainbActivity.this, IndexActivity.class)));

        mTabHost.addTab(mTabHost.newTabSpec("优惠券").setIndicator("").setContent(new Intent(MainbActivity.this, MyCouponActivity.class)));

        mTabHost.addTab(mTabHost.newTabSpec("我的").setIndicator("").setContent(new Intent(MainbActivity.this, SetActivity.class)));

        Intent loadingIntent;

        loadingIntent = new Intent(this, FirstCarActivity.class);
        // Tabs 5 to 8 have an empty tag and no indicator, so they can only be reached by index,
        // for example through setCurrentTab(int).
        mTabHost.addTab(mTabHost.newTabSpec("").setIndicator("").setContent(loadingIntent));

        loadingIntent = new Intent(this, PackageActivity.class);
        mTabHost.addTab(mTabHost.newTabSpec("").setIndicator("").setContent(loadingIntent));

        loadingIntent = new Intent(this, PromotionActivity.class);
        mTabHost.addTab(mTabHost.newTabSpec("").setIndicator("").setContent(loadingIntent));

        loadingIntent = new Intent(this, PictureActivity.class);
        mTabHost.addTab(mTabHost.newTabSpec("").setIndicator("").setContent(loadingIntent));

        // First resets all four buttons to their plain backgrounds, then maps the checked button
        // to a tab index; for example, checking tab4 selects index 3. Any other id leaves the
        // current tab unchanged.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                findViewById(R.id.tab1).setBackgroundResource(R.drawable.tab_1);
                findViewById(R.id.tab2).setBackgroundResource(R.drawable.tab_2);
                findViewById(R.id.tab4).setBackgroundResource(R.drawable.tab_4);
                findViewById(R.id.tab5).setBackgroundResource(R.drawable.tab_5);
                switch (checkedId) {
                    case R.id.tab1:
                        mTabHost.setCurrentTab(0);
                        break;
                    case R.id.tab2:
                        mTabHost.setCurrentTab(1);
                        break;
                    case R.id.tab4:
                        mTabHost.setCurrentTab(3);
                        break;
                    case R.id.tab5:
                        mTabHost.setCurrentTab(4);
                        break;
                }
            }

        });
        ((RadioButton) findViewById(R.id.tab1)).setBackgroundResource(R.mipmap.ico1_);
        // Starts the network wait; init() and the guide run only after a connection is found.
        conection();

    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is read from the shared DataApplication. Checking tab2 runs the group listener
        // when the check changes, which selects index 1 and resets every background, so the
        // highlight must be set after setChecked. Clearing the flag makes the jump happen once per
        // request.
        if (dataApp.isToOrderList()) {
            ((RadioButton) findViewById(R.id.tab2)).setChecked(true);
            ((RadioButton) findViewById(R.id.tab2)).setBackgroundResource(R.mipmap.ico2_);
            dataApp.setToOrderList(false);
        }

    }

    /**
     * Goes to the orders tab only for a logged-in user; otherwise isLogin() has already opened the
     * login screen and the tab stays as it was.
     */
    public void myorder(View view) {
        if (isLogin()) {
            mTabHost.setCurrentTab(1);
        }

    }

    public void secretary(View view) {
        Intent intent = new Intent(this, SecretaryActivity.class);
        startActivity(intent);
    }

    /**
     * 判断管理员是否登陆
     *
     * @return
     */
    public boolean isLogin() {
        // A null login user counts as logged out; the login screen is started and false is
        // returned at once, without waiting for the login to finish.
        if (dataApp.getLoginUser() == null) {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
            return false;
        } else {
            return true;

        }
    }

    /**
     * Builds four full-height guide images in a ViewPager and a row of 10x10 dots, one per image,
     * with 15-pixel side margins. The first dot starts focused, and the page listener keeps the
     * dots and the start button in step with the page shown.
     */
    public void initGuide() {

        guideViewpager = (ViewPager) findViewById(R.id.guide_viewpager);
        guideViewpager.setVisibility(View.VISIBLE);
        this.bannerholder = new PackageBannerViewHolder();
        this.bannerholder.viewpager = guideViewpager;
        this.bannerholder.group = (ViewGroup) findViewById(R.id.viewGroup);

        ArrayList<ImageView> guides = new ArrayList<>();
        ImageView img = new ImageView(this);
        img.setImageDrawable(getResources().getDrawable(R.mipmap.guide1));
        img.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        guides.add(img);

        img = new ImageView(this);
        img.setImageDrawable(getResources().getDrawable(R.mipmap.guide2));
        img.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        guides.add(img);

        img = new ImageView(this);
        img.setImageDrawable(getResources().getDrawable(R.mipmap.guide3));
        img.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        guides.add(img);

        img = new ImageView(this);
        img.setImageDrawable(getResources().getDrawable(R.mipmap.guide4));
        img.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        guides.add(img);

        guideViewpager.setAdapter(new ImageAdapter(guides));

        this.tips = new ImageView[guides.size()];
        // Clears any old dots so that a second call does not add another row.
        this.bannerholder.group.removeAllViews();
        for (int n = 0; n < this.tips.length; n++) {
            ImageView imageView = new ImageView(this);
            imageView.setLayoutParams(new ViewGroup.LayoutParams(10, 10));
            this.tips[n] = imageView;
            if (n == 0) {
                this.tips[n].setBackgroundResource(R.mipmap.page_indicator_focused);
            } else {
                this.tips[n].setBackgroundResource(R.mipmap.page_indicator_unfocused);
            }
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            //添加横向间隔
            layoutParams.leftMargin = 15;
            layoutParams.rightMargin = 15;
            this.bannerholder.group.addView(imageView, layoutParams);
        }

        guideViewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {

                // Position 3 is the last of the four pages, so began_btn appears only there and is
                // hidden when the user swipes back.
                if (position == 3) {
                    findViewById(R.id.began_btn).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.began_btn).setVisibility(View.GONE);
                }

                // Exactly one dot, the one whose index equals the new position, gets the focused
                // drawable.
                for (int n = 0; n < tips.length; n++) {
                    if (n == position) {
                        tips[n].setBackgroundResource(R.mipmap.page_indicator_focused);
                    } else {
                        tips[n].setBackgroundResource(R.mipmap.page_indicator_unfocused);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }


    /**
     * Polls every 2000 ms while offline and calls init once a network is available. Polling stops
     * once the screen is destroyed.
     */
    public void conection() {
        if (isNetworkConnected(this)) {
            init();
        } else {
            // The toast shows only on the first failed check for this activity instance; the retry
            // below is scheduled on each failed check.
            if (!yitisi) {
                Toast.makeText(this, "网络不可用", Toast.LENGTH_LONG).show();
                yitisi = true;
            }
            // Each retry posts a new delayed runnable that calls conection() again, which either
            // calls init() or schedules the next retry.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isDestroyed()) conection();
                }
            }, 2000);
        }
    }

    /**
     * A missing "guide" value means the guide has never been dismissed, so the guide is shown and
     * the screen stays fullscreen.
     */
    public void init() {

        SharedPreferences ssp = getSharedPreferences("loginuser", Context.MODE_PRIVATE);
        String obj = ssp.getString("guide", null);
        if (obj == null) {
            initGuide();
        }
        Handler handler = new Handler();
        // After two seconds the default image is hidden. The status bar returns only if the guide
        // was dismissed before, so it stays hidden while the guide is showing.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.default_img).setVisibility(View.GONE);
                // The preference is read again here because hideGuide() may have written it during
                // the two-second wait.
                SharedPreferences ssp = getSharedPreferences("loginuser", Context.MODE_PRIVATE);
                String obj = ssp.getString("guide", null);
                if (obj != null) {
                    showStatusBar();
                }
            }
        }, 2000);

    }

    /**
     * Clears only the FULLSCREEN bit and keeps every other window flag, then applies the
     * attributes again so the change takes effect.
     */
    private void showStatusBar() {
        final WindowManager.LayoutParams attrs = this.getWindow().getAttributes();
        attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.getWindow().setAttributes(attrs);
    }


    /**
     * 检测网络是否连接
     *
     * @param context
     * @return boolean
     */
    public boolean isNetworkConnected(Context context) {
        // Returns false for a null context and when there is no active network; otherwise it
        // returns the active network's isAvailable().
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
     * Selects a tab by index; the untagged tabs 5 to 8 can be reached this way.
     */
    public void setCurrentTab(int index) {
        mTabHost.setCurrentTab(index);
    }

    /**
     * The view argument is the clicked button itself. It, the pager and the dots are hidden.
     * "guide" is written with commit() before the status bar is shown, so a later init() skips the
     * guide.
     */
    public void hideGuide(View view) {
        view.setVisibility(View.GONE);
        this.guideViewpager.setVisibility(View.GONE);
        this.bannerholder.group.setVisibility(View.GONE);

        SharedPreferences loginssp = getSharedPreferences("loginuser", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = loginssp.edit();
        editor.putString("guide", "true");
        editor.commit();
        showStatusBar();
    }

}
