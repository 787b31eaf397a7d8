/*
 * Parses a version-info JSON text into a NetVersionInfoEntity by copying each recognised top-level
 * key into the matching setter, and copying the nested "binary" object's "fsize" into a
 * BinaryEntity. Parsing stops at the first error: a missing key or a value of the wrong type. The
 * error is logged and the partly filled entity is returned, or null if the text itself could not
 * be parsed.
 */
package com.android.isale.entity;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonTest {

	   private static String TAG = "JonTest";

	   public static NetVersionInfoEntity stringToNetVersionInfo(String jsonData){
		   NetVersionInfoEntity entity = null;
		    try {  
		        JSONObject jsonObject = new JSONObject(jsonData);  
		          
		        entity = new NetVersionInfoEntity();  
		        // Most keys count as present when their name occurs anywhere in the raw text, even
		        // inside a value. A key that is not at the top level then makes get* throw. "version"
		        // and "install_url", parts of "versionShort" and "direct_install_url", are looked up.
		        if(jsonData.contains("name") )
		        entity.setName(jsonObject.getString("name"));  
		        if(jsonObject.has("version"))
		        entity.setVersion(jsonObject.getString("version"));  
		        if(jsonData.contains("changelog"))
		        entity.setChangelog(jsonObject.getString("changelog"));  
		        if(jsonData.contains("updated_at"))
		        entity.setUpdated_at(jsonObject.getString("updated_at"));  
		        if(jsonData.contains("versionShort"))
		        entity.setVersionShort(jsonObject.getString("versionShort"));  
		        if(jsonData.contains("build"))
		        entity.setBuild(jsonObject.getInt("build"));  
		        if(jsonData.contains("installUrl"))
		        entity.setInstallUrl(jsonObject.getString("installUrl"));  
		        if(jsonObject.has("install_url"))
		        entity.setInstall_url(jsonObject.getString("install_url"));  
		        if(jsonData.contains("direct_install_url"))
		        entity.setDirect_install_url(jsonObject.getString("direct_install_url"));  
		        if(jsonData.contains("update_url"))
		        entity.setUpdate_url(jsonObject.getString("update_url"));  
		        if(jsonData.contains("binary")){
		        	// The nested object is fetched as text and parsed a second time. getString on
		        	// a JSON object yields its serialised form.
		        	String binary = jsonObject.getString("binary");
		        	JSONObject binaryjsonObject = new JSONObject(binary);
		        	BinaryEntity binaryEntity = new BinaryEntity();
		        	if(binary.contains("fsize")){
		        		binaryEntity.setFsize(binaryjsonObject.getString("fsize"));
		        		// The binary entity is attached only when it carries fsize, so otherwise
		        		// the entity's binary field stays unset.
		        		entity.setBinary(binaryEntity);
		        	}
		        }
		          
		    } catch (JSONException e) {  
		        Log.d(TAG, e.toString());  
		        e.printStackTrace();  
		    }  
		    return entity;  
	   }
}
