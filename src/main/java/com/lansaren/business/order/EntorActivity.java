/*
 * Single-field text entry screen that hands the typed text back to the activity that started it.
 * The caller sets the heading through the "title" extra, and one specific title switches the field
 * to a phone keypad. A text watcher enables the finish button only while the field holds text.
 * submit and back both hide the keyboard and return RESULT_OK, carrying the typed text or an empty
 * string as the result intent's data Uri.
 */
package com.lansaren.business.order;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lansaren.business.ParentActivity;
import com.lansaren.business.R;

public class EntorActivity extends ParentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.enter);
        final TextView text = (TextView)findViewById(R.id.text);
        final Intent data = getIntent();
        text.setText(data.getStringExtra("title"));
        final Button finish=(Button)findViewById(R.id.finish);
        final EditText editText = (EditText) findViewById(R.id.editText);
        // The null check comes first so a missing title extra does not throw.
        if((data.getStringExtra("title")!=null)&&(data.getStringExtra("title").equals("填写手机号")))
        {
            editText.setInputType(InputType.TYPE_CLASS_PHONE);
        }
        editText.addTextChangedListener(new TextWatcher(){

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Until the first edit the button keeps whatever state the layout gives it; after
                // that an empty field greys and disables it.
                if (s.toString().length() <= 0) {
                    finish.setTextColor(Color.LTGRAY);
                    finish.setEnabled(false);
                }
                else{
                    finish.setTextColor(Color.RED);
                    finish.setEnabled(true);
                }
            }
        });
    }
    public void submit(View view) {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the keyboard's visibility rather than only hiding it.
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        EditText editText = (EditText)findViewById(R.id.editText);
        String strData = editText.getText().toString();
        // The text travels as the intent's data Uri, not an extra, so the caller reads it back
        // from getData(); typing abc returns a Uri whose string is abc.
        Uri uri = Uri.parse(strData);
        Intent data = new Intent(null, uri);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Back also reports RESULT_OK, so the caller can tell a cancel only by the empty data Uri, not
     * by the result code.
     */
    @Override
    public void back(View view) {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        String strData = "";
        Uri uri = Uri.parse(strData);
        Intent data = new Intent(null, uri);
        setResult(RESULT_OK, data);
        finish();
    }

}
