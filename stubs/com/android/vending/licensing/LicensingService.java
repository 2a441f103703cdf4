package com.android.vending.licensing;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Stand-in for the Play Store's licensing service, a host that is not rebuilt here. It reads a
 * licence request and always answers the request's listener with response code 1, not licensed.
 */
public class LicensingService extends Binder
{
	static final int NOT_LICENSED = 1;

	@Override
	protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
	{
		if (code != 1)
			return super.onTransact(code, data, reply, flags);
		data.enforceInterface("com.android.vending.licensing.ILicensingService");
		data.readLong();
		data.readString();
		IBinder listener = data.readStrongBinder();
		Parcel answer = Parcel.obtain();
		try
		{
			answer.writeInterfaceToken("com.android.vending.licensing.ILicenseResultListener");
			answer.writeInt(NOT_LICENSED);
			answer.writeString(null);
			answer.writeString(null);
			listener.transact(1, answer, null, IBinder.FLAG_ONEWAY);
		}
		finally
		{
			answer.recycle();
		}
		return true;
	}
}
