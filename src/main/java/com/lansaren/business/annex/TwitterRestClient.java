/*
 * Sends every request through one static AsyncHttpClient and logs each URL before issuing GET,
 * POST, PUT or DELETE. The header variants first add the given header to that shared client.
 */
package com.lansaren.business.annex;

import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class TwitterRestClient {
    /**
     * Shared by all methods, so a header added by a header* variant stays on the client for later
     * requests, including plain get and post.
     */
    private static AsyncHttpClient client = new AsyncHttpClient(); 
    static {
        // The timeout is in milliseconds, so this is ten seconds.
        client.setTimeout(10000);
    }
    public static void get(String urlString, AsyncHttpResponseHandler res)
    { 
    	Log.e("GET", urlString);
        client.get(urlString, null,res);
    }
    public static void headerget(String headername,String headervalue,String urlString, AsyncHttpResponseHandler res)
    {   
    	// A value of exactly "Token " with nothing after the prefix is not added, and the request
    	// goes out with whatever headers the client already holds.
    	if(!headervalue.equals("Token ")) {
			client.addHeader(headername, headervalue);
		}
    	Log.e("headerget", urlString);
        client.get(urlString, null, res);
    }
    public static void post(String urlString, RequestParams params, AsyncHttpResponseHandler res)
    {
    	Log.e("post", urlString+"&"+params.toString());
        client.post(urlString,params,res);
    } 
    public static void headerpost(String headername,String headervalue,String urlString, RequestParams params, AsyncHttpResponseHandler res)
    {
    	if(!headervalue.equals("Token ")) {
			client.addHeader(headername, headervalue);
		}
    	Log.e("headerpost", urlString+params.toString());
        client.post(urlString,params,res);
    } 
    public static void headerput(String headername,String headervalue,String urlString, RequestParams params, AsyncHttpResponseHandler res)
    {
    	if(!headervalue.equals("Token ")) {
			client.addHeader(headername, headervalue);
		}
    	Log.e("headerput", urlString+params.toString());
        client.put(urlString,params,res);
    }
    public static void headerdelete(String headername,String headervalue,String urlString, AsyncHttpResponseHandler res)
    {
    	if(!headervalue.equals("Token ")) {
			client.addHeader(headername, headervalue);
		}
    	Log.e("headerput", urlString);
        client.delete(urlString,res);
    } 
    
 
}
