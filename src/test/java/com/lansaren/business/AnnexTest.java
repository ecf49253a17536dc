/*
 * Checks three app pieces that sit outside the main flows, each in its own test. The first is the
 * fleet list built from a JSON extra, with its edit-mode controls and row selection. The second is
 * TwitterRestClient's header-carrying GET and POST against the backend that AppTest starts for
 * each test. The third is the offline map folder that OffLineMapUtils gives under mounted and
 * unmounted storage. The fleet test reads rows through the list adapter, and the client test waits
 * for replies with waitFor, which runs the main looper where the handler callbacks land.
 */
package com.lansaren.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lansaren.business.annex.TwitterRestClient;
import com.lansaren.business.list.FleetActivity;
import com.lansaren.business.util.OffLineMapUtils;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;

import org.apache.http.Header;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

public class AnnexTest extends AppTest {
    /**
     * Two fleet rows handed to FleetActivity as the "datas" extra. The first (amount 2, auto_sort
     * 10, price "1200.00") is the row the edit controls change; the second, priced "500.50", shows
     * that nonzero cents stay in the price.
     */
    private static final String ROWS = "[{\"id\":1,\"title\":\"奔驰S级\",\"reference_price\":\"1200.00\",\"brand_name\":\"奔驰\",\"model\":\"S级\","
            + "\"type\":\"轿车\",\"amount\":2,\"pic\":\"\",\"auto_sort\":10},{\"id\":2,\"title\":\"宝马5系\",\"reference_price\":\"500.50\","
            + "\"brand_name\":\"宝马\",\"model\":\"5系\",\"type\":\"轿车\",\"amount\":1,\"pic\":\"\",\"auto_sort\":20}]";

    /**
     * Asks the adapter for a row with no view to reuse, so the assertions read the adapter's data
     * at call time; the test calls it again after every click instead of keeping an earlier row
     * view.
     */
    private static View row(FleetActivity fleet, int position) {
        ListView list = (ListView) fleet.findViewById(R.id.fleet_list);
        return list.getAdapter().getView(position, null, list);
    }

    private static String label(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int image(View row, int id) {
        // The resource id that the row's image was made from, read through Robolectric's drawable
        // shadow so it can be compared with R.mipmap ids.
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void fleetRowsSwitchToEditModeAndEachControlChangesItsRow() {
        FleetActivity fleet = Robolectric.buildActivity(FleetActivity.class, new Intent().putExtra("datas", ROWS)).setup().get();
        View first = row(fleet, 0);
        assertEquals("奔驰S级", label(first, R.id.title_lab));
        // "1200.00" is shown without its zero cents, and amount 2 is shown as "✕ 2"; auto_sort 10
        // gives the first image.
        assertEquals("￥1200", label(first, R.id.reference_price_lab));
        assertEquals("✕ 2", label(first, R.id.amount_lab));
        assertEquals(View.VISIBLE, first.findViewById(R.id.center1).getVisibility());
        assertEquals(View.INVISIBLE, first.findViewById(R.id.center2).getVisibility());
        assertEquals(R.mipmap.first, image(first, R.id.auto_sort_img));
        assertEquals("￥500.50", label(row(fleet, 1), R.id.reference_price_lab));

        // Edit mode shows center2 and hides the rdo marker, which only rows fetched again will
        // reflect.
        clickText(fleet, "编辑");
        assertTrue(fleet.editing);
        first = row(fleet, 0);
        assertEquals(View.VISIBLE, first.findViewById(R.id.center2).getVisibility());
        assertEquals(View.GONE, first.findViewById(R.id.rdo).getVisibility());

        // Add raises amount 2 to 3; three subtracts from 3 end at 1 rather than 0, so subtract
        // stops at 1.
        first.findViewById(R.id.add_btn).performClick();
        assertEquals("3", label(row(fleet, 0), R.id.amount_lab1));
        for (int i = 0; i < 3; i++) {
            row(fleet, 0).findViewById(R.id.subtract_btn).performClick();
        }
        assertEquals("1", label(row(fleet, 0), R.id.amount_lab1));

        // In edit mode, genche switches row 0's image to follow and touche switches row 1's image
        // to first.
        row(fleet, 0).findViewById(R.id.genche).performClick();
        assertEquals(R.mipmap.follow, image(row(fleet, 0), R.id.auto_sort_img));
        row(fleet, 1).findViewById(R.id.touche).performClick();
        assertEquals(R.mipmap.first, image(row(fleet, 1), R.id.auto_sort_img));

        // Once "完成" leaves edit mode, tapping a row's holder toggles its rdo image. The first tap
        // gives select_ to row 1 while row 0 keeps select, and the second tap turns row 1 back to
        // select.
        clickText(fleet, "完成");
        row(fleet, 1).findViewById(R.id.holder).performClick();
        assertEquals(R.mipmap.select_, image(row(fleet, 1), R.id.rdo));
        assertEquals(R.mipmap.select, image(row(fleet, 0), R.id.rdo));
        row(fleet, 1).findViewById(R.id.holder).performClick();
        assertEquals(R.mipmap.select, image(row(fleet, 1), R.id.rdo));
    }

    @Test
    public void headerCallsSendTheTokenHeaderAndBareTokenSendsNone() throws Exception {
        loginAs(BUSINESS_PHONE);
        String url = urlT() + "?r=v2_1_0/member/info";
        // A one-cell array, so the anonymous handler can hand its reply out to the test, which
        // then polls it through waitFor.
        final JSONObject[] reply = new JSONObject[1];
        JsonHttpResponseHandler keep = new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                reply[0] = response;
            }
        };
        // A header of "Token " with no token after it gets code 301 from the backend, while the
        // same route with the logged-in token gets 220 and the member's data.
        TwitterRestClient.headerget("Authorization", "Token ", url, keep);
        waitFor(() -> reply[0] != null);
        assertEquals(301, reply[0].getInt("code"));

        // Cleared so that the next wait sees the POST's reply and not the GET's.
        reply[0] = null;
        TwitterRestClient.headerpost("Authorization", "Token " + app().getToken(), url, new RequestParams(), keep);
        waitFor(() -> reply[0] != null);
        assertEquals(220, reply[0].getInt("code"));
        assertEquals(BUSINESS_PHONE, reply[0].getJSONObject("datas").getString("phone"));
    }

    @Test
    public void offlineMapFolderNeedsMountedStorage() {
        // With mounted storage, the path ends in amapsdk/offlineMap/ and the directory exists
        // afterwards; unmounted storage yields an empty path.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String folder = OffLineMapUtils.getSdCacheDir(app());
        assertTrue(folder.endsWith("amapsdk/offlineMap/"));
        assertTrue(new File(folder).isDirectory());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertEquals("", OffLineMapUtils.getSdCacheDir(app()));
    }
}
