package com.lansaren.business;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.view.Window;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Host set-up for the tests and the start command (not app code). Robolectric fakes TabHost,
 * TabActivity and ActivityGroup; these empty shadows let the real classes run, and TabActivities
 * creates each tab's activity once and pauses and resumes it, as Android's LocalActivityManager does
 * on a device.
 * PlaceBook is the device's geocoder: it knows the places a test gives it.
 */
public class HostShadows {
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    @Implements(TabActivity.class)
    public static class RealTabActivity extends ShadowActivity {
    }

    @Implements(ActivityGroup.class)
    public static class RealActivityGroup extends ShadowActivity {
    }

    @Implements(LocalActivityManager.class)
    public static class TabActivities {
        private final Map<String, ActivityController<? extends Activity>> started = new HashMap<>();
        private String currentId;
        private ActivityController<? extends Activity> current;
        /** Whether the tab host is resumed: only then is the shown tab screen resumed too. */
        private boolean resumed;

        @Implementation
        protected Window startActivity(String id, Intent intent) {
            String key = id + "/" + intent.getComponent().getClassName();
            ActivityController<? extends Activity> next = started.get(key);
            if (next == null) {
                try {
                    Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                    next = Robolectric.buildActivity(type, intent).create().start().postCreate(null);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                started.put(key, next);
            }
            if (next != current && resumed) {
                // A device pauses the tab screen that is left and resumes the one shown.
                if (current != null) {
                    current.pause();
                }
                next.resume();
            }
            current = next;
            currentId = id;
            return current.get().getWindow();
        }

        /** The tab host's own pause and resume reach the shown tab screen. */
        @Implementation
        protected void dispatchPause(boolean finishing) {
            if (resumed && current != null) {
                current.pause();
            }
            resumed = false;
        }

        @Implementation
        protected void dispatchResume() {
            if (!resumed && current != null) {
                current.resume();
            }
            resumed = true;
        }

        @Implementation
        protected Activity getCurrentActivity() {
            return current == null ? null : current.get();
        }

        @Implementation
        protected String getCurrentId() {
            return currentId;
        }

        @Implementation
        protected Activity getActivity(String id) {
            for (Map.Entry<String, ActivityController<? extends Activity>> entry : started.entrySet()) {
                if (entry.getKey().startsWith(id + "/")) {
                    return entry.getValue().get();
                }
            }
            return null;
        }
    }

    @Implements(Geocoder.class)
    public static class PlaceBook {
        public static final Map<String, Address> places = new HashMap<>();

        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults) {
            List<Address> found = new ArrayList<>();
            if (places.containsKey(name)) {
                found.add(places.get(name));
            }
            return found;
        }
    }
}
