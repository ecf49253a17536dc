/*
 * Shows the wait layout and adds nothing else to what ParentActivity provides.
 */
package com.lansaren.business.login;

import android.os.Bundle;

import com.lansaren.business.ParentActivity;
import com.lansaren.business.R;

/**
 * 等待界面
 */
public class WaitActivity extends ParentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wait);
    }
}
