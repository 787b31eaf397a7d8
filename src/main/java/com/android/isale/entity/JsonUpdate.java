/*
 * Extracts the "download_token" string from an update JSON text into a NetVersionForUpadate. A
 * parse error is logged and leaves either null or an entity without a token.
 */
package com.android.isale.entity;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUpdate {
	  private static String TAG = "JonUpdate";

	  public static NetVersionForUpadate stringToNetVersionForUpdate(String jsonData){
		   NetVersionForUpadate entity = null;
		    try {  
		        JSONObject jsonObject = new JSONObject(jsonData);  
		          
		        entity = new NetVersionForUpadate();  
		        // Presence is judged by a text search, so a key that appears only inside a value,
		        // and not at the top level, makes getString throw.
		        if(jsonData.contains("download_token") )
		        entity.setDownload_token(jsonObject.getString("download_token"));  
    
		          
		    } catch (JSONException e) {  
		        Log.d(TAG, e.toString());  
		        e.printStackTrace();  
		    }  
		    return entity;  
	   }
}
