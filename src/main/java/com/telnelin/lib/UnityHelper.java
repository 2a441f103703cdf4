/*
 * Sends string messages from Android code to a Unity GameObject and can log them. setName must be
 * called first to choose the target object, the callback method and logging; CallUnity then posts
 * its work to the Handler, joins the values with commas and delivers "key:values" through
 * UnityPlayer.UnitySendMessage unless notUnity has been called.
 */
package com.telnelin.lib;

import android.os.Handler;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

/**
 * Unityプロジェクト向けの便利ヘルパー
 */
public class UnityHelper
{
    /**
     * Static, so the tag passed to setName applies to every instance.
     */
    private static String TAG = "Unity";

    private Handler mHandler;
    private String _sender_unity_name;
    private String _callback_name;
    boolean isDebug = false;
    /**
     * Set by notUnity; when true, CallUnity still logs but never sends to Unity.
     */
    boolean _notUnity;

    /**
     * コンストラクタ
     * @param handler
     */
    public UnityHelper(Handler handler)
    {
        mHandler = handler;
    }

    /**
     * Unity側のGameObject名の設定
     * @param sender_unity_name Unity側のGameObject名
     * @param callback_name Unity側のCallbackメソッド名
     * @param is_debug デバッグフラグ
     * @param debug_tag デバッグタグ
     */
    public void setName(String sender_unity_name, String callback_name, boolean is_debug, String debug_tag)
    {
        _sender_unity_name = sender_unity_name;
        _callback_name = callback_name;
        this.isDebug = is_debug;
        this.TAG = debug_tag;
    }

    /**
     * セットしたUnity側のGameObject名
     * @return
     */
    public String getSenderName()
    {
        return _sender_unity_name;
    }

    /**
     * これはUnityじゃないときの設定
     */
    public void notUnity()
    {
        _notUnity = true;
    }

    /**
     * AndroidからUnityへ渡す
     * @param key
     * @param values
     */
    public void CallUnity(final String key, final String... values){
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Example: key "score" with values "10" and "3" yields "score:10,3"; a comma goes
                // only between values.
                StringBuffer buf = new StringBuffer();
                for(String s : values){
                    if(buf.length() > 0){buf.append(",");}
                    buf.append(s);
                }

                // send message to unity
                if(!_notUnity) {
                    UnityPlayer.UnitySendMessage(_sender_unity_name, _callback_name, key + ":" + buf.toString());
                }

                DebugLog("Unityへ送信 (" + _sender_unity_name + ") : " + key + ":" + buf.toString());
            }
        });
    }

    /**
     * セットしたTAGでログ出力
     * @param msg
     */
    public void DebugLog(String msg)
    {
        if(isDebug){
            Log.d(TAG, msg);
        }
    }

}
