/*
 * Binds each JSON fleet record of a FleetActivity's list into a FleetItem row. The constructor
 * captures the hosting activity, the layout resource and the image options. getView inflates or
 * recycles a row, fills its text and images, and tags the action views with the record id. It also
 * switches parts of the row on the activity's editing flag, while clicks on each row's holder go
 * to the activity itself.
 */
package com.lansaren.business.annex;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lansaren.business.DataApplication;
import com.lansaren.business.R;
import com.lansaren.business.list.FleetActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.json.JSONObject;

public class FleetArrayAdapter extends ArrayAdapter { 
	/**
	 * Static, so every adapter instance shares it; each constructor overwrites it, and getView
	 * inflates whatever the most recently constructed adapter set.
	 */
	public static int RESOURCEID = 0;
	private FleetActivity activity;  
	private DisplayImageOptions options;
    protected DataApplication dataApp;
	public FleetArrayAdapter(Context context, int resource, ArrayList items) { 
		super(context, resource, items);
		// The context must be a FleetActivity or this cast throws ClassCastException; getView
		// reads its editing flag and uses it as the click listener.
		activity = (FleetActivity)context;
		RESOURCEID = resource;
		dataApp = (DataApplication) (activity.getApplication()); 
		// Placeholders cover loading, empty URIs and failures; images are cached on disk only, not
		// in memory.
		options = new DisplayImageOptions.Builder()
        .showImageOnLoading(R.mipmap.ic_stub) 
        .showImageForEmptyUri(R.mipmap.ic_empty) 
        .showImageOnFail(R.mipmap.ic_error) 
        .cacheInMemory(false) 
        .cacheOnDisk(true) 
        .considerExifParams(true) 
        .build();  
	} 
 
	@Override  
	public View getView(int position, View convertView, ViewGroup parent) {  
		FleetItem newsView;
		// Inflation and the holder's click listener happen only for new rows; a recycled
		// convertView is assumed to be a FleetItem already set up here.
		if (convertView == null) { 
			newsView = new FleetItem(getContext());
	  
			LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
			vi.inflate(RESOURCEID, newsView, true);	
			RelativeLayout holder = (RelativeLayout)newsView.findViewById(R.id.holder);
			holder.setOnClickListener(activity); 
		} else {  
			newsView = (FleetItem) convertView;  
		}   
		try {
			// A missing key makes getString or getInt throw and skips the rest of the binding. The
			// price drops every ".00", so "1500.00" shows as "￥1500" while "1500.50" is kept.
			JSONObject news = (JSONObject) getItem(position);   
			((TextView)newsView.findViewById(R.id.title_lab)).setText(news.getString("title"));
			((TextView)newsView.findViewById(R.id.reference_price_lab)).setText("￥"+news.getString("reference_price").replace(".00", ""));
			((TextView)newsView.findViewById(R.id.model_type_lab)).setText(news.getString("brand_name")+
		    		news.getString("model") + " " + news.getString("type"));
			((TextView)newsView.findViewById(R.id.amount_lab)).setText("✕ "+news.getString("amount")); 
			((TextView)newsView.findViewById(R.id.amount_lab1)).setText(news.getString("amount"));  
			// Every tag ends up as the id string, so an id of 42 tags each view with "42".
			newsView.findViewById(R.id.holder).setTag(String.valueOf(news.getInt("id")));  
			newsView.findViewById(R.id.center1).setTag(news.getString("id"));  
			newsView.findViewById(R.id.touche).setTag(news.getString("id"));  
			newsView.findViewById(R.id.genche).setTag(news.getString("id"));  
			newsView.findViewById(R.id.subtract_btn).setTag(news.getString("id"));  
			newsView.findViewById(R.id.add_btn).setTag(news.getString("id"));
			// Editing shows center2, hides center1 while keeping its space, and removes rdo from
			// the layout; otherwise the reverse.
			if(activity.editing){
				newsView.findViewById(R.id.center2).setVisibility(View.VISIBLE);
				newsView.findViewById(R.id.center1).setVisibility(View.INVISIBLE);
				newsView.findViewById(R.id.rdo).setVisibility(View.GONE);  
			}else{
				newsView.findViewById(R.id.center2).setVisibility(View.INVISIBLE);
				newsView.findViewById(R.id.center1).setVisibility(View.VISIBLE);
				newsView.findViewById(R.id.rdo).setVisibility(View.VISIBLE); 
			}
			
		    ImageLoader.getInstance().displayImage(news.getString("pic"), ((ImageView)newsView.findViewById(R.id.pic_img)), options, null); 
		    ImageLoader.getInstance().displayImage(news.getString("pic"), ((ImageView)newsView.findViewById(R.id.pic_img1)), options, null); 
		    
		    // A missing or null is_selected counts as unselected; only 1 picks select_.
		    if(!news.isNull("is_selected")&&news.getInt("is_selected")==1){
		    	((ImageView)newsView.findViewById(R.id.rdo)).setImageResource(R.mipmap.select_);
		    }else{
		    	((ImageView)newsView.findViewById(R.id.rdo)).setImageResource(R.mipmap.select); 
		    }
		    // With auto_sort 10 the underscored icon goes to touche; any other value moves it to
		    // genche.
		    if(news.getInt("auto_sort")==10){
		    	((ImageView)newsView.findViewById(R.id.auto_sort_img)).setImageResource(R.mipmap.first); 
		    	((ImageView)newsView.findViewById(R.id.touche)).setImageResource(R.mipmap.firstcar_);
		    	((ImageView)newsView.findViewById(R.id.genche)).setImageResource(R.mipmap.followcar); 
		    }else{
		    	((ImageView)newsView.findViewById(R.id.auto_sort_img)).setImageResource(R.mipmap.follow);
		    	((ImageView)newsView.findViewById(R.id.touche)).setImageResource(R.mipmap.firstcar); 
		    	((ImageView)newsView.findViewById(R.id.genche)).setImageResource(R.mipmap.followcar_);  
		    }  
		    newsView.shrink(); 
	    }catch (Exception e) {
			// Failures are only logged, and the row is still returned with whatever was bound
			// before the exception.
			e.printStackTrace();
	    } 
		return newsView; 
	}
}
