/*
 * Binds the Play Store's licensing service and, once it connects, sends one one-way request
 * carrying a random nonce, the package name and a LicenseListener binder that later receives the
 * answer. The connection is unbound right after the request. When binding or the request fails,
 * the listener gets RESULT_ERROR at once.
 */
package com.google.android.vending.licensing;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import java.security.SecureRandom;

/**
 * Asks the Play Store's licensing service whether this app is licensed. The answer comes back
 * through LicenseListener as one of the three result keys.
 */
public class LicenseChecker
{
	public interface ILicenseCheckListener
	{
		void licenseResult(String result);
	}

	/**
	 * LicenseListenerTest expects response codes 0 and 2 to map to ALLOW, 1 to DONT_ALLOW and 3 to
	 * ERROR.
	 */
	public static String RESULT_ALLOW = "ALLOW";
	public static String RESULT_DONT_ALLOW = "DONT_ALLOW";
	public static String RESULT_ERROR = "ERROR";

	static final String SERVICE = "com.android.vending.licensing.ILicensingService";
	static final String TAG = "TAG";

	public static void check(final Context context, final ILicenseCheckListener listener)
	{
		ServiceConnection connection = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName name, IBinder service)
			{
				Parcel data = Parcel.obtain();
				try
				{
					data.writeInterfaceToken(SERVICE);
					data.writeLong(new SecureRandom().nextLong());
					data.writeString(context.getPackageName());
					data.writeStrongBinder(new LicenseListener(listener));
					// With FLAG_ONEWAY and a null reply, transact returns without waiting; the
					// answer arrives through the listener binder.
					service.transact(1, data, null, IBinder.FLAG_ONEWAY);
				}
				catch (RemoteException e)
				{
					Log.w(TAG, "licence check failed", e);
					listener.licenseResult(RESULT_ERROR);
				}
				finally
				{
					data.recycle();
					// This sits in the finally block, so the service is unbound whether or not the
					// request was sent.
					context.unbindService(this);
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name)
			{
			}
		};
		Intent intent = new Intent(SERVICE).setPackage("com.android.vending");
		// When the bind fails, the error is reported before check returns.
		if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE))
		{
			Log.w(TAG, "licensing service not bound");
			listener.licenseResult(RESULT_ERROR);
		}
	}
}
