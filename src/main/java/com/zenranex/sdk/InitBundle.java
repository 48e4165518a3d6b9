/*
 * Holder for the app and channel ids and the activity that init reads; strings start empty.
 */
package com.zenranex.sdk;

import android.app.Activity;

public class InitBundle {
	public String appId ;       
	public String appKey  ;
	public String channelId;	
	public String subChannelId ; 
	public Activity context ;
	public InitBundle(){
		 appId = "";       
		 appKey = "";     
		 channelId = ""; 	
		 subChannelId = ""; 
		 context = null;
	}
}
