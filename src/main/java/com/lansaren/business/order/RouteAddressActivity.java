/*
 * Turns typed place names into an order route. submit checks the start and end fields, geocodes
 * each stop through find and writes each stop's extras with put. It then adds up the straight-line
 * legs from legMeters to get the returned distance and time. A missing name or a place that cannot
 * be found shows a toast and leaves the screen open, and nothing is returned.
 */
package com.lansaren.business.order;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.lansaren.business.ParentActivity;
import com.lansaren.business.R;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Route of an order: a start, an optional pass-through stop and an end, found by name with the
 * device's Geocoder. Returns RESULT_OK without a data Uri and with, for each stop, the extras
 * name/district/address/latLonPoint + From, Pass or To, plus the total "distance" in km and the
 * driving "minutes".
 */
public class RouteAddressActivity extends ParentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.route_address);
    }

    public void submit(View view) {
        String from = ((EditText) findViewById(R.id.from_txt)).getText().toString().trim();
        String pass = ((EditText) findViewById(R.id.pass_txt)).getText().toString().trim();
        String to = ((EditText) findViewById(R.id.to_txt)).getText().toString().trim();
        // The pass stop is optional, so only the start and the end are required.
        if (from.equals("")) {
            Toast.makeText(this, "请填写起点", Toast.LENGTH_LONG).show();
            return;
        }
        if (to.equals("")) {
            Toast.makeText(this, "请填写终点", Toast.LENGTH_LONG).show();
            return;
        }
        Geocoder geocoder = new Geocoder(this, Locale.CHINA);
        // All three lookups run before the check below, so each name that cannot be found shows
        // its own toast.
        Address fromPlace = find(geocoder, from);
        Address passPlace = pass.equals("") ? null : find(geocoder, pass);
        Address toPlace = find(geocoder, to);
        if (fromPlace == null || toPlace == null || (!pass.equals("") && passPlace == null)) {
            return;
        }
        Intent result = new Intent();
        put(result, "From", from, fromPlace);
        float meters = 0;
        Address last = fromPlace;
        if (passPlace != null) {
            put(result, "Pass", pass, passPlace);
            // With a pass stop the legs are start to pass and pass to end; without one, last stays
            // at the start and there is a single leg from start to end.
            meters += legMeters(fromPlace, passPlace);
            last = passPlace;
        }
        put(result, "To", to, toPlace);
        meters += legMeters(last, toPlace);
        // For 12,400 m, distance is round(12.4) = 12 as an int extra, and minutes is round(24.8) =
        // 25 as a long extra.
        result.putExtra("distance", Math.round(meters / 1000));
        // Wedding cars keep a city pace of about 30 km/h, so every kilometre takes two minutes.
        result.putExtra("minutes", (long) Math.round(meters / 500));
        setResult(RESULT_OK, result);
        finish();
    }

    private Address find(Geocoder geocoder, String name) {
        try {
            // Only the best match is requested; an empty list and an IOException both lead to the
            // toast and a null result.
            List<Address> places = geocoder.getFromLocationName(name, 1);
            if (places != null && !places.isEmpty()) {
                return places.get(0);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        Toast.makeText(this, "找不到地点: " + name, Toast.LENGTH_LONG).show();
        return null;
    }

    private void put(Intent result, String stop, String name, Address place) {
        // The district falls back from sub-locality to locality and then to an empty string; the
        // address falls back to the typed name when the result has no address lines.
        String district = place.getSubLocality() != null ? place.getSubLocality() : place.getLocality();
        String address = place.getMaxAddressLineIndex() >= 0 ? place.getAddressLine(0) : name;
        result.putExtra("name" + stop, name);
        result.putExtra("district" + stop, district != null ? district : "");
        result.putExtra("address" + stop, address);
        // The coordinates are sent as one "lat,lon" string built from the two doubles.
        result.putExtra("latLonPoint" + stop, place.getLatitude() + "," + place.getLongitude());
    }

    private float legMeters(Address from, Address to) {
        float[] results = new float[1];
        Location.distanceBetween(from.getLatitude(), from.getLongitude(), to.getLatitude(), to.getLongitude(), results);
        return results[0];
    }
}
