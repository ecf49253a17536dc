package com.lansaren.business;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lansaren.backend.BackendStub;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Each test runs against a fresh backend stand-in at the address urlT names.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static final String BUSINESS_PHONE = "13800000001";
    protected BackendStub backend;

    @Before
    public void startBackend() throws Exception {
        backend = new BackendStub(new File("stubs/backend"), Uri.parse(urlT()).getPort());
        backend.start();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** The backend address the app is set to, where the tests run the backend stand-in. */
    protected static String urlT() {
        return RuntimeEnvironment.getApplication().getString(R.string.urlT);
    }

    protected static DataApplication app() {
        return (DataApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * Runs the main looper, where the backend's replies land, until the condition holds; its clock
     * moves on with the real one.
     */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting");
    }

    protected static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static void waitForToast(final String text) throws Exception {
        waitFor(() -> text.equals(toast()));
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** Clicks the view of the activity that shows this text. */
    protected static void clickText(Activity activity, String text) {
        clickText(activity.getWindow().getDecorView(), text);
    }

    protected static void clickText(View root, String text) {
        View view = withText(root, text);
        if (view == null) {
            fail("no view shows " + text);
        }
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** The view under root that shows this text, or null. */
    protected static View withText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Notes, in its one cell, whether the list is told of a change to its rows from now on; a list
     * that is not told can fail its next layout.
     */
    protected static boolean[] watch(ListView list) {
        final boolean[] told = {false};
        list.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                told[0] = true;
            }
        });
        return told;
    }

    /** Taps a row of a list as the user does. */
    protected static void pick(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** Drags the list down from height y with real touch events, past the refresh height, and lets go. */
    protected static void pullDown(ListView list, float y) {
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, y, 0));
        for (int dy = 10; dy <= 290; dy += 40) {
            list.dispatchTouchEvent(MotionEvent.obtain(now, now + dy, MotionEvent.ACTION_MOVE, 10, y + dy, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 400, MotionEvent.ACTION_UP, 10, y + 290, 0));
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The intent of the last activity started for this class since the previous look (Robolectric
     * keeps one queue for the whole app and hands it back newest first), or null.
     */
    protected static Intent started(Class<? extends Activity> type) {
        Intent found = null;
        ShadowApplication instrumentation = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent intent = instrumentation.getNextStartedActivity(); intent != null; intent = instrumentation.getNextStartedActivity()) {
            if (found == null && intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                found = intent;
            }
        }
        return found;
    }

    /** Starts the activity that the app last asked for with this class. */
    protected static <T extends Activity> T next(Class<T> type) {
        Intent intent = started(type);
        if (intent == null) {
            fail("expected " + type.getSimpleName() + " to start");
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Logs a phone in with the backend's code and keeps the login as LoginActivity does. */
    protected JSONObject loginAs(String phone) throws Exception {
        call("v2_1_0/login/verify-code", "username=" + phone);
        JSONObject login = call("v2_1_0/login/index", "username=" + phone + "&verify_code=" + backend.codeFor(phone));
        String token = login.getJSONObject("datas").getString("token");
        app().setToken(token);
        if (login.getJSONObject("datas").getInt("is_business") == 1) {
            app().setUser(call("v2_1_0/member/info", "token=" + token).getJSONObject("datas"));
        }
        return login;
    }

    protected static JSONObject call(String route, String form) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(urlT() + "?r=" + route).openConnection();
        conn.setDoOutput(true);
        OutputStream out = conn.getOutputStream();
        out.write(form.getBytes("UTF-8"));
        out.close();
        InputStream in = conn.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        while ((len = in.read(buffer)) != -1) {
            body.write(buffer, 0, len);
        }
        return new JSONObject(body.toString("UTF-8"));
    }

    protected static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
