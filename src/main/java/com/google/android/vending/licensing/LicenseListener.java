/*
 * Receives one licensing result over Binder IPC and turns its raw response code into one of three
 * LicenseChecker results for the stored listener, which is held for one transaction only.
 */
package com.google.android.vending.licensing;

import android.os.Binder;
import android.os.Parcel;
import android.util.Log;

class LicenseListener extends Binder {

	LicenseChecker.ILicenseCheckListener _listener;
	static final String LISTENER = "com.android.vending.licensing.ILicenseResultListener";
	static final String TAG = "TAG";

	public LicenseListener(LicenseChecker.ILicenseCheckListener listener_)
	{
		_listener = listener_;
	}
	
	@Override
	public boolean onTransact(int code, Parcel data, Parcel reply, int flags) {

		Log.d(TAG, "onTransact");

	    switch (code) {
	        case 1: {
	            // Throws SecurityException if the caller's interface token differs from LISTENER,
	            // before any field is read.
	            data.enforceInterface(LISTENER);
	            int responseCode = data.readInt();
	            // signed data and signature are read but not checked
	            data.readString();
	            data.readString();
	            // Code 1 gives DONT_ALLOW, 0 or 2 give ALLOW, and any other value, such as 3,
	            // gives ERROR.
	            if(responseCode == 1){
	            	_listener.licenseResult(LicenseChecker.RESULT_DONT_ALLOW);
	            }else if(responseCode == 0 || responseCode== 2){
	            	_listener.licenseResult(LicenseChecker.RESULT_ALLOW);
	            }else{
	            	_listener.licenseResult(LicenseChecker.RESULT_ERROR);
	            }
	        }
	    }
	    
	    // Cleared after every transaction, whatever the code.
	    _listener = null;
	    return true;
	}
}
