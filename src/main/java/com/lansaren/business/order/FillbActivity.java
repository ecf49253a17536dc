/*
 * Collects a wedding-car booking and submits it as a quick order. Button handlers open picker
 * panels or start child activities (name and phone entry, car selection, route planning).
 * onActivityResult copies each returned value into fields and onto the matching button, keyed by
 * the request code, which is the tapped view's tag. creatOrder checks those fields in a fixed
 * order, builds route and car arrays, and posts them with the session token. On a success code it
 * opens the tracking screen; every other reply re-enables the submit button.
 */
package com.lansaren.business.order;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.lansaren.business.ParentActivity;
import com.lansaren.business.R;
import com.lansaren.business.annex.TwitterRestClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Form state lives in these fields until creatOrder reads it; an empty string means the user has
 * not supplied that value yet.
 */
public class FillbActivity extends ParentActivity {
	private JSONObject product = null;
    private int count = 1;
    private String name = "";
    private String phone = "";
    private String nameFrom = "";
    private String districtFrom = "";
    private String addressFrom = "";
    private String latLonPointFrom = "";
    private String nameTo = "";
    private String districtTo = "";
    private String addressTo = "";
    private String latLonPointTo = "";
    private String namePass = "";
    private String districtPass = "";
    private String addressPass = "";
    private String latLonPointPass = "";
    private String use_date = "";
    private String use_time = "";
    private String quote = "";
    private int distance = 0;
    private long minutes = 0;
    private int year = 0;
    private int month;
    private int day;
    /**
     * Hour and minute keep these defaults until checktime runs, but the order only uses use_time,
     * so they are never sent on their own.
     */
    private int hour = 8;
    private int minute = 0;
    private Button marry_date;
    private Button marry_time;
    /**
     * Each car JSONObject stays empty until its selection returns; creatOrder treats a missing
     * model_id as "no car of this kind".
     */
    private JSONObject firstcarDic = new JSONObject();
    private JSONObject followcarDic = new JSONObject();
    private JSONObject othercarDic = new JSONObject();
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fillb);
        //获取当前时间
        Calendar mycalendar = Calendar.getInstance(Locale.CHINA);
        Date mydate = new Date();
        mycalendar.setTime(mydate);
        // The two buttons are cached because checkdate and checktime write the chosen values back
        // onto them.
        marry_date = ((Button) findViewById(R.id.marry_date));
        marry_time = ((Button) findViewById(R.id.marry_time));
        try {
	        // The logged-in brand name and contact number prefill the linkman fields; the user can
	        // still replace them through showEdit.
	        name = dataApp.getLoginUser().getString("brand_name");
	        phone = dataApp.getLoginUser().getString("contact_number");
	        ((Button) findViewById(R.id.name_btn)).setText(name);
	        ((Button) findViewById(R.id.phone_btn)).setText(phone);
        } catch (JSONException e) {
			// If either key is absent the remaining fields and buttons stay empty, and
			// creatOrder's empty-string checks will then ask the user to fill them.
			e.printStackTrace();
		}
    }
    /**
	 * 关闭日期
	 */
	public void closedate(View view){
		// Hiding the panel discards the picker's current value; only checkdate stores it.
		findViewById(R.id.date_picker_rl).setVisibility(View.GONE);
	}
    /**
	 * 关闭时间
	 */
	public void closetime(View view){
		findViewById(R.id.time_picker_rl).setVisibility(View.GONE);
	}
    /**
	 * 选择日期
	 */
	public void selectDate(View view){
		findViewById(R.id.date_picker_rl).setVisibility(View.VISIBLE);
	}
    /**
	 * 选择时间
	 */
	public void selectTime(View view){
		findViewById(R.id.time_picker_rl).setVisibility(View.VISIBLE);
	}
    /**
	 * 确定日期
	 */
	public void checkdate(View view){
		// Reads the picker only when the user confirms, so closing the panel leaves any earlier
		// use_date untouched.
		DatePicker datePicker = (DatePicker) findViewById(R.id.date_picker);
		year = datePicker.getYear();
		// DatePicker months count from zero, so one is added; the string is not zero-padded, so
		// month index 2 and day 5 end in "-3-5".
		month = datePicker.getMonth()+1;
		day = datePicker.getDayOfMonth();
		use_date = String.valueOf(year)+"-"+String.valueOf(month)+"-"+String.valueOf(day);
		marry_date.setText(use_date);
		findViewById(R.id.date_picker_rl).setVisibility(View.GONE);
	}
    /**
	 * 确定时间
	 */
	public void checktime(View view){
		TimePicker timePicker = (TimePicker) findViewById(R.id.time_picker);
		hour = timePicker.getCurrentHour();
		minute = timePicker.getCurrentMinute();
        // Hour and minute are zero-padded to two digits, so 8 and 5 give "08:05".
        use_time = String.format("%02d", hour)+":"+String.format("%02d",minute);
		marry_time.setText(use_time);
		findViewById(R.id.time_picker_rl).setVisibility(View.GONE);
	}
    /**
     * The view's tag chooses the action and is reused as the request code, so onActivityResult's
     * cases 4 and 5 receive the entered name and phone.
     */
    public void showEdit(View view){
    	switch(Integer.parseInt(view.getTag().toString())) {
	    	// Cases 4 and 5 open the same entry screen and differ only in the title shown; a tag
	    	// other than 4, 5 or 6 does nothing.
	    	case 4: {
	    		Intent intent = new Intent(FillbActivity.this,EntorActivity.class);
	    		intent.putExtra("title", "填写姓名");
		        startActivityForResult(intent, Integer.parseInt(view.getTag().toString()));
	    		break;
	    	}
	    	case 5: {
	    		Intent intent = new Intent(FillbActivity.this,EntorActivity.class);
	    		intent.putExtra("title", "填写手机号");
		        startActivityForResult(intent, Integer.parseInt(view.getTag().toString()));
	    		break;
	    	}
	    	case 6: {
	    		// Tag 6 goes to the route screen with request code 0, not 6.
	    		toRouteAddress();
	    		break;
	    	}
    	}
    }
    /**
     * Tags 1 to 3 pick the lead, following and other cars; any other tag still starts the
     * selection screen, with an empty title if it is outside 1 to 5.
     */
    public void selectCars(View view){
    	String title = "";
    	switch(Integer.parseInt(view.getTag().toString())) {
	    	case 1: {
	    		title = "选择头车";
	    		break;
	    	}
	    	case 2: {
	    		title = "选择跟车";
	    		break;
	    	}
	    	case 3: {
	    		title = "其他车辆";
	    		break;
	    	}
	    	case 4: {
	    		title = "姓名";
	    		break;
	    	}
	    	case 5: {
	    		title = "联系电话";
	    		break;
	    	}
    	}
		Intent intent = new Intent(FillbActivity.this,SelectcarActivity.class);
		intent.putExtra("title",title);
        // The tag becomes the request code, which decides which car JSONObject and button
        // onActivityResult fills.
        startActivityForResult(intent, Integer.parseInt(view.getTag().toString()));
    }
    public void toRouteAddress(){
    	Intent intent = new Intent(FillbActivity.this,RouteAddressActivity.class);
        startActivityForResult(intent, 0);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    	JSONObject obj;
        if (data != null) {
            Uri uriData = data.getData();
            if (uriData != null) {
                String resultStr = uriData.toString();
                // Results of requestCode 1 to 5 come as the URI's string, which is parsed as JSON
                // only for the car cases.
                if (!resultStr.equals("")) {
                    switch (requestCode) {
                        case 1:
                            try {
    	                        obj = new JSONObject(resultStr);
    	                        firstcarDic.put("model_id", obj.getInt("model_id"));
    	                        // The lead car gets auto_sort 10; the following and other cars
    	                        // both get 20.
    	                        firstcarDic.put("auto_sort", 10);
    	                        // A result lacking model_id or amount throws before the button
    	                        // text changes, so the JSONObject may keep values from an earlier
    	                        // pick.
    	                        firstcarDic.put("amount", obj.getInt("amount"));
    	                        ((Button) findViewById(R.id.firstcar_btn)).setText(obj.getString("name")+" "+obj.getString("model")+" "+obj.getString("amount")+"辆");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            break;
                        case 2:
                            try {
    	                        obj = new JSONObject(resultStr);
    	                        followcarDic.put("model_id", obj.getInt("model_id"));
    	                        followcarDic.put("auto_sort", 20);
    	                        followcarDic.put("amount", obj.getInt("amount"));
    	                        ((Button) findViewById(R.id.followcar_btn)).setText(obj.getString("name")+" "+obj.getString("model")+" "+obj.getString("amount")+"辆");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            break;
                        case 3:
                            try {
    	                        obj = new JSONObject(resultStr);
    	                        othercarDic.put("model_id", obj.getInt("model_id"));
    	                        othercarDic.put("auto_sort", 20);
    	                        othercarDic.put("amount", obj.getInt("amount"));
    	                        ((Button) findViewById(R.id.othercar_btn)).setText(obj.getString("name")+" "+obj.getString("model")+" "+obj.getString("amount")+"辆");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            break;
                        case 4:
                        	name = resultStr;
    	                    ((Button) findViewById(R.id.name_btn)).setText(resultStr);
                            break;
                        case 5:
                        	phone = resultStr;
    	                    ((Button) findViewById(R.id.phone_btn)).setText(resultStr);
                            break;
                        default:
                            break;
                    }
                }
            } else {
            	if(requestCode == 0){
            		findViewById(R.id.lucheng).setVisibility(View.VISIBLE);
                    // The from and to extras are read with toString with no null check, so the
                    // route screen must always return all of them.
                    nameFrom = data.getCharSequenceExtra("nameFrom").toString();
                    districtFrom = data.getCharSequenceExtra("districtFrom").toString();
                    addressFrom = data.getCharSequenceExtra("addressFrom").toString();
                    latLonPointFrom = data.getCharSequenceExtra("latLonPointFrom").toString();
                    // The pass-through stop is optional; its fields are read only when namePass is
                    // present, and a route without one drops the earlier pass stop.
                    if(data.getCharSequenceExtra("namePass")!=null){
                        namePass = data.getCharSequenceExtra("namePass").toString();
                        districtPass = data.getCharSequenceExtra("districtPass").toString();
                        addressPass = data.getCharSequenceExtra("addressPass").toString();
                        latLonPointPass = data.getCharSequenceExtra("latLonPointPass").toString();
                    }else{
                        namePass = "";
                    }
                    nameTo = data.getCharSequenceExtra("nameTo").toString();
                    districtTo = data.getCharSequenceExtra("districtTo").toString();
                    addressTo = data.getCharSequenceExtra("addressTo").toString();
                    latLonPointTo = data.getCharSequenceExtra("latLonPointTo").toString();
            		// The summary lists start, an optional pass stop, and end, each on its own
            		// block separated by blank lines.
            		String addstr = "起点:"+nameFrom+"\n\n";
                    if(data.getCharSequenceExtra("namePass")!=null){
                        namePass = data.getCharSequenceExtra("namePass").toString();
                        addstr += "途经:"+namePass+"\n\n";
                    }
                    addstr += "终点:"+nameTo+"";
                    TextView addresscontent = (TextView) findViewById(R.id.addresscontent);
                    ImageView cargo = (ImageView) findViewById(R.id.cargo);
                    addresscontent.setText(addstr);
                    distance = data.getIntExtra("distance", 0);
                    minutes = data.getLongExtra("minutes", 0);
                    // Minutes split into hours and remainder; 135 gives "2小时15分钟", while 45 gives
                    // only "45分钟" because a zero hour is left out.
                    int h = (int)Math.floor((minutes/60));
                    int m = (int)Math.floor(minutes % 60);
                    String tstr = "";
                    if(h!=0) tstr+= h+"小时";
                    tstr+= m+"分钟";
                    TextView gonglishu_lab = (TextView) findViewById(R.id.gonglishu_lab);
                    gonglishu_lab.setText(distance+"公里 "+tstr);
                    // The car icon slides in proportion to distance over a 240dp track scaled to
                    // 120 km, so 60 km moves it 120dp; the cap keeps anything above 120 km at the
                    // full 240dp.
                    int left = (distance*dip2px(this,240))/120;
                    if(distance > 120) left = (dip2px(this,240)*120)/120;
                    cargo.setVisibility(View.VISIBLE);
                    TranslateAnimation animation = new TranslateAnimation(0,left,0,0);
                    animation.setDuration(1000);
                    animation.setRepeatCount(0);
                    // FillAfter keeps the icon and label at their end position after the
                    // one-second slide.
                    animation.setFillAfter(true);
                    
                    cargo.setAnimation(animation);
                    animation.start();
                    // Beyond 60 km the icon has passed the label's start, so the label is also
                    // shifted 120dp.
                    if(distance > 60) {
                        int leftfrom = dip2px(this,120);
                        TranslateAnimation animation1 = new TranslateAnimation(0,leftfrom,0,0);
                        animation1.setDuration(1000);
                        animation1.setRepeatCount(0);
                        animation1.setFillAfter(true);
                        gonglishu_lab.setAnimation(animation1);
                        animation1.start();
                    }
            	}
            }
        }
    }
	/**
	 * Checks run in a fixed order and only the first failure is shown, so the user fixes one field
	 * per tap.
	 */
	public void creatOrder(final View view) throws JSONException{
        if(firstcarDic.isNull("model_id") && followcarDic.isNull("model_id") && othercarDic.isNull("model_id")){
            Toast.makeText(FillbActivity.this, "请选择车辆",Toast.LENGTH_LONG).show();
    	}else if(name.equals("")){
    		Toast.makeText(FillbActivity.this, "请填写真实姓名",Toast.LENGTH_LONG).show();
    	}else if(phone.equals("")){
    		Toast.makeText(FillbActivity.this, "请填写联系电话",Toast.LENGTH_LONG).show();
    	}else if(use_date.equals("")){
    		Toast.makeText(FillbActivity.this, "请选择接亲日期",Toast.LENGTH_LONG).show();
    	}else if(use_time.equals("")){
    		Toast.makeText(FillbActivity.this, "请选择接亲时间",Toast.LENGTH_LONG).show();
    	}else if(minutes==0 || distance==0){
            Toast.makeText(FillbActivity.this, "路线设定错误",Toast.LENGTH_LONG).show();
        }else{
            int index = 0;
            JSONArray routes = new JSONArray();
            JSONObject froute = new JSONObject();
            froute.put("place", nameFrom);
            froute.put("district", districtFrom);
            // Each point string is expected as "latitude,longitude"; the part before the comma is
            // latitude, the part after is longitude.
            froute.put("latitude", latLonPointFrom.split(",")[0]);
            froute.put("longitude", latLonPointFrom.split(",")[1]);
            routes.put(index,froute);
            index++;
            // The pass stop is included only when namePass is non-empty, keeping the array in
            // start, pass, end order with no gaps.
            if(!namePass.equals("")){
                JSONObject proute = new JSONObject();
                proute.put("place", namePass);
                proute.put("district", districtPass);
                proute.put("latitude", latLonPointPass.split(",")[0]);
                proute.put("longitude", latLonPointPass.split(",")[1]);
                routes.put(index,proute);
                index++;
            }
            JSONObject troute = new JSONObject();
            troute.put("place", nameTo);
            troute.put("district", districtTo);
            troute.put("latitude", latLonPointTo.split(",")[0]);
            troute.put("longitude", latLonPointTo.split(",")[1]);
            routes.put(index,troute);
            if(routes.length() == 0){
                Toast.makeText(FillbActivity.this, "路线设定错误",Toast.LENGTH_LONG).show();
                return;
            }
    		// Cars are appended in lead, following, other order and only when picked, so the array
    		// indexes stay contiguous; picking only the other car gives it index 0.
    		int autosIndex = 0;
    		JSONArray autos = new JSONArray();
	        if(!firstcarDic.isNull("model_id")){
	        	autos.put(autosIndex,firstcarDic);
	        	autosIndex++;
	        }
	        if(!followcarDic.isNull("model_id")){
	        	autos.put(autosIndex,followcarDic);
	        	autosIndex++;
	        }
	        if(!othercarDic.isNull("model_id")){
	        	autos.put(autosIndex,othercarDic);
	        }
	        RequestParams params = new RequestParams();
	        // Routes and autos travel as JSON text inside ordinary form parameters, next to the
	        // session token and the totals in kilometres and minutes.
	        params.add("token", dataApp.getToken());
	        params.add("linkman", name);
	        params.add("linknumber", phone);
	        params.add("use_date", use_date);
	        params.add("use_time", use_time);
	        params.add("total_mileage", String.valueOf(distance));
	        params.add("total_duration", String.valueOf(minutes));
	        params.add("routes",  routes.toString());
	        params.add("autos",  autos.toString());
	        // The handler's callbacks need the activity reference to start the next screen and
	        // finish this one.
	        final FillbActivity activity = this;
	        // The button is greyed out and disabled while the request is pending so a second tap
	        // cannot submit the same order twice; every reply that leaves the form open restores it.
	        view.setEnabled(false);
	        view.setAlpha(0.5f);
	        findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
            // The path is appended to urlT as a query parameter on the shared base address.
            TwitterRestClient.post(urlT + "?r=v2_1_0/order/save-quick", params, new JsonHttpResponseHandler(){
            	@Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                    	// Code 220 opens Radar1Activity with the new order_no and closes this form;
                    	// 301 sends the user to login; any other code shows the server's message.
                    	if(response.getInt("code") == 220){
                    		// The order number from the reply's datas object is the only value
                    		// passed to the next screen.
                    		Intent intent = new Intent(activity, Radar1Activity.class);
                    		intent.putExtra("order_no", response.getJSONObject("datas").getString("order_no"));
                	        FillbActivity.this.startActivity(intent);
                    		activity.finish();
                    	}else if(response.getInt("code") == 301){
                    		toLogin();
                    	}else{
                            Toast.makeText(activity, response.getString("message"), Toast.LENGTH_LONG).show();
                    	}
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // After a 220 the activity is finishing, so the button stays disabled; the
                    // progress bar is hidden in every case.
                    if(!activity.isFinishing()){
                    	view.setEnabled(true);
  	                    view.setAlpha(1f);
                    }
                    findViewById(R.id.progressBar).setVisibility(View.GONE);
                }
            	@Override
            	public void onFailure(int statusCode, Header[] headers,
            			Throwable throwable, JSONObject errorResponse) {
            		view.setEnabled(true);
  	                view.setAlpha(1f);
            		findViewById(R.id.progressBar).setVisibility(View.GONE);
            	}

            	@Override
            	public void onFailure(int statusCode, Header[] headers,
            			Throwable throwable, JSONArray errorResponse) {
            		view.setEnabled(true);
  	                view.setAlpha(1f);
               		findViewById(R.id.progressBar).setVisibility(View.GONE);
            	}

            	@Override
            	public void onFailure(int statusCode, Header[] headers,
            			String responseString, Throwable throwable) {
					view.setEnabled(true);
  	                view.setAlpha(1f);
               		findViewById(R.id.progressBar).setVisibility(View.GONE);
            	}
            });
    	}
	}
	
	@Override
    public void onDestroy() {
        super.onDestroy();
        // displayedImages is shared through ParentActivity's listener, so closing this screen
        // empties it for every screen that uses that listener.
        ParentActivity.AnimateFirstDisplayListener.displayedImages.clear();
    }
}
