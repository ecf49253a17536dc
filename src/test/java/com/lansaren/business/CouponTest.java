/*
 * Drives the coupon list and the partner page it opens against the test backend, logged in as the
 * business phone. coupons waits until the list holds a given number of rows, and openRow taps one
 * row and collects the BusinessActivity intent that the tap started. partner builds that page and
 * waits until the partner name arrives. The tests follow a coupon from received to used and tell a
 * tap from a pull-to-refresh on the same row. They also expand the description and check the
 * refusals: a used coupon, an expired login, and a member with no coupons.
 */
package com.lansaren.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.lansaren.business.info.BusinessActivity;
import com.lansaren.business.info.CaseActivity;
import com.lansaren.business.list.MyCouponActivity;
import com.lansaren.business.login.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class CouponTest extends AppTest {

    /**
     * The adapter counts two entries beyond the coupons, the header at position 0 among them, so 3
     * coupons means a count of 5.
     */
    private static MyCouponActivity coupons(final int rows) throws Exception {
        final MyCouponActivity list = Robolectric.buildActivity(MyCouponActivity.class).setup().get();
        waitFor(() -> ((ListView) list.findViewById(R.id.car_list)).getAdapter().getCount() == rows + 2);
        return list;
    }

    /** Taps coupon row n (the list header is position 0) and opens the partner page it asks for. */
    private static Intent openRow(MyCouponActivity list, int n) {
        // n + 1 skips the header; started returns the newest BusinessActivity intent since the
        // last look, or null.
        pick((ListView) list.findViewById(R.id.car_list), n + 1);
        return started(BusinessActivity.class);
    }

    private static BusinessActivity partner(Intent intent) throws Exception {
        final BusinessActivity partner = Robolectric.buildActivity(BusinessActivity.class, intent).setup().get();
        waitFor(() -> !text(partner, R.id.name_lab).isEmpty());
        return partner;
    }

    @Test
    public void couponIsReceivedThenUsedFromThePartnerPage() throws Exception {
        loginAs(BUSINESS_PHONE);
        // The first coupon is partner 1 with coupon id 1 and is_receive 0, which the page shows as
        // "立即领取".
        Intent open = openRow(coupons(3), 0);
        assertEquals(1, open.getIntExtra("partner_id", -1));
        assertEquals(0, open.getIntExtra("is_receive", -1));
        assertEquals(1, open.getIntExtra("id", -1));

        final BusinessActivity partner = partner(open);
        assertEquals("花嫁婚纱摄影", text(partner, R.id.name_lab));
        assertEquals("上海市徐汇区衡山路8号", text(partner, R.id.address_lab));
        GridView cases = (GridView) partner.findViewById(R.id.casesGridView);
        assertEquals(3, cases.getAdapter().getCount());
        // The second case cell opens CaseActivity with case_id 12 from the backend data.
        cases.performItemClick(cases.getAdapter().getView(1, null, cases), 1, 1);
        assertEquals(12, started(CaseActivity.class).getIntExtra("case_id", -1));

        clickText(partner, "立即领取");
        waitFor(() -> text(partner, R.id.join).equals("立即使用"));
        assertEquals("领取成功", toast());
        click(partner, R.id.join);
        waitFor(() -> text(partner, R.id.join).equals("已使用"));
        assertFalse(partner.findViewById(R.id.join).isEnabled());

        // After use, the same row carries is_receive 20: 0 shows "立即领取", 10 shows "立即使用" and 20
        // shows "已使用", as the other tests confirm.
        assertEquals(20, openRow(coupons(3), 0).getIntExtra("is_receive", -1));
    }

    @Test
    public void tapOnARowOpensItAndAPullFromItOnlyRefreshes() throws Exception {
        loginAs(BUSINESS_PHONE);
        final ListView list = (ListView) coupons(3).findViewById(R.id.car_list);
        // Child 0 is the refresh header, so child 2 is the second coupon; the touch lands at its
        // vertical middle.
        View second = list.getChildAt(2);
        float y = second.getTop() + second.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, y, 0));
        // One second of looper time lets the list turn the down and up pair into an item click,
        // which opens coupon id 2.
        idle(1);
        assertEquals(2, started(BusinessActivity.class).getIntExtra("id", -1));

        // The same point, now dragged 290 pixels down, must only refresh. The header reads "正在刷新"
        // until the backend replies and then "下拉刷新", and no partner page is started.
        pullDown(list, y);
        final TextView header = (TextView) ((ViewGroup) list.getChildAt(0)).getChildAt(0);
        assertTrue(header.getText().toString().startsWith("正在刷新"));
        waitFor(() -> header.getText().toString().startsWith("下拉刷新"));
        idle(1);
        assertNull(started(BusinessActivity.class));
    }

    @Test
    public void descriptionExpandsAndCollapses() throws Exception {
        loginAs(BUSINESS_PHONE);
        BusinessActivity partner = partner(new Intent().putExtra("partner_id", 2).putExtra("id", 2).putExtra("is_receive", 10));
        assertEquals("立即使用", text(partner, R.id.join));
        // The collapsed height is a fixed value; the view next to the description switches it to
        // WRAP_CONTENT and then back to that same value.
        int collapsed = partner.findViewById(R.id.desc_lab).getLayoutParams().height;
        android.view.View more = ((android.view.ViewGroup) partner.findViewById(R.id.desc_lab).getParent()).getChildAt(1);
        more.performClick();
        assertEquals(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, partner.findViewById(R.id.desc_lab).getLayoutParams().height);
        more.performClick();
        assertEquals(collapsed, partner.findViewById(R.id.desc_lab).getLayoutParams().height);
    }

    @Test
    public void usedCouponCannotBeUsedAgainAndExpiredLoginOpensLogin() throws Exception {
        loginAs(BUSINESS_PHONE);
        // is_receive 20 shows "已使用" with the button disabled before any tap.
        BusinessActivity used = partner(new Intent().putExtra("partner_id", 1).putExtra("id", 3).putExtra("is_receive", 20));
        assertEquals("已使用", text(used, R.id.join));
        assertFalse(used.findViewById(R.id.join).isEnabled());

        BusinessActivity fresh = partner(new Intent().putExtra("partner_id", 1).putExtra("id", 1).putExtra("is_receive", 0));
        // An expired token makes the receive call start LoginActivity and leaves the button on
        // "立即领取".
        app().setToken("expired");
        click(fresh, R.id.join);
        waitFor(() -> started(LoginActivity.class) != null);
        assertEquals("立即领取", text(fresh, R.id.join));
    }

    @Test
    public void memberWithoutCouponsSeesEmptyListAfterARefresh() throws Exception {
        loginAs(BUSINESS_PHONE);
        final MyCouponActivity coupons = coupons(3);
        ListView list = (ListView) coupons.findViewById(R.id.car_list);
        // The list stays from the first member. Logging in a member with no coupons and pulling
        // near the top must show nomessage_rl and notify the adapter's observers, which watch
        // records in told.
        loginAs("13900001111");
        boolean[] told = watch(list);
        pullDown(list, 10);
        waitFor(() -> shown(coupons, R.id.nomessage_rl));
        assertTrue(told[0]);
    }
}
