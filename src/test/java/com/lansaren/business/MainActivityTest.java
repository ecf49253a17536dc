/*
 * Robolectric tests of the two tab host screens, MainActivity and MainbActivity, driven through
 * their lifecycle controllers and the shared helpers of AppTest. They check the launcher entry and
 * the nine tabs. They also cover tab switching from the radio buttons, the order-list flag kept on
 * the application object and the login the orders tab needs. The first-run guide with its saved
 * preference and the behaviour while no network is active complete the set. Several tests pause
 * and resume the controller, because the host acts on the flag and the login state as it comes
 * back to the front.
 */
package com.lansaren.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lansaren.business.list.IndexActivity;
import com.lansaren.business.list.MyCouponActivity;
import com.lansaren.business.list.SecretaryActivity;
import com.lansaren.business.login.LoginActivity;
import com.lansaren.business.login.MainActivity;
import com.lansaren.business.login.MainbActivity;
import com.lansaren.business.order.MyOrderActivity;
import com.lansaren.business.set.SetActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTest {

    @Test
    public void launcherStartsTabHostWithHomeTab() {
        // The package manager answers from the merged manifest, so this pins MainActivity as the
        // launcher entry.
        String launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.lansaren.business").getComponent().getClassName();
        assertEquals(MainActivity.class.getName(), launcher);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(main.getApplication() instanceof DataApplication);
        // Nine tabs are registered, and the first one shown is the home tab's IndexActivity, run
        // as an embedded activity under the local activity manager.
        assertEquals(9, main.mTabHost.getTabWidget().getTabCount());
        assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof IndexActivity);

        // MainbActivity is a second host with the same nine tabs, and it also starts on the home
        // tab.
        MainbActivity mainb = Robolectric.buildActivity(MainbActivity.class).setup().get();
        assertEquals(9, mainb.mTabHost.getTabWidget().getTabCount());
        assertTrue(mainb.getLocalActivityManager().getCurrentActivity() instanceof IndexActivity);
    }

    @Test
    public void radioButtonsSwitchTabsAndOrdersFlagOpensOrdersOnce() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();

        // Tab indexes start at 0, so the fourth button, tab4, selects tab 3, the coupon screen.
        click(main, R.id.tab4);
        assertEquals(3, main.mTabHost.getCurrentTab());
        assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof MyCouponActivity);
        click(main, R.id.tab5);
        assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof SetActivity);
        click(main, R.id.tab1);
        assertEquals(0, main.mTabHost.getCurrentTab());

        // This label starts a separate SecretaryActivity instead of switching tabs.
        clickText(main, "小秘");
        assertNotNull(started(SecretaryActivity.class));

        // Orders need a login: the tab opens, and so does LoginActivity.
        click(main, R.id.tab2);
        assertNotNull(started(LoginActivity.class));

        // The home tab's screen clears the flag as it resumes, before the host reads it, so the
        // jump is made from another tab.
        click(main, R.id.tab5);
        // With the flag set, coming back to the front makes the host jump to tab 1, the orders
        // list, and clear the flag, so a later resume does not jump again.
        app().setToOrderList(true);
        controller.pause().resume();
        assertEquals(1, main.mTabHost.getCurrentTab());
        assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof MyOrderActivity);
        assertFalse(app().isToOrderList());
    }

    @Test
    public void loggingInFromTheOrdersTabListsTheOrdersOnReturn() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        click(main, R.id.tab2);
        // The orders tab starts the login screen; the host is then stopped as a screen behind it
        // would be.
        waitFor(() -> started(LoginActivity.class) != null);
        controller.pause().stop();
        // Logging in while the host is stopped and then restarting it must leave the orders tab
        // listing the member's orders.
        loginAs(BUSINESS_PHONE);
        controller.restart().start().resume();
        final ListView list = (ListView) main.getLocalActivityManager().getCurrentActivity().findViewById(R.id.order_list);
        // The adapter counts two positions that are not orders, the first one and the footer, so 4
        // orders give 6.
        waitFor(() -> list.getAdapter().getCount() == 4 + 2);
    }

    @Test
    public void firstRunGuideShowsFourPagesAndStartButtonOnLast() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager guide = (ViewPager) main.findViewById(R.id.guide_viewpager);
        assertTrue(shown(main, R.id.guide_viewpager));
        // Four guide pages, with one indicator view for each in viewGroup.
        assertEquals(4, guide.getAdapter().getCount());
        assertEquals(4, ((ViewGroup) main.findViewById(R.id.viewGroup)).getChildCount());
        // The start button is hidden on every page but the last, index 3; moving back to index 2
        // hides it again.
        assertFalse(shown(main, R.id.began_btn));

        guide.setCurrentItem(3);
        assertTrue(shown(main, R.id.began_btn));
        guide.setCurrentItem(2);
        assertFalse(shown(main, R.id.began_btn));
        guide.setCurrentItem(3);

        // After the idle steps, the default image is no longer shown while the guide is up.
        idle(2);
        assertFalse(shown(main, R.id.default_img));

        // Pressing start hides the guide and stores guide=true in the loginuser preferences, which
        // the second launch below reads to skip the guide.
        click(main, R.id.began_btn);
        assertFalse(shown(main, R.id.guide_viewpager));
        assertEquals("true", main.getSharedPreferences("loginuser", Context.MODE_PRIVATE).getString("guide", null));

        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(shown(again, R.id.guide_viewpager));
    }

    @Test
    public void withoutNetworkWarnsOnceAndRetriesUntilOnline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the device can be put back online later in the test.
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Launching with no active network shows the warning toast.
        assertEquals("网络不可用", toast());
        // A screen closed while offline stops polling, so it never starts up afterwards.
        ActivityController<MainbActivity> closed = Robolectric.buildActivity(MainbActivity.class).setup();
        closed.pause().stop().destroy();
        // No new toast appears during the idle steps: the warning is not repeated while the host
        // keeps checking.
        int warnings = ShadowToast.shownToastCount();
        idle(4);
        assertEquals(warnings, ShadowToast.shownToastCount());
        // While offline, the default image stays up and the guide is held back.
        assertTrue(shown(main, R.id.default_img));
        assertFalse(shown(main, R.id.guide_viewpager));

        // Once a network is active again, the next check shows the guide on the live host only,
        // not on the destroyed one.
        shadowOf(cm).setActiveNetworkInfo(online);
        idle(2);
        assertTrue(shown(main, R.id.guide_viewpager));
        assertFalse(shown(closed.get(), R.id.guide_viewpager));
        // A later step takes the default image away.
        idle(2);
        assertFalse(shown(main, R.id.default_img));
    }
}
