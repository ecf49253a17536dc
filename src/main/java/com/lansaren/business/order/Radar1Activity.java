/*
 * Shows the radar1 layout. Its myoder handler opens MyOrderActivity and finishes this screen, so
 * pressing Back from the order list does not return here.
 */
package com.lansaren.business.order;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lansaren.business.ParentActivity;
import com.lansaren.business.R;

public class Radar1Activity extends ParentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.radar1);
    }

    public void myoder(View view){
        Intent intent = new Intent(this, MyOrderActivity.class);
        startActivity(intent);
        finish();
    }
}
