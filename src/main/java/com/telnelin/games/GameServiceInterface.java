/*
 * Wraps a GameHelper so callers can sign in, submit scores, unlock achievements and open
 * leaderboard or achievement screens through one object, usually reached through the static
 * currentInstance that init sets. The host activity must forward its onStart, onStop and
 * onActivityResult calls so the helper can follow the activity lifecycle and receive the results
 * of the screens started here. Every facade action except isSignedIn is posted to the supplied
 * Handler, so it runs later on that handler's thread and not on the caller's.
 */
package com.telnelin.games;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import com.telnelin.utils.GameHelper;

/**
 * GMS のプロキシ
 */
public class GameServiceInterface implements GameHelper.GameHelperListener
{
    /**
     * Request codes used when starting the leaderboard and achievement screens; they come back
     * with the activity's result, which onActivityResult passes on unchanged.
     */
    final int REQUEST_LEADERBOARD = 3001;
    final int REQUEST_ALL_LEADERBOARD = 3002;
    final int REQUEST_ACHIEVEMENT = 3003;


    /**
     * Set by init; each init call replaces the previous instance.
     */
    public static GameServiceInterface currentInstance;   // 便利用のインスタンス

    private GameHelper _game_helper;

    private Activity _activity;
    private Handler  _handler;


    /**
     * コンストラクタ
     * @param activity
     * @param handler
     */
    public GameServiceInterface(Activity activity, Handler handler)
    {
        _activity = activity;
        _handler  = handler;

        // The helper is created first, then setup registers this object as the listener for
        // sign-in outcomes and asks for the games client.
        _game_helper = new GameHelper(activity);

        // 設定
        _game_helper.setup(this, GameHelper.CLIENT_GAMES);
    }

    /**
     * インスタンス初期化
     * @param activity
     * @param handler
     */
    public static void init(Activity activity, Handler handler)
    {
        currentInstance = new GameServiceInterface(activity, handler);
    }



    /**
     * onStart()からコールすること
     */
    public void onStart(){ _game_helper.onStart(_activity);}

    /**
     * onStop()からコールすること
     */
    public void onStop() { _game_helper.onStop(); }

    /**
     * onActivityResult()からコールすること
     * @param request
     * @param response
     * @param data
     */
    public void onActivityResult(int request, int response, Intent data)
    {
        // Passed through unchanged so the helper receives the results of the screens started with
        // the request codes above.
        _game_helper.onActivityResult(request, response, data);
    }

    /**
     * Both sign-in callbacks are left empty, so callers learn the state only by asking isSignedIn.
     */
    @Override
    public void onSignInFailed()
    {
    }

    @Override
    public void onSignInSucceeded()
    {
    }


    /*
        Facade Methods
     */

    /**
     * サインイン
     */
    public void signIn()
    {
        // Posted rather than run directly, so the sign-in flow starts on the handler's thread and
        // signIn returns before it begins.
        _handler.post(new Runnable()
        {
            public void run()
            {
                _game_helper.beginUserInitiatedSignIn();

            }
        });
    }

    /**
     * サインアウト
     */
    public void signOut()
    {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                _game_helper.signOut();
            }
        });
    }

    /**
     * サインイン状態
     */
    public boolean isSignedIn(){ return _game_helper.isSignedIn(); }

    /**
     * スコア送信
     * @param id ID
     * @param value 値
     */
    public void submitScore(final String id, final long value)
    {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                // getGamesClient is read when the runnable runs, not when submitScore is called.
                _game_helper.getGamesClient().submitScore(id, value);
            }
        });
    }

    /**
     * ランキング表示インテント
     * @param id
     */
    public void getLeaderboardIntent(final String id)
    {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                // The intent is built and started in one step on the handler's thread;
                // REQUEST_LEADERBOARD tags the result.
                _activity.startActivityForResult(
                        _game_helper.getGamesClient().getLeaderboardIntent(id), REQUEST_LEADERBOARD);
            }
        });
    }

    /**
     * すべてのランキング表示インテント
     */
    public void getAllLeaderboardsIntent()
    {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                _activity.startActivityForResult(
                        _game_helper.getGamesClient().getAllLeaderboardsIntent(), REQUEST_ALL_LEADERBOARD);
            }
        });
    }

    /**
     * 実績解除
     * @param id 実績ID
     */
    public void unlockAchievement(final String id)
    {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                _game_helper.getGamesClient().unlockAchievement(id);
            }
        });
    }

    /**
     * 実績表示インテント
     */
    public void getAchievementsIntent()
    {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                _activity.startActivityForResult(
                        _game_helper.getGamesClient().getAchievementsIntent(), REQUEST_ACHIEVEMENT);
            }
        });
    }

}
