/*
 * Performs a blocking HTTP GET and returns the response body as one string. Any failure is
 * printed, and the method then returns whatever text was read before the failure, which is an
 * empty string if nothing was read.
 */
package com.android.isale.entity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpRequestUtil {
	private final static int RESULT_OK = 0;  
	public String sendHttpRequest(String httpUrl)  
	{  
	    HttpGet  httpRequest = new HttpGet(httpUrl);  
	    String strResult ="";  
	    InputStream inputStream = null;
	    try   
	    {  
	        //获取HttpResponse实例  
	          HttpClient client = new DefaultHttpClient();  
	        HttpResponse  httpResponse = client.execute(httpRequest);  
	        
	        HttpEntity entity = httpResponse.getEntity(); 
	         inputStream = entity.getContent(); 
	         // The reader decodes with the platform default charset. readLine strips line
	         // terminators, so a body of "a\nb" comes back as "ab".
	         BufferedReader reader=new BufferedReader(new InputStreamReader(inputStream)); 
	         String line; 
	         while ((line=reader.readLine())!=null) { 
	             strResult+=line; 
	        } 
	         System.out.println(strResult); 
	    } catch (Exception e)   
	    {  
	        e.printStackTrace();  
	    }  
	    finally{
	    	// The stream stays null if execute or getEntity failed, so close is attempted only
	    	// when content was actually opened.
	    	if(inputStream != null){
	    		try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
	    	}
	    }
	    return strResult;  
	}
}
