/*
 * Opens the "url" field of the banner JSON from the intent in an in-app WebView, under the
 * activity's label.
 */
package com.lansaren.business.my;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.lansaren.business.ParentActivity;
import com.lansaren.business.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the page of a home banner, given as the banner's JSON in the "datas" extra.
 */
public class WebviewActivity extends ParentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview);
        ((TextView) findViewById(R.id.title_lab)).setText(getTitle());
        WebView webview = (WebView) findViewById(R.id.webview);
        // With a WebViewClient set, links followed inside the page load in this view rather than
        // in an outside browser.
        webview.setWebViewClient(new WebViewClient());
        try {
            // If the JSON is malformed or has no "url", the error is printed and the view stays
            // blank.
            webview.loadUrl(new JSONObject(getIntent().getStringExtra("datas")).getString("url"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
