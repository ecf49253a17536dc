/*
 * Exercises the home screen against the test backend. The banners and slogan load from it, and the
 * banner pager advances on its own. A banner opens its page in WebviewActivity. Every shortcut
 * button asks for a login until one exists, except "更多", and a push of type 5 opens the car-owner
 * screen only for a logged-in user.
 */
package com.lansaren.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.webkit.WebView;

import cn.jpush.android.api.JPushInterface;

import com.lansaren.business.list.CarownerActivity;
import com.lansaren.business.list.FirstCarActivity;
import com.lansaren.business.list.IndexActivity;
import com.lansaren.business.login.LoginActivity;
import com.lansaren.business.my.WebviewActivity;
import com.lansaren.business.order.FillbActivity;
import com.lansaren.business.set.SetActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class IndexActivityTest extends AppTest {

    @Test
    public void bannersAndSloganComeFromBackendAndBannerOpensItsPage() throws Exception {
        final IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        final ViewPager banners = (ViewPager) index.findViewById(R.id.index_viewpager);
        // Banners and slogan come from separate backend replies, so the test waits for both.
        waitFor(() -> banners.getAdapter() != null && !text(index, R.id.center_lab).isEmpty());
        assertEquals("让每一场婚礼都有最美的婚车", text(index, R.id.center_lab));
        assertEquals(2, banners.getAdapter().getCount());
        // The indicator group holds one child per banner.
        assertEquals(2, ((ViewGroup) index.findViewById(R.id.viewGroup)).getChildCount());

        // Three seconds move the pager from 0 to 1, and three more wrap it back to 0, since there
        // are only two banners.
        idle(3);
        assertEquals(1, banners.getCurrentItem());
        idle(3);
        assertEquals(0, banners.getCurrentItem());

        // The banner's "datas" JSON carries the backend image URL, and WebviewActivity loads
        // exactly that URL into its WebView.
        banners.getChildAt(0).performClick();
        Intent open = started(WebviewActivity.class);
        String url = new JSONObject(open.getStringExtra("datas")).getString("url");
        assertEquals(urlT() + "img/banner1.png", url);
        WebviewActivity page = Robolectric.buildActivity(WebviewActivity.class, open).setup().get();
        assertEquals(url, shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void buttonsNeedLoginExceptMore() throws Exception {
        IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        // While logged out, "快速下单" starts LoginActivity, whereas "更多" only shows a toast whether
        // or not anyone is logged in.
        clickText(index, "快速下单");
        assertNotNull(started(LoginActivity.class));
        clickText(index, "更多");
        assertEquals("此功能暂未开通", toast());

        loginAs(BUSINESS_PHONE);
        clickText(index, "快速下单");
        assertNotNull(started(FillbActivity.class));
        clickText(index, "头车");
        assertNotNull(started(FirstCarActivity.class));
        clickText(index, "我的");
        assertNotNull(started(SetActivity.class));
    }

    @Test
    public void pushOfTypeFiveOpensCarOwnerOnlyWhenLoggedIn() throws Exception {
        // The JPush extra is JSON with type 5 and id 1004. Logged out it starts LoginActivity;
        // logged in, 1004 becomes the order_no extra of CarownerActivity.
        Intent push = new Intent().putExtra(JPushInterface.EXTRA_EXTRA, "{\"type\":5,\"id\":1004}");
        IndexActivity loggedOut = Robolectric.buildActivity(IndexActivity.class, push).setup().get();
        assertNotNull(started(LoginActivity.class));

        loginAs(BUSINESS_PHONE);
        IndexActivity index = Robolectric.buildActivity(IndexActivity.class, push).setup().get();
        assertEquals(1004, started(CarownerActivity.class).getIntExtra("order_no", -1));
    }
}
