/*
 * Signs a user in with a phone number and a one-time code from the server, then routes them by the
 * reply. getCode asks the server to send a code and starts a 60-second countdown that keeps the
 * code button off. The username watcher and the countdown share countdownIndex, so typing cannot
 * re-enable that button early. login posts the number and code; for a business account it makes a
 * second request for the member record, then saves that record and the token to the "loginuser"
 * preferences and to dataApp. Each request's handler turns the login button back on once the
 * outcome is known.
 */
package com.lansaren.business.login;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.lansaren.business.ParentActivity;
import com.lansaren.business.R;
import com.lansaren.business.annex.TwitterRestClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends ParentActivity {
    private Button loginbt;
    /**
     * Seconds left before another code may be requested. Zero or below means no countdown is
     * running, which afterTextChanged checks before enabling the code button.
     */
    private int countdownIndex;
    private Button securityCodeBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loginb);
        securityCodeBtn = (Button) findViewById(R.id.securityCodeBtn);
        loginbt = (Button) findViewById(R.id.loginbt);
        EditText et = (EditText) findViewById(R.id.username);
        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            // The button state follows whether the username is empty. Any text enables the login
            // button, and the code button too unless its countdown is running; clearing it
            // disables both again.
            @Override
            public void afterTextChanged(Editable s) {
                if(s.toString().length() <= 0){
                    securityCodeBtn.setTextColor(Color.LTGRAY);
                    securityCodeBtn.setEnabled(false);
                    loginbt.setEnabled(false);
                }else {
                    if (countdownIndex <= 0) {
                        securityCodeBtn.setTextColor(Color.RED);
                        securityCodeBtn.setEnabled(true);
                    }
                    loginbt.setEnabled(true);
                }
            }
        });
    }

    /**
     * Takes the tapped button and disables it first, so a second tap cannot send a duplicate
     * request while one is in flight.
     */
    public void login(final View view) throws JSONException {
        view.setEnabled(false);
        final EditText usernameText = (EditText) findViewById(R.id.username);
        final EditText passwordText = (EditText) findViewById(R.id.pass);
        // If either field is blank, the method stops here with a toast, re-enables the button and
        // sends no request.
        if (passwordText.getText().toString().equals("")
                || usernameText.getText().toString().equals("")) {
            Toast.makeText(this, "请输入完整信息.", Toast.LENGTH_LONG).show();
            view.setEnabled(true);
        } else {
            // phonenum keeps the username for the push alias that is set after a successful reply.
            final String phonenum = usernameText.getText().toString();
            RequestParams params = new RequestParams();
            params.add("username", usernameText.getText().toString());
            params.add("verify_code", passwordText.getText().toString());
            final LoginActivity activity = this;
            TwitterRestClient.post(
                    urlT + "?r=v2_1_0/login/index", params,
                    new ButtonReplyHandler(view) {
                        @Override
                        public void onSuccess(int statusCode,
                                              Header[] headers,
                                              final JSONObject response) {
                            try {
                                Log.e("login", "code " + response.optInt("code"));
                                // 220 is the success code in every reply handled here; its datas
                                // object carries the token and an is_business flag.
                                if (response.getInt("code") == 220) {
                                    // Registers the phone number as this device's push alias, with
                                    // the tags left null.
                                    JPushInterface.setAliasAndTags(
                                        LoginActivity.this.getApplicationContext(),
                                        phonenum, null, null);

                                    final String token = response.getJSONObject("datas").getString("token");
                                    // When is_business is 0, the user goes to registration with
                                    // the token held only in dataApp; nothing is written to
                                    // preferences on this path.
                                    if(response.getJSONObject("datas").getInt("is_business") == 0){
                                        dataApp.setToken(token);
                                        Intent intent = new Intent(activity,RegisterActivity.class);
                                        startActivity(intent);
                                        activity.finish();
                                    }else {
                                        // Any other is_business value fetches the member record,
                                        // passing the token in the query string. This handler has
                                        // its own try block and re-enables the button itself.
                                        TwitterRestClient.get(
                                                urlT + "?r=v2_1_0/member/info&token="+token,
                                                new ButtonReplyHandler(view) {
                                                    @Override
                                                    public void onSuccess(int statusCode,
                                                                          Header[] headers,
                                                                          final JSONObject response) {
                                                        try {
                                                            Log.e("login", "code " + response.optInt("code"));
                                                            if (response.getInt("code") == 220) {
                                                                final JSONObject datas = response.getJSONObject("datas");
                                                                // The user JSON and the token go to the same
                                                                // "loginuser" file that MainActivity reads its guide
                                                                // flag from. commit writes synchronously, before the
                                                                // activity finishes.
                                                                SharedPreferences loginssp = getSharedPreferences("loginuser", Context.MODE_PRIVATE);
                                                                SharedPreferences.Editor editor = loginssp.edit();
                                                                editor.putString("user", datas.toString());
                                                                editor.putString("token",token);
                                                                editor.commit();
                                                                dataApp.setUser(datas);
                                                                dataApp.setToken(token);
                                                                activity.finish();
                                                            } else {
                                                                Toast.makeText(activity,
                                                                        response.getString("message"),
                                                                        Toast.LENGTH_LONG).show();
                                                            }
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                        // Reached on every success reply, including a
                                                        // non-220 code or a parse error, so the button does
                                                        // not stay disabled.
                                                        view.setEnabled(true);
                                                    }
                                                });
                                        // The member info reply turns the button back on.
                                        return;
                                    }

                                } else if(response.getInt("code") == 403){
                                    // Code 403 opens the waiting screen but, unlike the other
                                    // outcomes, leaves this activity open underneath.
                                    Intent intent = new Intent(activity,WaitActivity.class);
                                    startActivity(intent);
                                }else {
                                    // Any other code shows the server's message. A reply without a
                                    // message throws; the exception is caught below, and only the
                                    // button is re-enabled.
                                    Toast.makeText(activity,
                                    response.getString("message"),
                                    Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Common exit for the register, 403, error-message and exception
                            // cases.
                            view.setEnabled(true);
                        }

                    });
        }
    }

    /**
     * A reply handler that turns the login button back on after any failure: an error body read
     * as an object, an array or text, or no answer at all.
     */
    private abstract static class ButtonReplyHandler extends JsonHttpResponseHandler {
        private final View button;

        ButtonReplyHandler(View button) {
            this.button = button;
        }

        @Override
        public void onFailure(int statusCode, Header[] headers,
                              Throwable throwable, JSONObject errorResponse) {
            button.setEnabled(true);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers,
                              Throwable throwable, JSONArray errorResponse) {
            button.setEnabled(true);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers,
                              String responseString, Throwable throwable) {
            button.setEnabled(true);
        }
    }

    /**
     * Starts the countdown before sending, so the code button is off at once whatever the request
     * does. Only a successful JSON reply shows its message as a toast.
     */
    public void getCode(View view) {
        // Sixty one-second ticks: the button first reads 60s and comes back after the tick that
        // brings the count to 0.
        countdownIndex = 60;
        countdown();
        EditText usernameText = (EditText) findViewById(R.id.username);
        RequestParams params = new RequestParams();
        params.add("username", usernameText.getText().toString());
        final LoginActivity activity = this;
        TwitterRestClient.post(
                urlT + "?r=v2_1_0/login/verify-code", params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode,
                                          Header[] headers,
                                          final JSONObject response) {
                        try {
                            Toast.makeText(activity,
                                    response.getString("message"),
                                    Toast.LENGTH_LONG).show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                });
    }

    /**
     * Each call shows the current count and schedules one decrement a second later on the calling
     * thread's queue. It calls itself again while the count stays positive, so there is one chain
     * per getCode.
     */
    public void countdown(){
        securityCodeBtn.setEnabled(false);
        securityCodeBtn.setTextColor(Color.LTGRAY);
        securityCodeBtn.setText("正在获取("+countdownIndex+"s)");
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // For example, at a count of 1 the label shows 1s; this tick drops it to 0, and
                // the else branch restores the button's text and red color.
                countdownIndex--;
                if(countdownIndex > 0){
                    countdown();
                }else{
                    securityCodeBtn.setEnabled(true);
                    securityCodeBtn.setText("获取验证码");
                    securityCodeBtn.setTextColor(Color.RED);
                }
            }
        }, 1000);
    }
}
