/*
 * Static helpers that read device data through the Context stored by init, which must run before
 * either getter. getAccount lists the names of the Google accounts on the device, and
 * getVersionName reads the app's version name from the package manager.
 */
package com.telnelin.lib;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;

import org.apache.commons.lang3.StringUtils;

/**
 * ユーティリティのプロキシ
 */
public class UtilsInterface
{
    private static Context _context;  // context
    private static Handler  _handler; // handler

    /**
     * 初期化
     * @param context
     * @param handler
     */
    public static void init(Context context, Handler handler)
    {
        _context = context;
        _handler = handler;
    }


    /**
     * 端末に登録されているGoogleアカウントを一覧する
     * @return ","区切りの文字列
     */
    public static String getAccount()
    {
        AccountManager am = AccountManager.get(_context);
        Account[] acs = am.getAccountsByType("com.google");
        String[] ac_str = new String[acs.length];
        for(int i= 0; i < acs.length; i++){
            ac_str[i] = acs[i].name;
        }

        // Names keep the order AccountManager returned; for example names first and second give
        // "first,second".
        return StringUtils.join(ac_str, ",");
    }

    /**
     * バージョン名の取得
     * @return バージョン名
     */
    public static String getVersionName()
    {
        // Fallback returned when the package lookup throws NameNotFoundException.
        String versionName = "1.0.0";
        PackageManager pm = _context.getPackageManager();

        try{
            PackageInfo pi = pm.getPackageInfo(_context.getPackageName(), 0);
            versionName = pi.versionName;
        }catch (PackageManager.NameNotFoundException e){ }

        return versionName;
    }

}
