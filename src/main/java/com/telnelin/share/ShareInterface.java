/*
 * Opens sharing screens from the Activity stored by init: a Google+ share of a URL through
 * PlusShare, and a system chooser for sending plain text. Both calls post their work to the stored
 * Handler, so init must run first and the screen opens after the method has returned.
 */
package com.telnelin.share;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import com.google.android.gms.plus.PlusShare;

/**
 * 共有のプロキシ
 */
public class ShareInterface
{
    // インスタンス
    static Activity _activity;
    static Handler  _handler;

    /**
     * インスタンス初期化
     * @param activity
     * @param handler
     */
    public static void init(Activity activity, Handler handler)
    {
        _activity = activity;
        _handler = handler;
    }

    /**
     * Google+共有
     * @param url
     */
    public static void plusShareActivity(final String url)
    {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                Intent shareIntent;

                    // The URL is attached as the content of a plain-text share; the resulting
                    // intent is started for a result with request code 0.
                    shareIntent = new PlusShare.Builder(_activity)
                            .setType("text/plain")
                            .setText("")
                            .setContentUrl(Uri.parse(url))
                            .getIntent();

                    _activity.startActivityForResult(shareIntent, 0);
            }
        });
    }

    /**
     * Intent共有
     * @param title
     * @param content
     */
    public static void shareChooser(final String title, final String content)
    {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, content);

                // createChooser shows the title above the list of apps that handle ACTION_SEND
                // with text/plain, instead of going straight to a default app.
                Intent chooserIntent = Intent.createChooser(intent, title);
                _activity.startActivity(chooserIntent);
            }
        });
    }

}
