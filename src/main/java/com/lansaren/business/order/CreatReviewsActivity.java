/*
 * Collects a star rating and a text comment for one order and posts them as a review. onCreate
 * reads the order number from the launching intent, and a rating listener keeps vote_num in step
 * with the bar. submit checks login and non-empty text, then sends order id, rate, comment and
 * token to the review/save endpoint. On the reply, code 220 closes the screen, 301 sends the user
 * to login, and any other code shows the server's message.
 */
package com.lansaren.business.order;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Toast;

import com.lansaren.business.ParentActivity;
import com.lansaren.business.R;
import com.lansaren.business.annex.TwitterRestClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.text.ParseException;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class CreatReviewsActivity extends ParentActivity {
    /**
     * Rating sent if the bar is never touched; only RatingBarListener changes it afterwards.
     */
    private int vote_num = 5;
    private int order_no;
    private RatingBar vote_num_ratingbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.creat_reviews);
        // -1 marks a missing extra; hiding the submit button then stops a review from being posted
        // without an order.
        order_no = getIntent().getIntExtra("order_no", -1);
        if (order_no == -1) {
            findViewById(R.id.submit_btn).setVisibility(View.GONE);
        }
        vote_num_ratingbar = (RatingBar) findViewById(R.id.vote_num_ratingbar);
        vote_num_ratingbar.setOnRatingBarChangeListener(new RatingBarListener());


    }


    public void submit(View v) throws JSONException, ParseException {
        if (isLogin()) {
            final Activity activity = this;
            EditText detail_txt = (EditText) findViewById(R.id.detail_txt);
            // Only an exactly empty string is rejected, so text of just spaces is still sent.
            if (detail_txt.getText().toString().equals("")) {
                Toast.makeText(this, "请填写留言内容", Toast.LENGTH_LONG).show();
            } else {
                RequestParams params = new RequestParams();
                params.add("orderid", String.valueOf(order_no));
                params.add("rate", String.valueOf(vote_num));
                params.add("comment", detail_txt.getText().toString());
                params.add("token", dataApp.getToken());
                // The post runs asynchronously, so submit returns at once and the result is
                // handled only in the callback below.
                TwitterRestClient.post(urlT + "?r=review/save", params, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                        try {
                            if (response.getInt("code") == 220) {
                                activity.finish();
                            } else if (response.getInt("code") == 301) {
                                CreatReviewsActivity.this.toLogin();
                            }else {
                                Toast.makeText(activity, response.getString("message"), Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            // A reply without the expected fields is only logged and the screen
                            // stays open.
                            e.printStackTrace();
                        }

                    }

                });
            }
        }
    }


    class RatingBarListener implements RatingBar.OnRatingBarChangeListener {
        @Override
        public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
            // The cast drops any fraction, so a half-star rating of 3.5 is sent as 3.
            vote_num = (int) rating;
            Log.e("onRatingChanged", "" + vote_num);
        }
    }

}
