package com.peltelin.GoFitness.library;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.HttpEntity;

/**
 * The app's one HTTP client: GET with query parameters and POST of a JSON body, against the gym's server.
 */
public class RestClient {
	private static AsyncHttpClient client = new AsyncHttpClient();

	public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		client.get(Constants.BASE_URL + url, params, responseHandler);
	}

	public static void postJson(Context context, String baseUrl, String url, HttpEntity entity, AsyncHttpResponseHandler responseHandler) {
		client.post(context, baseUrl + url, entity, Constants.CONTENT_TYPE_JSON, responseHandler);
	}
}
