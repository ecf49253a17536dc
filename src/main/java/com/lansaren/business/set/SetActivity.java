package com.lansaren.business.set;

import android.os.Bundle;
import android.widget.TextView;

import com.lansaren.business.ParentActivity;
import com.lansaren.business.R;

/**
 * Settings screen: its title (the manifest label) and a back button.
 */
public class SetActivity extends ParentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.plain);
        ((TextView) findViewById(R.id.title_lab)).setText(getTitle());
    }
}
