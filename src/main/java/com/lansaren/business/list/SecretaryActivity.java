package com.lansaren.business.list;

import android.os.Bundle;
import android.widget.TextView;

import com.lansaren.business.ParentActivity;
import com.lansaren.business.R;

/**
 * Secretary screen: its title (the manifest label) and a back button.
 */
public class SecretaryActivity extends ParentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.plain);
        ((TextView) findViewById(R.id.title_lab)).setText(getTitle());
    }
}
