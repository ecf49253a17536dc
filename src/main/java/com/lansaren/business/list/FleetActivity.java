/*
 * Builds the fleet list from the JSON rows passed in the intent, then changes those row objects in
 * place as their controls are tapped. After each change it calls notifyDataSetChanged. The same
 * ArrayList is handed to the adapter, so a change needs no copy.
 */
package com.lansaren.business.list;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.lansaren.business.ParentActivity;
import com.lansaren.business.R;
import com.lansaren.business.annex.FleetArrayAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fleet rows given as a "datas" JSON array extra. editing switches every row between view and edit
 * mode; onClick is the handler all row controls share, finding the row by the id in the tag.
 */
public class FleetActivity extends ParentActivity implements View.OnClickListener {
    public boolean editing = false;
    private ArrayList<JSONObject> items = new ArrayList<JSONObject>();
    private FleetArrayAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fleet);
        String datas = getIntent().getStringExtra("datas");
        // With no extra the list is empty; a malformed element stops parsing at that point, and
        // the rows read before it are kept.
        if (datas != null) {
            try {
                JSONArray rows = new JSONArray(datas);
                for (int i = 0; i < rows.length(); i++) {
                    items.add(rows.getJSONObject(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        adapter = new FleetArrayAdapter(this, R.layout.fleet_item, items);
        ((ListView) findViewById(R.id.fleet_list)).setAdapter(adapter);
    }

    public void edit(View view) {
        // Flipping the flag and then refreshing redraws every row under the new mode.
        editing = !editing;
        ((Button) view).setText(editing ? "完成" : "编辑");
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View view) {
        // The tag holds the row id; getString turns a numeric id into text, so both sides are
        // compared as strings.
        String id = view.getTag().toString();
        try {
            // Every row whose id matches is changed, so rows with the same id change together; a
            // row with no id throws and ends the loop.
            for (JSONObject row : items) {
                if (!row.getString("id").equals(id)) {
                    continue;
                }
                switch (view.getId()) {
                    case R.id.touche:
                        row.put("auto_sort", 10);
                        break;
                    case R.id.genche:
                        row.put("auto_sort", 20);
                        break;
                    case R.id.add_btn:
                        row.put("amount", row.getInt("amount") + 1);
                        break;
                    case R.id.subtract_btn:
                        // The amount never drops below 1: at 1, max(0, 1) keeps it at 1.
                        row.put("amount", Math.max(row.getInt("amount") - 1, 1));
                        break;
                    default:
                        // optInt gives 0 for a missing flag, so the first tap sets it to 1.
                        row.put("is_selected", row.optInt("is_selected") == 1 ? 0 : 1);
                        break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        adapter.notifyDataSetChanged();
    }
}
