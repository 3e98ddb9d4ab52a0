/*
 * Sends the collected key/value pairs as a UTF-8 form POST to AndroidClass.m_strPostURL on its own
 * thread. AddString calls must come before start, and the outcome is only logged.
 */
package com.obbenex.mssj;

import android.util.Log;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class AndroidUpdatePostThread extends Thread
{
	ArrayList<BasicNameValuePair> m_pairs;
	public AndroidUpdatePostThread()
	{
		m_pairs=new ArrayList<BasicNameValuePair>();
	}
	/**
	 * Null values become empty strings, and each pair is also logged under its key.
	 */
	public void AddString(String key,String value)
	{
		if(value==null)
		{
			value="";
		}
		Log.e(key,value);
		m_pairs.add(new BasicNameValuePair(key,value));
	}
	/**
	 * The connection manager is shut down after the request, whether it succeeded or threw an
	 * Exception.
	 */
	@Override
	public void run()
	{
		DefaultHttpClient httpClient=new DefaultHttpClient();
		try
		{
			HttpPost httpPost=new HttpPost(AndroidClass.m_strPostURL);
			httpPost.setEntity(new UrlEncodedFormEntity(m_pairs,"utf-8")); 
			HttpResponse response=httpClient.execute(httpPost); 
			if(response.getStatusLine().getStatusCode()==200)
				Log.e("PostSuccess", "Successsss"+EntityUtils.toString(response.getEntity())); 
			else
				Log.e("PostFailed", EntityUtils.toString(response.getEntity())); 
		}
		catch(Exception e)
		{
			Log.e("PostException", "....");
			e.printStackTrace();
		}
		httpClient.getConnectionManager().shutdown();
	}
}
