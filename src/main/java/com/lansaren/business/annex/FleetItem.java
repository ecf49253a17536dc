package com.lansaren.business.annex;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Row container of the fleet list; a row slid sideways to show its controls is closed by shrink.
 */
public class FleetItem extends FrameLayout {
    public FleetItem(Context context) {
        super(context);
    }

    public void shrink() {
        scrollTo(0, 0);
    }
}
