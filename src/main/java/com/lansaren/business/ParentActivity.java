/*
 * Every screen extends this activity, and its onCreate fills the fields that subclasses use after
 * calling super.onCreate: the backend address, the application object and the image options. The
 * other members are helpers: a login gate that opens the login screen, a dp-to-pixel converter,
 * click handlers for layouts, and a listener that fades each image URI in only once across the
 * process.
 */
package com.lansaren.business;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.lansaren.business.login.LoginActivity;
import com.lansaren.business.order.OrderInfoActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Base of the app's screens: the backend address, the application state, the default image
 * options and the handlers that several layouts share.
 */
public class ParentActivity extends Activity {
    /**
     * Backend address; every request appends "?r=<route>".
     */
    protected String urlT;
    protected DataApplication dataApp;
    protected DisplayImageOptions options;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        urlT = getString(R.string.urlT);
        // The cast needs the manifest to name DataApplication as the application class; otherwise
        // it throws ClassCastException.
        dataApp = (DataApplication) getApplication();
        // Placeholder images cover loading, an empty URI and failure; bitmaps are cached in memory
        // and on disk, and EXIF orientation is applied.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.ic_stub)
                .showImageForEmptyUri(R.mipmap.ic_empty)
                .showImageOnFail(R.mipmap.ic_error)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();
    }

    /**
     * With no stored user this opens LoginActivity and returns false.
     */
    public boolean isLogin() {
        if (dataApp.getLoginUser() == null) {
            // The current screen keeps running, so callers must stop their own work when this
            // returns false.
            toLogin();
            return false;
        }
        return true;
    }

    public void toLogin() {
        startActivity(new Intent(this, LoginActivity.class));
    }

    public static int dip2px(Context context, float dpValue) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 9 dp at density 1.5 gives 13.5
        // + 0.5 = 14.
        return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * It takes a View so layouts can bind it through android:onClick.
     */
    public void back(View view) {
        finish();
    }

    public void showOrder(int order_no) {
        Intent intent = new Intent(this, OrderInfoActivity.class);
        intent.putExtra("order_no", order_no);
        startActivity(intent);
    }

    /**
     * Fades an image in the first time its URI is shown; displayedImages remembers those URIs.
     */
    public static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {
        /**
         * Being static, the remembered URIs are shared by every listener in the process, and
         * nothing here removes an entry.
         */
        public static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null && !displayedImages.contains(imageUri)) {
                FadeInBitmapDisplayer.animate((ImageView) view, 500);
                displayedImages.add(imageUri);
            }
        }
    }
}
