/*
 * Shows a partner's detail page and moves a coupon through receiving and use. onCreate reads
 * partner_id, id and is_receive from the intent, starts getPartner when both ids are present, and
 * labels the join button from is_receive. getPartner fills the text, images and a two-column case
 * grid, where a tap opens CaseActivity. submit sends the request matching is_receive and steps the
 * state from 0 to 10 to 20 on code 220; code 301 calls toLogin.
 */
package com.lansaren.business.info;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.lansaren.business.ParentActivity;
import com.lansaren.business.R;
import com.lansaren.business.annex.TwitterRestClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BusinessActivity extends ParentActivity {   
	/**
	 * True while moreDesc has desc_lab expanded to WRAP_CONTENT; starts collapsed.
	 */
	private boolean storyZhan = false;
	// 0: not received, 10: received, 20: used
	private int is_receive;
	/**
	 * partner_id selects the detail request while id goes to the coupon requests; both are -1 when
	 * the extra is absent.
	 */
	private int partner_id;
	private int id;
	/**
	 * The datas object from the last detail response with code 220.
	 */
	private JSONObject data; 
	/**
	 * desc_lab's height saved by moreDesc before expanding, restored when collapsing.
	 */
	private int storyHeight = 0;   
	private GridView casesGridView; 
    protected void onCreate(Bundle savedInstanceState) {    	
    	super.onCreate(savedInstanceState);  
    	setContentView(R.layout.business);   
    	Intent intent = getIntent();    
    	casesGridView = ((GridView)findViewById(R.id.casesGridView));

    	partner_id = intent.getIntExtra("partner_id", -1); 
    	id = intent.getIntExtra("id", -1);  
    	is_receive = intent.getIntExtra("is_receive", 0);  

    	// Without either id no detail request is sent and the page keeps its layout defaults.
    	if(partner_id != -1 && id != -1) {
    		getPartner();    
		} 
    	// is_receive 0 or any unlisted value keeps the layout's button text; 20 also disables the
    	// button and greys it.
    	if(is_receive==10){
    		((Button)findViewById(R.id.join)).setText("立即使用");
		}else if(is_receive==20){
    		((Button)findViewById(R.id.join)).setText("已使用"); 
    		findViewById(R.id.join).setEnabled(false);
    		findViewById(R.id.join).setBackgroundColor(Color.argb(255, 200, 200, 200)); 
		}
    }
    
    void getPartner() {
    	final BusinessActivity activity = this;
    	TwitterRestClient.get(urlT+"?r=partner/detail&id="+partner_id+"&token="+dataApp.getToken(),
    			new JsonHttpResponseHandler() { 
			@Override 
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) { 
				try {    
					// Only code 220 counts as success; any other code shows the server message. A
					// JSONException from a missing field is only logged, leaving the rest of the
					// page unfilled.
					if(response.getInt("code") == 220){ 
						data = response.getJSONObject("datas");
						((TextView)findViewById(R.id.name_lab)).setText(data.getString("name")); 
						((TextView)findViewById(R.id.desc_lab)).setText(data.getString("desc")); 
						((TextView)findViewById(R.id.address_lab)).setText(data.getString("address"));     
					    ImageLoader.getInstance().displayImage(data.getString("pic"), ((ImageView)findViewById(R.id.pic_img)), options, null);
					    ImageLoader.getInstance().displayImage(data.getString("logo"), ((ImageView)findViewById(R.id.logo_img)), options, null);     
			    		
					    JSONArray cases = data.getJSONArray("cases");
					    ArrayList<HashMap<String, Object>> hotItem = new ArrayList<HashMap<String, Object>>();
					    // Each case keeps title, picture URL and case_id as strings; only
					    // title_lab and pic_img are bound to views, and case_id is read back on
					    // click.
					    for(int i=0;i<cases.length();i++) {
					    	JSONObject caseObj = cases.getJSONObject(i);
				    		HashMap<String, Object> map = new HashMap<String, Object>();  
				            map.put("title_lab", caseObj.getString("title"));  
				            map.put("pic_img", caseObj.getString("pic"));
				            map.put("case_id", caseObj.getString("case_id"));
				            hotItem.add(map);
					    }
		            	SimpleAdapter adapt = new SimpleAdapter(activity, hotItem, R.layout.case_item, 
		            			new String[] { "title_lab", "pic_img"}, new int[] {R.id.title_lab, R.id.pic_img});
		            	adapt.setViewBinder(new SimpleAdapter.ViewBinder() { 
		            		@Override
		            		public boolean setViewValue(View view, Object data,
		            				String textRepresentation) {  
		            			boolean done = true; 
		            			// String values for image views are loaded as URLs through
		            			// ImageLoader; returning false for everything else lets
		            			// SimpleAdapter apply its default binding, which sets the title
		            			// text.
		            			if((view instanceof ImageView) & (data instanceof String)) {  
		            				DisplayImageOptions options = new DisplayImageOptions.Builder() 
		            		        .showImageOnLoading(R.mipmap.ic_stub) 
		            		        .showImageForEmptyUri(R.mipmap.ic_empty) 
		            		        .showImageOnFail(R.mipmap.ic_error) 
		            		        .cacheInMemory(false) 
		            		        .cacheOnDisk(true) 
		            		        .considerExifParams(true) 
		            		        .build(); 
		            				ImageView iv = (ImageView) view; 
		            				ImageLoader.getInstance().displayImage(data.toString(), iv, options);
		            			} else {
		            				done = false;
		            			}
		            			return done;  
		            		} 
		            	});     
		            	casesGridView.setFocusable(false);
		            	casesGridView.setAdapter(adapt);  
		            	casesGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
		            		@Override
		            		public void onItemClick(AdapterView<?> adapt, View view, int position,long id) {    
		                		view.setSelected(true);   
		            			// case_id is stored as a String, so Integer.parseInt throws
		            			// NumberFormatException on a non-numeric id.
		            			String case_id = (String) ((HashMap<String, String>)adapt.getItemAtPosition(position)).get("case_id");
		            			Intent intent = new Intent(activity, CaseActivity.class);   
		            			Bundle bundle = new Bundle();    
		            			bundle.putInt("case_id", Integer.parseInt(case_id));  
		            			intent.putExtras(bundle);    
		            			startActivity(intent);  
		            		}   
		            	});  
		            	// measure one item per row (two columns) to size the grid
		            	int col = 2;
		            	int totalHeight = 0;
		            	// Stepping by col measures only the first item of each row, so 5 cases
		            	// measure indices 0, 2 and 4 and sum three row heights.
		            	for(int i = 0; i < adapt.getCount(); i+=col) {
		            		View listItem = adapt.getView(i, null, casesGridView);
		            		// measure(0, 0) passes UNSPECIFIED specs, so each item reports its
		            		// natural height.
		            		listItem.measure(0, 0);
		            		totalHeight += listItem.getMeasuredHeight();
		            	}    

		            	ViewGroup.LayoutParams params = casesGridView.getLayoutParams();
		            	// The height is fixed to the summed rows plus 15 dp from dip2px; the
		            	// margins are raw pixels, and the cast needs the parent to supply
		            	// margin-capable layout params.
		            	params.height = totalHeight+dip2px(activity, 15); 
		            	((ViewGroup.MarginLayoutParams) params).setMargins(10, 10, 10, 10);
		            	casesGridView.setLayoutParams(params);
					}else{
						Toast.makeText(activity, response.getString("message"), Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} 
		});  
    }
 
    /**
     * The first tap saves desc_lab's height and expands it with the top_r icon; the next restores
     * that height with top_r_. A saved 120 px collapses back to exactly 120 px.
     */
    public void moreDesc(View view){
		final ImageButton btn = (ImageButton)view;
        final TextView descLab = (TextView)findViewById(R.id.desc_lab); 
        LinearLayout.LayoutParams params;
        if(storyZhan) {
			btn.setImageResource(R.mipmap.top_r_);
			params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, storyHeight);
			descLab.setLayoutParams(params);
		} else {
			btn.setImageResource(R.mipmap.top_r);
			// desc_lab must sit in a LinearLayout, or this cast throws.
			LinearLayout.LayoutParams pm=(LinearLayout.LayoutParams)descLab.getLayoutParams();
			storyHeight = pm.height;
			params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			descLab.setLayoutParams(params);
		} 
        storyZhan = !storyZhan;
	}
    public void submit(View view){
    	// Nothing is sent when isLogin() is false, and is_receive 20 sends nothing because no
    	// branch matches.
    	if(isLogin()) {
    		final BusinessActivity activity = this;
    		if(is_receive==10){
        		TwitterRestClient.get(urlT+"?r=v2_1_0/member/coupon-used&id="+id+"&token="+dataApp.getToken(),new JsonHttpResponseHandler() { 
        			@Override 
        			public void onSuccess(int statusCode, Header[] headers, JSONObject response) { 
        				try {   
        					if(response.getInt("code") == 220) { 
        						// Moving to 20 makes later taps send nothing; the button is
        						// disabled and join_ll greyed.
        						is_receive=20;
        						((Button)activity.findViewById(R.id.join)).setText("已使用");
        						activity.findViewById(R.id.join).setEnabled(false);
        						activity.findViewById(R.id.join_ll).setBackgroundColor(Color.argb(255, 180, 180, 180));
        					} else if(response.getInt("code") == 301){
        						toLogin();
        					}
        					// The server message is shown for every code, success and 301
        					// included.
        					Toast.makeText(activity, response.getString("message"), Toast.LENGTH_LONG).show();
        				} catch (JSONException e) { 
        					e.printStackTrace(); 
        				}
        			}
        		});
        	} else if(is_receive==0) {
        		TwitterRestClient.get(urlT+"?r=v2_1_0/member/receive-coupon&id="+id+"&token="+dataApp.getToken(),new JsonHttpResponseHandler() { 
        			@Override 
        			public void onSuccess(int statusCode, Header[] headers, JSONObject response) { 
        				try {    
        					if(response.getInt("code") == 220){ 
        						// After this, the next submit sends the coupon-used request
        						// instead.
        						is_receive=10;
        						((Button)findViewById(R.id.join)).setText("立即使用");
        					} else if(response.getInt("code") == 301){
        						toLogin();
        					}
        					Toast.makeText(activity, response.getString("message"), Toast.LENGTH_LONG).show();
        				} catch (JSONException e) { 
        					e.printStackTrace(); 
        				}
        			}
        		});
        	}
    	}
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy(); 
		// Clears AnimateFirstDisplayListener's static displayedImages collection when this page is
		// destroyed.
		AnimateFirstDisplayListener.displayedImages.clear(); 
	} 

}
