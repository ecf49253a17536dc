/*
 * A three-column car picker that returns one selection to the activity that started it. On
 * creation it requests a group list from the server; each group has a "name" and an "autos" array.
 * Groups fill list1, and the first group's autos fill list2; list3 holds locally built amounts 1
 * to 100. Clicking a group reloads list2 and clears the model choice, clicking an auto records the
 * model, and clicking an amount submits, but only after a model is chosen. The fields name, model,
 * model_id and amount are shared by the listeners, submit and the adapter, whose getView
 * highlights the group whose name matches the field name.
 */
package com.lansaren.business.order;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lansaren.business.DataApplication;
import com.lansaren.business.ParentActivity;
import com.lansaren.business.R;
import com.lansaren.business.annex.TwitterRestClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectcarActivity extends ParentActivity {
    /**
     * Zero means no model is chosen: the list3 click refuses to submit while it is zero, and a
     * list1 click resets it to zero.
     */
    private int model_id;
    private int amount;
    /**
     * The selected group's name; every adapter's getView compares row names against it to choose
     * the highlight colour, so changing it changes which group row is drawn as selected.
     */
    private String name;
    private String model;
    /**
     * All three lists share one row layout; getView tells the row kinds apart by which JSON keys
     * the item has.
     */
    public static int RESOURCEID = R.layout.selectcar_item;
    private ListView list1;
    private ListView list2;
    private ListView list3;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.selectcar);

        // Starting from zero means nothing can be submitted until an auto row in list2 has been
        // clicked.
        model_id = 0;
        amount = 0;
        name = "";
        model = "";

        list1 = (ListView)findViewById(R.id.list1);
        list2 = (ListView)findViewById(R.id.list2);
        list3 = (ListView)findViewById(R.id.list3);

        final SelectcarActivity activity = SelectcarActivity.this;

        // Amount rows are built locally, not fetched: i from 0 to 99 gives amounts 1 to 100. They
        // have no "name" key, so getView renders them as amount rows.
        ArrayList<JSONObject> items = new ArrayList<JSONObject>();
        for (int i = 0; i < 100; i++) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("amount", i+1);
                items.add(obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        CarArrayAdapter sAdapter = new CarArrayAdapter(this, RESOURCEID, items);
        list3.setAdapter(sAdapter);
        list3.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                try{
                    // If a group was just clicked, or no auto was ever clicked, model_id is still
                    // 0, so a toast appears and nothing is submitted.
                    if (model_id == 0) {
                        Toast.makeText(activity, "请选择车型", Toast.LENGTH_LONG).show();
                    } else {
                        // The tag's dic was rebound to this row's item in getView, so it gives the
                        // clicked item even for a recycled view.
                        CarViewHolder holder = (CarViewHolder)view.getTag();
                        amount = holder.dic.getInt("amount");
                        activity.submit();
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        });
        list2.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                try{
                    CarViewHolder holder = (CarViewHolder)view.getTag();
                    // If "data_id" is missing, getInt throws and nothing changes; if only "model"
                    // is missing, model_id is already updated while model keeps its old value.
                    model_id = holder.dic.getInt("data_id");
                    model = holder.dic.getString("model");
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        });
        list1.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                try{
                    // Clearing the model forces a new pick from the new group's autos before an
                    // amount can submit.
                    model_id = 0;
                    model = "";
                    // Only rows currently on screen are repainted here; rows scrolled off get
                    // their colour in getView from the name field when they are rebound.
                    for(int i = 0; i < list1.getChildCount();i++){
                        View childView = list1.getChildAt(i);
                        childView.setBackgroundColor(Color.argb(255, 221, 221, 221));
                    }
                    // This lighter colour is the same one getView uses for the group matching
                    // name, so both paths mark the selection alike.
                    view.setBackgroundColor(Color.argb(255, 238, 238, 238));
                    CarViewHolder holder = (CarViewHolder)view.getTag();
                    name = holder.dic.getString("name");
                    // A missing "autos" key throws into the outer catch, which leaves list2
                    // showing the previous group while the model choice is already cleared.
                    JSONArray autos = holder.dic.getJSONArray("autos");
                    ArrayList<JSONObject>  ritems = new ArrayList<JSONObject>();
                    for (int i = 0; i < autos.length(); i++) {
                        try {
                            ritems.add(autos.getJSONObject(i));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    CarArrayAdapter  rAdapter = new CarArrayAdapter(activity, RESOURCEID, ritems);
                    list2.setAdapter(rAdapter);

                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        });

        // The request carries the application's token; results are handled in the success
        // callback, which fills list1 and list2.
        TwitterRestClient.get(urlT + "?r=v2_1_0/car/quick-lists&token=" + dataApp.getToken(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // Only a response code of 220 is treated as data; any other code shows the
                    // server's message and leaves the lists empty.
                    if (response.getInt("code") == 220) {
                        JSONArray autosa = response.getJSONArray("datas");
                        ArrayList<JSONObject>  items = new ArrayList<JSONObject>();
                        for (int i = 0; i < autosa.length(); i++) {
                            // Setting name to the first group makes getView highlight it, matching
                            // the first group's autos loaded into list2 below.
                            if (i == 0) {
                                name = autosa.getJSONObject(i).getString("name");
                            }
                            try {
                                items.add(autosa.getJSONObject(i));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        CarArrayAdapter sAdapter = new CarArrayAdapter(activity, RESOURCEID, items);
                        list1.setAdapter(sAdapter);
                        // With an empty "datas" array, list1 gets an empty adapter and list2 is
                        // left without an adapter.
                        if (autosa.length() > 0) {
                            JSONArray autos = autosa.getJSONObject(0).getJSONArray("autos");
                            ArrayList<JSONObject>  ritems = new ArrayList<JSONObject>();
                            for (int i = 0; i < autos.length(); i++) {
                                try {
                                    ritems.add(autos.getJSONObject(i));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            CarArrayAdapter  rAdapter = new CarArrayAdapter(activity, RESOURCEID, ritems);
                            list2.setAdapter(rAdapter);
                        }
                    } else {
                        Toast.makeText(activity, response.getString("message"), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
    // The selection is returned as a JSON string in the result intent's data URI
    public void submit() throws JSONException {
        // The caller receives the keys model (the auto's model text), name (the group), model_id
        // and amount, and must parse the data string back into JSON. finish returns control
        // immediately after the result is set.
        JSONObject resultDic = new JSONObject();
        resultDic.put("model", model);
        resultDic.put("name", name);
        resultDic.put("model_id", model_id);
        resultDic.put("amount", amount);
        Uri data = Uri.parse(String.valueOf(resultDic));
        Intent result = new Intent(null, data);
        setResult(RESULT_OK, result);
        finish();
    }
    /**
     * Holds a row's title view and its current JSON item; click listeners read the clicked item
     * through the view's tag.
     */
    static class CarViewHolder {
        TextView title_lab;
        JSONObject dic;
    }
    private class CarArrayAdapter extends ArrayAdapter {
        private LayoutInflater inflater;
        private Context context;
        private ArrayList objects;
        protected DataApplication dataApp;

        /**
         * The context must be an Activity, because it is cast to one to reach the application
         * object.
         */
        public CarArrayAdapter (Context context, int resourceId, ArrayList objectList) {
            super(context, resourceId, objectList);
            this.context = context;

            inflater = LayoutInflater.from(this.context);
            options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.mipmap.ic_stub)
                    .showImageForEmptyUri(R.mipmap.ic_empty)
                    .showImageOnFail(R.mipmap.ic_error)
                    .cacheInMemory(false).cacheOnDisk(true)
                    .considerExifParams(true).build();

            // Keeps its own reference to the list; getCount and getItem read it directly, so rows
            // are addressed by position.
            objects = objectList;
            dataApp = (DataApplication)((Activity)this.context).getApplication();
        }
        @Override
        public int getCount() {
            return objects.size();
        }
        @Override
        public Object getItem(int position) {
            return objects.get(position);
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            final CarViewHolder holder;
            // Inflates and builds a holder only when no recycled view is passed; otherwise it
            // reuses the holder already stored in the tag.
            if (convertView == null) {
                view = inflater.inflate(RESOURCEID, parent, false);
                holder = new CarViewHolder();
                holder.title_lab    = (TextView)view.findViewById(R.id.title_lab);
                holder.dic = new JSONObject();
                view.setTag(holder);
            } else {
                holder = (CarViewHolder) view.getTag();
            }
            JSONObject news = (JSONObject)getItem(position);
            try {
                // Rebinding on every call keeps a recycled row's tag pointing at the item now
                // shown, not the one it showed before.
                holder.dic = news;
                // The row kind is chosen by keys: "name" means a group row; otherwise "amount"
                // means an amount row, e.g. {"amount":5} shows 5 with a counter character;
                // otherwise it is an auto row showing model and color_name.
                if (!news.isNull("name")) {
                    holder.title_lab.setText(news.getString("name"));
                    // The background is set on every bind, because a recycled view keeps the
                    // colour of the row it last showed.
                    if (name.equals(news.getString("name"))) {
                        view.setBackgroundColor(Color.argb(255, 238, 238, 238));
                    } else {
                        view.setBackgroundColor(Color.argb(255, 221, 221, 221));
                    }
                } else {
                    if(!news.isNull("amount")){
                        holder.title_lab.setText(news.getString("amount") + "辆");
                    }else{
                        // If either key is missing, getString throws and the title keeps whatever
                        // text the recycled view had.
                        holder.title_lab.setText(news.getString("model") + " " + news.getString("color_name"));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return view;
        }
    }
}
