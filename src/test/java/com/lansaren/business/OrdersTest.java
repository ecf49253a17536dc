/*
 * Robolectric tests of the order list, order detail, review and payment screens against the
 * backend that AppTest runs. Each test logs in as a member, may add orders through the backend's
 * quick-order call, then builds the screens and holds until their replies satisfy a waitFor
 * condition. The member most tests use has four orders numbered 1001 to 1004, one in each status:
 * finished, in service, waiting for payment and waiting for owners. The private helpers find a
 * list row by order number, open a detail screen, load the next page through the footer and press
 * a dialog's positive button, and the tests chain them in that order.
 */
package com.lansaren.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.lansaren.business.list.CarownerActivity;
import com.lansaren.business.login.LoginActivity;
import com.lansaren.business.order.CreatReviewsActivity;
import com.lansaren.business.order.MyOrderActivity;
import com.lansaren.business.order.OrderInfoActivity;
import com.lansaren.business.order.SuccessActivity;
import com.pingplusplus.android.PaymentActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class OrdersTest extends AppTest {

    /**
     * Opens the order list and returns once its adapter holds the given number of orders plus the
     * two positions that are not orders, the first one and the footer.
     */
    private static MyOrderActivity orderList(final int rows) throws Exception {
        final MyOrderActivity orders = Robolectric.buildActivity(MyOrderActivity.class).setup().get();
        final ListView list = (ListView) orders.findViewById(R.id.order_list);
        waitFor(() -> list.getAdapter().getCount() == rows + 2);
        return orders;
    }

    /** The row view of the order with this number, as the list draws it. */
    private static View row(MyOrderActivity orders, int orderNo) throws Exception {
        return row(orders, orderNo, null);
    }

    /** The same, drawn into a recycled row. */
    private static View row(MyOrderActivity orders, int orderNo, View recycled) throws Exception {
        ListView list = (ListView) orders.findViewById(R.id.order_list);
        // Positions 0 and the last are not orders, so only 1 to count minus 2 are searched; null
        // means the order is not in the list as loaded now, which callers waiting on a reload must
        // allow for.
        for (int i = 1; i < list.getAdapter().getCount() - 1; i++) {
            if (((JSONObject) list.getAdapter().getItem(i)).getInt("order_no") == orderNo) {
                return list.getAdapter().getView(i, recycled, list);
            }
        }
        return null;
    }

    /**
     * Checks a view inside one row, where the AppTest version of shown takes an activity.
     */
    private static boolean shown(View row, int id) {
        return row.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Opens the detail for this order number and returns once the status area is shown, the sign
     * that the reply has been applied.
     */
    private static OrderInfoActivity detail(int orderNo) throws Exception {
        final OrderInfoActivity detail = Robolectric.buildActivity(OrderInfoActivity.class,
                new Intent().putExtra("order_no", orderNo)).setup().get();
        waitFor(() -> shown(detail, R.id.order_status));
        return detail;
    }

    /** Places orders for the logged-in member straight at the backend. */
    private static void placeOrders(int count) throws Exception {
        // Each call saves one order with one car of model 101 and a two-stop route for the member
        // whose token the application holds, so loginAs must come first.
        for (int i = 0; i < count; i++) {
            call("v2_1_0/order/save-quick", "token=" + app().getToken()
                    + "&linkman=a&linknumber=1&use_date=2027-1-1&use_time=08:00&autos=[{\"model_id\":101,\"auto_sort\":10,\"amount\":1}]"
                    + "&routes=[{\"place\":\"a\"},{\"place\":\"b\"}]");
        }
    }

    /** Taps the footer, which loads the next page, waits for the load to end and counts the rows. */
    private static int loadMore(ListView list) throws Exception {
        // The footer is the last adapter position; a fresh view of it is built here, and its first
        // child carries the hint text.
        ViewGroup footer = (ViewGroup) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        final TextView hint = (TextView) footer.getChildAt(0);
        clickText(footer, "查看更多");
        // The hint reads the label again once the load is over, whether it succeeded or failed;
        // the result leaves out the two positions that are not orders.
        waitFor(() -> hint.getText().toString().equals("查看更多"));
        return list.getAdapter().getCount() - 2;
    }

    /**
     * Presses the positive button of the dialog opened last, such as the cancel or finish
     * confirmation.
     */
    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void listPagesRefreshesAndShowsEachStatusButtons() throws Exception {
        loginAs(BUSINESS_PHONE);
        placeOrders(17);
        ActivityController<MyOrderActivity> screen = Robolectric.buildActivity(MyOrderActivity.class).setup();
        final MyOrderActivity orders = screen.get();
        final ListView list = (ListView) orders.findViewById(R.id.order_list);
        waitFor(() -> list.getAdapter().getCount() == 10 + 2);
        // The member's 4 orders plus 17 new ones make 21; a page holds 10, so the first load shows
        // 10 and the footer brings 10 more, for 20.
        assertEquals(20, loadMore(list));
        // Back on the screen, the two pages are loaded again, and the next page follows them.
        screen.pause().resume();
        // Resuming reloads both pages shown, 20 rows, and the next load adds the one order left,
        // for 21.
        waitFor(() -> list.getAdapter().getCount() == 20 + 2);
        assertEquals(21, loadMore(list));

        // The four seeded orders each stand in a different status, and each row shows only the
        // buttons of its status.
        View waiting = row(orders, 1004);
        assertTrue(shown(waiting, R.id.cancel_btn) && shown(waiting, R.id.owner_btn) && !shown(waiting, R.id.pay_btn));
        View toPay = row(orders, 1003);
        assertTrue(shown(toPay, R.id.pay_btn) && shown(toPay, R.id.cancel_btn) && shown(toPay, R.id.owner_avatar_img));
        View inService = row(orders, 1002);
        assertTrue(shown(inService, R.id.complete_btn) && !shown(inService, R.id.cancel_btn));
        View done = row(orders, 1001);
        assertTrue(shown(done, R.id.evaluate_btn) && shown(done, R.id.delete_btn) && !shown(done, R.id.complete_btn));
        // The percentage label of the order waiting for payment reads +10%, as its detail screen
        // does.
        assertEquals("+10%", ((TextView) toPay.findViewById(R.id.percent_lab)).getText().toString());

        // Row buttons start the matching screen with the order number as an int extra.
        waiting.findViewById(R.id.owner_btn).performClick();
        assertEquals(1004, started(CarownerActivity.class).getIntExtra("order_no", -1));
        toPay.findViewById(R.id.pay_btn).performClick();
        assertEquals(1003, started(OrderInfoActivity.class).getIntExtra("order_no", -1));
        done.findViewById(R.id.evaluate_btn).performClick();
        assertEquals(1001, started(CreatReviewsActivity.class).getIntExtra("order_no", -1));

        // Pulling the list down past the header height refreshes it from page 1.
        pullDown(list, 10);
        // Back to one page of 10, although 21 were loaded.
        waitFor(() -> list.getAdapter().getCount() == 10 + 2);
    }

    @Test
    public void loadMoreAfterAFailedOneShowsTheNextPage() throws Exception {
        loginAs(BUSINESS_PHONE);
        placeOrders(12);
        final ListView list = (ListView) orderList(10).findViewById(R.id.order_list);
        backend.stop();
        // 12 new orders plus the 4 seeded make 16; with the backend stopped the load fails and the
        // list stays at 10.
        assertEquals(10, loadMore(list));
        // The same orders again, from a backend that answers.
        startBackend();
        loginAs(BUSINESS_PHONE);
        placeOrders(12);
        // This load brings the other 6 of 16, so the failed load did not move on to page 3.
        assertEquals(16, loadMore(list));
    }

    @Test
    public void cancelAsksThenReloadsTheCancelledOrder() throws Exception {
        loginAs(BUSINESS_PHONE);
        final MyOrderActivity orders = orderList(4);
        // Cancelling asks first; once confirmed, the list reloads and the same order shows the
        // cancelled mark and the delete button instead of cancel.
        row(orders, 1004).findViewById(R.id.cancel_btn).performClick();
        confirm();
        waitFor(() -> row(orders, 1004) != null && shown(row(orders, 1004), R.id.cancelled_btn));
        assertTrue(shown(row(orders, 1004), R.id.delete_btn));
        assertFalse(shown(row(orders, 1004), R.id.cancel_btn));
    }

    @Test
    public void detailShowsOwnerCarsAndRoutesAndFinishesService() throws Exception {
        loginAs(BUSINESS_PHONE);
        OrderInfoActivity toPay = detail(1003);
        // The indicator for stage 20 is shown and the one for stage 10 is not.
        assertTrue(shown(toPay, R.id.order_status20));
        assertFalse(shown(toPay, R.id.order_status10));
        assertEquals("李师傅", text(toPay, R.id.owner_name_lab));
        assertEquals("接单量:128", text(toPay, R.id.owner_order_num_lab));
        // The price is shown with the currency sign and two decimals.
        assertEquals("￥4620.00", text(toPay, R.id.price_lab));
        assertEquals("+10%", text(toPay, R.id.percent_lab));
        // The fourth and fifth star images use different drawables, which fixes where the owner's
        // rating splits the two kinds of star.
        assertEquals(R.mipmap.star_, shadowOf(((ImageView) toPay.findViewById(R.id.xing4)).getDrawable()).getCreatedFromResId());
        assertEquals(R.mipmap.star, shadowOf(((ImageView) toPay.findViewById(R.id.xing5)).getDrawable()).getCreatedFromResId());
        assertEquals("徐家汇", text(toPay, R.id.routes_lab1));
        // The second route row is hidden for this order.
        assertFalse(shown(toPay, R.id.routes_ll2));
        ListView cars = (ListView) toPay.findViewById(R.id.list);
        // Two cars, and the list gets an explicit positive height instead of WRAP_CONTENT or
        // MATCH_PARENT, which are negative constants.
        assertEquals(2, cars.getAdapter().getCount());
        assertTrue(cars.getLayoutParams().height > 0);

        final OrderInfoActivity inService = detail(1002);
        clickText(inService, "确认完成");
        confirm();
        // Confirming the finish moves the in-service order to stage 40 and hides stage 30; its car
        // list then has one row.
        waitFor(() -> shown(inService, R.id.order_status40));
        assertFalse(shown(inService, R.id.order_status30));
        assertEquals(1, ((ListView) inService.findViewById(R.id.list)).getAdapter().getCount());

        OrderInfoActivity waiting = detail(1004);
        // An order still waiting for owners hides the owner block, and its button opens the owner
        // quotes screen.
        assertFalse(shown(waiting, R.id.owner_info_rl));
        clickText(waiting, "查看车主报价");
        assertEquals(1004, started(CarownerActivity.class).getIntExtra("order_no", -1));

        // Back on the screen, the car list is told at once that its rows are gone until the reply.
        ActivityController<OrderInfoActivity> again = Robolectric.buildActivity(OrderInfoActivity.class,
                new Intent().putExtra("order_no", 1003)).setup();
        final ListView list = (ListView) again.get().findViewById(R.id.list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        again.pause().resume();
        // The ListView's own count must match the adapter right after resume; if the adapter
        // changed without notifying the list, the counts would differ and the next layout pass
        // would throw IllegalStateException.
        assertEquals(list.getAdapter().getCount(), list.getCount());
        waitFor(() -> list.getAdapter().getCount() == 2);
    }

    @Test
    public void reviewNeedsCommentAndMarksTheOrderReviewed() throws Exception {
        loginAs(BUSINESS_PHONE);
        CreatReviewsActivity none = Robolectric.buildActivity(CreatReviewsActivity.class).setup().get();
        // With no order_no extra, the submit button is hidden.
        assertFalse(shown(none, R.id.submit_btn));

        final CreatReviewsActivity review = Robolectric.buildActivity(CreatReviewsActivity.class,
                new Intent().putExtra("order_no", 1001)).setup().get();
        click(review, R.id.submit_btn);
        // An empty comment is refused with a toast.
        assertEquals("请填写留言内容", toast());
        ((RatingBar) review.findViewById(R.id.vote_num_ratingbar)).setRating(4);
        type(review, R.id.detail_txt, "司机准时,车很干净");
        click(review, R.id.submit_btn);
        // A successful submit closes the review screen.
        waitFor(review::isFinishing);

        OrderInfoActivity done = detail(1001);
        // Afterwards the detail shows the reviewed label, and the row's evaluate button reads the
        // reviewed text.
        assertTrue(shown(done, R.id.evaluate_lab2));
        assertFalse(shown(done, R.id.evaluate_lab1));
        assertEquals("已评价", ((TextView) row(orderList(4), 1001).findViewById(R.id.evaluate_btn)).getText().toString());

        // A row that showed the reviewed order shows the next finished order's own state.
        call("v2_1_0/order/finish", "orderid=1002&token=" + app().getToken());
        MyOrderActivity orders = orderList(4);
        // Drawing 1002 into the view that showed the reviewed 1001 must reset the button's text
        // and clickability instead of keeping the reviewed state.
        TextView evaluate = (TextView) row(orders, 1002, row(orders, 1001)).findViewById(R.id.evaluate_btn);
        assertEquals("评价", evaluate.getText().toString());
        assertTrue(evaluate.isClickable());
        // Likewise, 1003 drawn into that recycled row shows the owner avatar again.
        assertTrue(shown(row(orders, 1003, row(orders, 1001)), R.id.owner_avatar_img));
    }

    @Test
    public void paymentOpensPaymentScreenAndOnlySuccessShowsSuccess() throws Exception {
        loginAs(BUSINESS_PHONE);
        OrderInfoActivity detail = detail(1003);
        clickText(detail, "去支付");
        // The pay button opens the channel dialog, and choosing the 微信支付 option gives its check
        // image the select_ drawable.
        assertTrue(shown(detail, R.id.dialog_layout));
        clickText(detail, "微信支付");
        assertEquals(R.mipmap.select_, shadowOf(((ImageView) detail.findViewById(R.id.wxcheck_img)).getDrawable()).getCreatedFromResId());

        Intent charge = pay(detail);
        ResolveInfo screen = detail.getPackageManager().resolveActivity(charge, 0);
        // The charge intent resolves through a manifest alias whose target is PaymentActivity, and
        // its charge names the wx channel.
        assertEquals(PaymentActivity.class.getName(), screen.activityInfo.targetActivity);
        assertEquals("wx", new JSONObject(charge.getStringExtra(PaymentActivity.EXTRA_CHARGE)).getString("channel"));
        answer(detail, charge);
        // With no answer set, the payment result does not lead to the success screen.
        assertNull(started(SuccessActivity.class));

        // Only an answer of success starts SuccessActivity once the result is delivered.
        PaymentActivity.answerNextWith("success");
        answer(detail, pay(detail));
        assertNotNull(started(SuccessActivity.class));
    }

    /**
     * Confirms the dialog, holds until it closes and returns the intent started for a result.
     */
    private static Intent pay(final OrderInfoActivity detail) throws Exception {
        clickText(detail, "确认支付");
        waitFor(() -> !shown(detail, R.id.dialog_layout));
        return shadowOf(detail).getNextStartedActivityForResult().intent;
    }

    /**
     * Builds the payment screen from the charge; it finishes at once, and its result code and data
     * go back to the detail screen as the reply to that request.
     */
    private static void answer(OrderInfoActivity detail, Intent charge) {
        PaymentActivity payment = Robolectric.buildActivity(PaymentActivity.class, charge).setup().get();
        assertTrue(payment.isFinishing());
        shadowOf(detail).receiveResult(charge, shadowOf(payment).getResultCode(), shadowOf(payment).getResultIntent());
    }

    @Test
    public void emptyListShowsNoOrdersAndExpiredLoginOpensLogin() throws Exception {
        // A member with no orders gets the empty-list view.
        loginAs("13900001111");
        final MyOrderActivity empty = Robolectric.buildActivity(MyOrderActivity.class).setup().get();
        waitFor(() -> shown(empty, R.id.nomessage_rl));

        // Deleting the only order leaves a list without rows.
        placeOrders(1);
        final MyOrderActivity orders = orderList(1);
        ListView list = (ListView) orders.findViewById(R.id.order_list);
        // The backend assigns the order number, so it is read from the first order position.
        final int only = ((JSONObject) list.getAdapter().getItem(1)).getInt("order_no");
        row(orders, only).findViewById(R.id.cancel_btn).performClick();
        confirm();
        // The order is cancelled first; only then is the delete button shown.
        waitFor(() -> row(orders, only) != null && shown(row(orders, only), R.id.delete_btn));
        // The flag from watch must be set by the time the empty view appears after the delete.
        boolean[] told = watch(list);
        row(orders, only).findViewById(R.id.delete_btn).performClick();
        confirm();
        waitFor(() -> shown(orders, R.id.nomessage_rl));
        assertTrue(told[0]);

        // An expired token makes the list screen open the login screen.
        app().setToken("expired");
        Robolectric.buildActivity(MyOrderActivity.class).setup();
        waitFor(() -> started(LoginActivity.class) != null);
    }
}
