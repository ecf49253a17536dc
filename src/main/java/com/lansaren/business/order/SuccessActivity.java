/*
 * Shows the success layout as a screen with no logic of its own beyond ParentActivity.
 */
package com.lansaren.business.order;

import android.os.Bundle;

import com.lansaren.business.ParentActivity;
import com.lansaren.business.R;

public class SuccessActivity extends ParentActivity {
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.success);
	}
}
