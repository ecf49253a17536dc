/*
 * Hosts the app's bottom-tab shell: a TabHost with nine child activities, four of which are
 * switched by a radio group while the rest are reached only through setCurrentTab. On create it
 * goes full screen, enables the push agent, then waits for a network through conection, which
 * calls init once online. init shows a four-page first-run guide unless the "guide" preference is
 * set, and two seconds later removes the splash image. hideGuide sets that preference and restores
 * the status bar, so the guide appears only until it is dismissed. isLogin gates screens behind a
 * logged-in user by opening LoginActivity.
 */
package com.lansaren.business.login;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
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

public class MainActivity extends TabActivity {

    /**
     * Tab indexes follow the addTab order below, 0 to 8. The radio listener and setCurrentTab
     * address tabs by these numbers.
     */
    public TabHost mTabHost;

    private RadioGroup radioGroup;

    private ViewPager guideViewpager;

    /**
     * One dot per guide page; the dot of the selected page uses the focused image.
     */
    private ImageView[] tips;

    private PackageBannerViewHolder bannerholder;

    private boolean yitisi = false;

    protected DataApplication dataApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must run before setContentView. The fullscreen flag hides the
        // status bar until showStatusBar clears it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        int flag = WindowManager.LayoutParams.FLAG_FULLSCREEN;
        Window window = getWindow();
        window.setFlags(flag, flag);

        setContentView(R.layout.main);

        Intent intent = getIntent();
        if (null != intent) {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                bundle.getString(JPushInterface.EXTRA_ALERT);
            }
        }
        dataApp = (DataApplication) getApplication();
        // Turns on the push agent each time the shell is created.
        PushAgent mPushAgent = PushAgent.getInstance(this);
        mPushAgent.enable();

        radioGroup = (RadioGroup) findViewById(R.id.main_tab_group);
        mTabHost = getTabHost();

        // Tabs 0 to 4 carry tags; tabs 5 to 8 have empty tags and are reachable only by index.
        mTabHost.addTab(mTabHost.newTabSpec("找找").setIndicator("").setContent(
                new Intent(this, IndexActivity.class)));// 首页

        mTabHost.addTab(mTabHost.newTabSpec("订单").setIndicator("").setContent(
                new Intent(this, MyOrderActivity.class)));// 订单

        mTabHost.addTab(mTabHost.newTabSpec("小秘").setIndicator("").setContent(
                new Intent(this, IndexActivity.class)));// 小秘

        mTabHost.addTab(mTabHost.newTabSpec("优惠券").setIndicator("").setContent(
                new Intent(this, MyCouponActivity.class)));// 优惠券

        mTabHost.addTab(mTabHost.newTabSpec("我的").setIndicator("").setContent(
                new Intent(this, SetActivity.class)));// 我的


        mTabHost.addTab(mTabHost.newTabSpec("").setIndicator("").setContent(
                new Intent(this, FirstCarActivity.class)));

        mTabHost.addTab(mTabHost.newTabSpec("").setIndicator("").setContent(
                new Intent(this, PackageActivity.class)));

        mTabHost.addTab(mTabHost.newTabSpec("").setIndicator("").setContent(
                new Intent(this, PromotionActivity.class)));

        mTabHost.addTab(mTabHost.newTabSpec("").setIndicator("").setContent(
                new Intent(this, PictureActivity.class)));

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                // Every check first resets all four buttons to their plain backgrounds, so a
                // highlight shows only if a caller sets it afterwards, as onResume does.
                MainActivity.this.findViewById(R.id.tab1).setBackgroundResource(
                        R.drawable.tab_1);
                MainActivity.this.findViewById(R.id.tab2).setBackgroundResource(
                        R.drawable.tab_2);
                MainActivity.this.findViewById(R.id.tab4).setBackgroundResource(
                        R.drawable.tab_4);
                MainActivity.this.findViewById(R.id.tab5).setBackgroundResource(
                        R.drawable.tab_5);

                // The radio ids map to tab indexes 0, 1, 3 and 4; no case here selects index 2.
                switch (checkedId) {
                    case R.id.tab1:
                        // 找找
                        mTabHost.setCurrentTab(0);
                        break;
                    case R.id.tab2:
                        // 订单
                        mTabHost.setCurrentTab(1);
                        break;
                    case R.id.tab4:
                        // 优惠券
                        mTabHost.setCurrentTab(3);
                        break;
                    case R.id.tab5:
                        // 我的
                        mTabHost.setCurrentTab(4);
                        break;
                }
            }
        });

        ((RadioButton) findViewById(R.id.tab1))
                .setBackgroundResource(R.mipmap.ico1_);

        // The network check runs last, after the tabs exist, and may delay init through repeated
        // two-second retries.
        conection();
    }


    @Override
    public void onResume() {
        super.onResume();
        // dataApp asks for the order tab on return. setChecked fires the listener, which resets
        // the backgrounds, so the highlight is applied after it. The flag is then cleared so this
        // happens once.
        if (dataApp.isToOrderList()) {
            ((RadioButton) findViewById(R.id.tab2)).setChecked(true);
            ((RadioButton) findViewById(R.id.tab2))
                    .setBackgroundResource(R.mipmap.ico2_);
            dataApp.setToOrderList(false);
        }
    }

    /**
     * Switches to orders only for a logged-in user; otherwise isLogin has already opened the login
     * screen.
     */
    public void myorder(View v) {
        if (isLogin()) {
            mTabHost.setCurrentTab(1);
        }
    }

    public void secretary(View v) {
        Intent intent = new Intent(this, SecretaryActivity.class);
        startActivity(intent);
    }


    /**
     * When there is no login user, this starts LoginActivity as well as returning false, so
     * callers need only act on true.
     */
    public boolean isLogin() {
        boolean r = true;
        if (dataApp.getLoginUser() == null) {
            Intent intent = new Intent(this, LoginActivity.class);

            startActivity(intent);
            r = false;
        }
        return r;
    }

    public void initGuide() {

        // The guide pager is shown over the tabs. Its dots go into viewGroup, which is emptied
        // first so a repeated call does not stack extra dots.
        guideViewpager = (ViewPager) findViewById(R.id.guide_viewpager);
        guideViewpager.setVisibility(View.VISIBLE);
        bannerholder = new PackageBannerViewHolder();
        bannerholder.viewpager = guideViewpager;
        bannerholder.group = (ViewGroup) findViewById(R.id.viewGroup);
        ArrayList<ImageView> guides = new ArrayList<ImageView>();

        // Four pages, guide1 to guide4, each filling the height at its natural width.
        ImageView img = new ImageView(MainActivity.this);
        Drawable d = getResources().getDrawable(R.mipmap.guide1);
        img.setImageDrawable(d);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.FILL_PARENT);
        img.setLayoutParams(lp);
        guides.add(img);

        ImageView img1 = new ImageView(MainActivity.this);
        Drawable d1 = getResources().getDrawable(R.mipmap.guide2);
        img1.setImageDrawable(d1);
        ViewGroup.LayoutParams lp1 = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.FILL_PARENT);
        img1.setLayoutParams(lp1);
        guides.add(img1);

        ImageView img2 = new ImageView(MainActivity.this);
        Drawable d2 = getResources().getDrawable(R.mipmap.guide3);
        img2.setImageDrawable(d2);
        ViewGroup.LayoutParams lp2 = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.FILL_PARENT);
        img2.setLayoutParams(lp2);
        guides.add(img2);

        ImageView img3 = new ImageView(MainActivity.this);
        Drawable d3 = getResources().getDrawable(R.mipmap.guide4);
        img3.setImageDrawable(d3);
        ViewGroup.LayoutParams lp3 = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.FILL_PARENT);
        img3.setLayoutParams(lp3);
        guides.add(img3);

        guideViewpager.setAdapter(new ImageAdapter(guides));
        // One slot per page. With four pages, dot 0 starts focused and dots 1 to 3 unfocused.
        tips = new ImageView[guides.size()];
        bannerholder.group.removeAllViews();
        for (int i = 0; i < tips.length; i++) {
            ImageView imageView = new ImageView(MainActivity.this);
            imageView.setLayoutParams(new ViewGroup.LayoutParams(10, 10));
            tips[i] = imageView;
            if (i == 0) {
                tips[i]
                        .setBackgroundResource(R.mipmap.page_indicator_focused);
            } else {
                tips[i]
                        .setBackgroundResource(R.mipmap.page_indicator_unfocused);
            }
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
            // Margins are in pixels: 15 on each side of every dot.
            layoutParams.leftMargin = 15;
            layoutParams.rightMargin = 15;

            bannerholder.group.addView(imageView, layoutParams);
        }

        guideViewpager
                .setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    // On the last page (position 3 of 4) the start button appears; on any other
                    // page it is hidden. The dot matching the position is focused and every other
                    // dot is unfocused.
                    @Override
                    public void onPageSelected(int position) {
                        // 设置底部小点选中状态
                        if (position == tips.length - 1) {
                            MainActivity.this.findViewById(R.id.began_btn)
                                    .setVisibility(View.VISIBLE);
                        } else {
                            MainActivity.this.findViewById(R.id.began_btn)
                                    .setVisibility(View.GONE);
                        }
                        for (int i = 0; i < tips.length; i++) {
                            if (i == position) {
                                tips[i]
                                        .setBackgroundResource(R.mipmap.page_indicator_focused);
                            } else {
                                tips[i]
                                        .setBackgroundResource(R.mipmap.page_indicator_unfocused);
                            }
                        }
                    }

                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
                });
    }

    /**
     * Groups the guide pager and its dot container so that hideGuide can hide both.
     */
    static class PackageBannerViewHolder {
        ViewPager viewpager;

        ViewGroup group;
    }

    /**
     * While offline this calls itself again every 2 seconds until a network appears or the screen
     * is destroyed. yitisi limits the warning toast to once per activity instance.
     */
    public void conection() {
        if (isNetworkConnected(this)) {
            init();
        } else {
            if (!yitisi) {
                Toast.makeText(this, "网络不可用", Toast.LENGTH_LONG).show();
                yitisi = true;
            }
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
     * The guide preference is read twice: now, to decide whether to build the guide, and again
     * after two seconds. Once the guide has been dismissed, the status bar comes back when the
     * splash image goes away; a first-run user stays full screen until hideGuide.
     */
    public void init() {
        final SharedPreferences sp3 = getSharedPreferences("loginuser",
                Context.MODE_PRIVATE);
        String guide = sp3.getString("guide", null);
        if (guide == null)
            initGuide();
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                MainActivity.this.findViewById(R.id.default_img).setVisibility(
                        View.GONE);
                String guide = sp3.getString("guide", null);
                if (guide != null)
                    showStatusBar();
            }
        }, 2000);
    }


    private void showStatusBar() {
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        // Clears only the fullscreen bit and keeps every other window flag.
        attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setAttributes(attrs);
    }

    /**
     * 检测当的网络（WLAN、3G/2G）状态
     *
     * @param context Context
     * @return true 表示网络可用
     */
    public boolean isNetworkConnected(Context context) {
        // Returns false for a null context or when there is no active network; otherwise the
        // active network's availability decides.
        if (context != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = mConnectivityManager
                    .getActiveNetworkInfo();
            if (mNetworkInfo != null) {
                return mNetworkInfo.isAvailable();
            }
        }
        return false;
    }

    /**
     * Switches to any of the nine tabs by index, including tabs 5 to 8, which have no radio
     * button.
     */
    public void setCurrentTab(int i) {
        mTabHost.setCurrentTab(i);
    }

    /**
     * Hides the tapped start button, the pager and its dots. It then stores guide = "true" in
     * "loginuser" so that init skips the guide on later launches; commit writes synchronously.
     */
    public void hideGuide(View v) {
        v.setVisibility(View.GONE);
        guideViewpager.setVisibility(View.GONE);
        bannerholder.group.setVisibility(View.GONE);
        SharedPreferences loginssp = getSharedPreferences("loginuser",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = loginssp.edit();
        editor.putString("guide", "true");
        editor.commit();
        showStatusBar();
    }

}
