/*
 * Sends key/value messages to a Unity object by posting them to a Handler's thread, where they are
 * joined as "key:v1,v2" for UnitySendMessage; setSenderName must run before any posted message
 * does.
 */
package com.telnelin.utils;

import android.os.Handler;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class UnityHelper {
	private String _method_name;
	private String _sender_unity_name;
	private Handler _handler;
	private String TAG;

	public UnityHelper(Handler handler_, String TAG_){
		_handler = handler_;
		TAG = TAG_;
	}

	public void setSenderName(String sender_unity_name_, String method_name_) {
		_sender_unity_name = sender_unity_name_;
		_method_name = method_name_;
	}

	public void CallUnity(final String key_, final String ...values_) {
		_handler.post(new Runnable() {

			public void run() {
				StringBuffer buf = new StringBuffer();
				for(final String v : values_){
					// Comma only between values, so ("score","3","5") gives "score:3,5", and no
					// values gives "score:".
					if( 0 < buf.length() ) buf.append(",");
					buf.append(v);
				}
				UnityPlayer.UnitySendMessage(_sender_unity_name, _method_name, key_ + ":" + buf.toString());
				Log.d(TAG, "Unity\u3078\u9001\u4fe1 (" + _sender_unity_name + ") : " + key_ + ":" + buf.toString());
			}
		});
	}
}
