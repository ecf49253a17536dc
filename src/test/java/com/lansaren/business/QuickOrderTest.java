/*
 * Robolectric tests of placing a quick order through the order form, the car selection screen and
 * the route screen. Each screen's result intent is handed to the form with receiveResult. Before
 * each test, three place names with fixed coordinates go into HostShadows.PlaceBook, so the route
 * screen finds them by name. The main test follows one order from the form through the radar
 * screen into the orders list and detail. The others check the form's checks in order, the car
 * picker's rule that a model comes before an amount and the route screen's refusals.
 */
package com.lansaren.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.net.Uri;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TimePicker;

import com.lansaren.business.order.FillbActivity;
import com.lansaren.business.order.MyOrderActivity;
import com.lansaren.business.order.OrderInfoActivity;
import com.lansaren.business.order.Radar1Activity;
import com.lansaren.business.order.RouteAddressActivity;
import com.lansaren.business.order.SelectcarActivity;

import java.util.Locale;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class QuickOrderTest extends AppTest {

    @Before
    public void knownPlaces() {
        place("人民广场", 31.2304, 121.4737);
        place("外滩", 31.2400, 121.4900);
        place("虹桥火车站", 31.1945, 121.3202);
    }

    private static void place(String name, double latitude, double longitude) {
        // Each place gets the same sub-locality and an address line of the city prefix plus its
        // name, stored under that name.
        Address address = new Address(Locale.CHINA);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        address.setSubLocality("黄浦区");
        address.setAddressLine(0, "上海市" + name);
        HostShadows.PlaceBook.places.put(name, address);
    }

    @Test
    public void orderPlacedFromTheFormShowsInOrdersListAndDetail() throws Exception {
        loginAs(BUSINESS_PHONE);
        FillbActivity form = Robolectric.buildActivity(FillbActivity.class).setup().get();
        // The form starts filled with the logged-in member's name and phone.
        assertEquals("喜临门婚车", text(form, R.id.name_btn));
        assertEquals("13800000001", text(form, R.id.phone_btn));

        click(form, R.id.firstcar_btn);
        // The car button starts the selection screen for a result; that screen is built from the
        // same intent, and its result is returned to the form.
        Intent choose = shadowOf(form).getNextStartedActivityForResult().intent;
        final SelectcarActivity cars = Robolectric.buildActivity(SelectcarActivity.class, choose).setup().get();
        final ListView models = (ListView) cars.findViewById(R.id.list2);
        waitFor(() -> models.getAdapter() != null);
        // Model position 0 and amount position 1 give the text with 2 cars, so amount positions
        // count from one car.
        pick(models, 0);
        pick((ListView) cars.findViewById(R.id.list3), 1);
        shadowOf(form).receiveResult(choose, shadowOf(cars).getResultCode(), shadowOf(cars).getResultIntent());
        assertEquals("奔驰 S级 2辆", text(form, R.id.firstcar_btn));

        // The route has a pass stop; the result carries distance and minutes as extras, and the
        // form shows both together.
        Intent way = route(form, "外滩");
        assertEquals(19, way.getIntExtra("distance", 0));
        assertEquals(38, way.getLongExtra("minutes", 0));
        assertEquals("起点:人民广场\n\n途经:外滩\n\n终点:虹桥火车站", text(form, R.id.addresscontent));
        assertEquals("19公里 38分钟", text(form, R.id.gonglishu_lab));

        click(form, R.id.marry_date);
        assertTrue(shown(form, R.id.date_picker_rl));
        ((DatePicker) form.findViewById(R.id.date_picker)).updateDate(2027, 4, 20);
        clickText(form.findViewById(R.id.date_picker_rl), "确定");
        assertFalse(shown(form, R.id.date_picker_rl));
        assertEquals("2027-5-20", text(form, R.id.marry_date));
        click(form, R.id.marry_time);
        TimePicker time = (TimePicker) form.findViewById(R.id.time_picker);
        // Hour and minute are written with two digits each, 09:05.
        time.setHour(9);
        time.setMinute(5);
        clickText(form.findViewById(R.id.time_picker_rl), "确定");
        assertEquals("09:05", text(form, R.id.marry_time));

        clickText(form, "提交订单");
        final Intent[] radar = new Intent[1];
        // Submitting starts the radar screen with the new order number as a string extra and
        // finishes the form.
        waitFor(() -> (radar[0] = started(Radar1Activity.class)) != null);
        assertTrue(form.isFinishing());
        String orderNo = radar[0].getStringExtra("order_no");

        Radar1Activity found = Robolectric.buildActivity(Radar1Activity.class, radar[0]).setup().get();
        // The radar screen's button finishes it and opens the orders list, where the new order is
        // the first row, at position 1.
        clickText(found, "查看我的订单");
        assertTrue(found.isFinishing());
        final MyOrderActivity orders = next(MyOrderActivity.class);
        final ListView list = (ListView) orders.findViewById(R.id.order_list);
        waitFor(() -> list.getAdapter().getCount() > 2);
        assertEquals(orderNo, ((JSONObject) list.getAdapter().getItem(1)).getString("order_no"));

        // Tapping the row opens the detail, which shows the date and the pass and end stops chosen
        // on the form.
        list.getAdapter().getView(1, null, list).findViewById(R.id.order_rl).performClick();
        final OrderInfoActivity detail = next(OrderInfoActivity.class);
        waitFor(() -> !text(detail, R.id.order_no_lab).isEmpty());
        assertEquals("订单号:" + orderNo, text(detail, R.id.order_no_lab));
        assertEquals("用车日期:2027-5-20", text(detail, R.id.use_date_lab));
        assertEquals("外滩", text(detail, R.id.routes_lab2));
        assertEquals("虹桥火车站", text(detail, R.id.routes_lab3));
        assertTrue(shown(detail, R.id.order_status10));
    }

    /** Sets the route from 人民广场 to 虹桥火车站 on the form, through pass when it is not null. */
    private static Intent route(FillbActivity form, String pass) {
        clickText(form, "设定路线");
        Intent ask = shadowOf(form).getNextStartedActivityForResult().intent;
        RouteAddressActivity route = Robolectric.buildActivity(RouteAddressActivity.class, ask).setup().get();
        type(route, R.id.from_txt, "人民广场");
        // The pass field is typed only when a pass stop is given.
        if (pass != null) {
            type(route, R.id.pass_txt, pass);
        }
        type(route, R.id.to_txt, "虹桥火车站");
        clickText(route, "确定");
        // The route screen must end with RESULT_OK, and its result intent goes straight back to
        // the form as the reply.
        Intent way = shadowOf(route).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(route).getResultCode());
        shadowOf(form).receiveResult(ask, Activity.RESULT_OK, way);
        return way;
    }

    @Test
    public void submitNamesTheFirstMissingItem() throws Exception {
        loginAs(BUSINESS_PHONE);
        FillbActivity form = Robolectric.buildActivity(FillbActivity.class).setup().get();
        clickText(form, "提交订单");
        // The form checks cars, then date, then time, then route, and names the first one missing.
        assertEquals("请选择车辆", toast());

        click(form, R.id.followcar_btn);
        Intent choose = shadowOf(form).getNextStartedActivityForResult().intent;
        // The choice comes back as a JSON string in the intent's data Uri, the same form the car
        // screen returns.
        shadowOf(form).receiveResult(choose, Activity.RESULT_OK,
                new Intent(null, Uri.parse("{\"model\":\"5系\",\"name\":\"宝马\",\"model_id\":202,\"amount\":3}")));
        assertEquals("宝马 5系 3辆", text(form, R.id.followcar_btn));
        clickText(form, "提交订单");
        assertEquals("请选择接亲日期", toast());

        click(form, R.id.marry_date);
        // Confirming the pickers without changing them still sets a date and a time.
        clickText(form.findViewById(R.id.date_picker_rl), "确定");
        clickText(form, "提交订单");
        assertEquals("请选择接亲时间", toast());

        click(form, R.id.marry_time);
        clickText(form.findViewById(R.id.time_picker_rl), "确定");
        clickText(form, "提交订单");
        assertEquals("路线设定错误", toast());
        assertFalse(form.isFinishing());

        // A route without a pass stop replaces one with it.
        route(form, "外滩");
        route(form, null);
        assertEquals("起点:人民广场\n\n终点:虹桥火车站", text(form, R.id.addresscontent));

        // A refused order leaves the form ready to send again.
        click(form, R.id.firstcar_btn);
        choose = shadowOf(form).getNextStartedActivityForResult().intent;
        shadowOf(form).receiveResult(choose, Activity.RESULT_OK,
                new Intent(null, Uri.parse("{\"model\":\"旧款\",\"name\":\"宝马\",\"model_id\":999,\"amount\":1}")));
        // The submit view is kept so its enabled state can be checked after the backend refuses
        // model 999.
        View submit = withText(form.getWindow().getDecorView(), "提交订单");
        submit.performClick();
        waitForToast("车型不存在");
        // After the refusal the button is enabled again, so the same form can be sent.
        assertTrue(submit.isEnabled());

        click(form, R.id.firstcar_btn);
        choose = shadowOf(form).getNextStartedActivityForResult().intent;
        shadowOf(form).receiveResult(choose, Activity.RESULT_OK,
                new Intent(null, Uri.parse("{\"model\":\"7系\",\"name\":\"宝马\",\"model_id\":201,\"amount\":1}")));
        submit.performClick();
        final Intent[] radar = new Intent[1];
        waitFor(() -> (radar[0] = started(Radar1Activity.class)) != null);
        JSONObject order = call("v2_1_0/order/detail", "orderid=" + radar[0].getStringExtra("order_no") + "&token=" + app().getToken());
        // The saved order has 2 routes, start and end, since the last route set had no pass stop.
        assertEquals(2, order.getJSONObject("datas").getJSONArray("routes").length());
    }

    @Test
    public void amountBeforeModelAsksForModelAndGroupTapClearsIt() throws Exception {
        loginAs(BUSINESS_PHONE);
        final SelectcarActivity cars = Robolectric.buildActivity(SelectcarActivity.class).setup().get();
        final ListView groups = (ListView) cars.findViewById(R.id.list1);
        ListView models = (ListView) cars.findViewById(R.id.list2);
        ListView amounts = (ListView) cars.findViewById(R.id.list3);
        // The amount list holds 100 entries before any group is loaded.
        assertEquals(100, amounts.getAdapter().getCount());
        waitFor(() -> groups.getAdapter() != null);
        assertEquals(2, groups.getAdapter().getCount());

        // Choosing an amount with no model picked shows the 请选择车型 toast.
        pick(amounts, 0);
        assertEquals("请选择车型", toast());
        pick(models, 1);
        // Changing the group drops the picked model, so an amount still asks for one and the
        // screen stays open.
        pick(groups, 1);
        pick(amounts, 0);
        assertEquals("请选择车型", toast());
        assertFalse(cars.isFinishing());

        // Group 1, model 0 and amount position 0 return model 201 with an amount of 1, as JSON in
        // the result data.
        pick(models, 0);
        pick(amounts, 0);
        JSONObject chosen = new JSONObject(shadowOf(cars).getResultIntent().getData().toString());
        assertEquals("宝马", chosen.getString("name"));
        assertEquals("7系", chosen.getString("model"));
        assertEquals(201, chosen.getInt("model_id"));
        assertEquals(1, chosen.getInt("amount"));
    }

    @Test
    public void routeRefusesMissingEndsAndUnknownPlaces() {
        RouteAddressActivity route = Robolectric.buildActivity(RouteAddressActivity.class).setup().get();
        // Start and end are checked in that order, then each name is looked up; a name not
        // registered leaves the screen open with a toast naming it.
        clickText(route, "确定");
        assertEquals("请填写起点", toast());
        type(route, R.id.from_txt, "人民广场");
        clickText(route, "确定");
        assertEquals("请填写终点", toast());
        type(route, R.id.to_txt, "火星");
        clickText(route, "确定");
        assertEquals("找不到地点: 火星", toast());
        assertFalse(route.isFinishing());
    }
}
