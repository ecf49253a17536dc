package com.lansaren.business;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lansaren.business.list.IndexActivity;
import com.lansaren.business.login.MainActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command, not part of the test run: starts the launcher, MainActivity, against
 * the backend stand-in already running on this machine, taps through the first-run guide, prints
 * the texts the screen shows and saves the screen as target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final IndexActivity home = (IndexActivity) main.getLocalActivityManager().getCurrentActivity();
        final ViewPager banners = (ViewPager) home.findViewById(R.id.index_viewpager);
        AppTest.waitFor(() -> banners.getAdapter() != null && !AppTest.text(home, R.id.center_lab).isEmpty());
        dismissGuide(main);
        dismissGuide(home);
        AppTest.idle(2);
        // The banner pictures come from the backend on the image loader's threads.
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end) {
            AppTest.idle(0);
            Thread.sleep(50);
        }

        View screen = main.getWindow().getDecorView();
        System.out.println("== MainActivity shows:");
        print(screen);
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== saved target/main-screen.png");
    }

    /** Pages to the last guide page and taps its start button, as a first-time user does. */
    private static void dismissGuide(android.app.Activity activity) {
        ViewPager guide = (ViewPager) activity.findViewById(R.id.guide_viewpager);
        if (guide.getVisibility() == View.VISIBLE) {
            guide.setCurrentItem(guide.getAdapter().getCount() - 1);
            activity.findViewById(R.id.began_btn).performClick();
        }
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
