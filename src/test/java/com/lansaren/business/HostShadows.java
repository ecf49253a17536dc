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
 * creates each tab's activity once, as Android's LocalActivityManager does on a device.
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
        private final Map<String, Activity> started = new HashMap<>();
        private String currentId;
        private Activity current;

        @Implementation
        protected Window startActivity(String id, Intent intent) {
            String key = id + "/" + intent.getComponent().getClassName();
            current = started.get(key);
            if (current == null) {
                try {
                    Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                    current = Robolectric.buildActivity(type, intent).create().start().postCreate(null).resume().get();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                started.put(key, current);
            }
            currentId = id;
            return current.getWindow();
        }

        @Implementation
        protected Activity getCurrentActivity() {
            return current;
        }

        @Implementation
        protected String getCurrentId() {
            return currentId;
        }

        @Implementation
        protected Activity getActivity(String id) {
            for (Map.Entry<String, Activity> entry : started.entrySet()) {
                if (entry.getKey().startsWith(id + "/")) {
                    return entry.getValue();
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
