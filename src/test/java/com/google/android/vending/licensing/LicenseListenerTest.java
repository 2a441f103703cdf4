/*
 * Feeds LicenseListener a parcel shaped like the licensing service's answer and checks which
 * result key each response code gives.
 */
package com.google.android.vending.licensing;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LicenseListenerTest
{
	@Test
	public void responseCodesGiveTheResultKeys()
	{
		assertEquals(LicenseChecker.RESULT_ALLOW, answer(0));
		assertEquals(LicenseChecker.RESULT_DONT_ALLOW, answer(1));
		assertEquals(LicenseChecker.RESULT_ALLOW, answer(2));
		assertEquals(LicenseChecker.RESULT_ERROR, answer(3));
	}

	private static String answer(int responseCode)
	{
		// A one-element array is used because the lambda cannot assign a local.
		String[] result = new String[1];
		Parcel data = Parcel.obtain();
		data.writeInterfaceToken(LicenseListener.LISTENER);
		data.writeInt(responseCode);
		data.writeString("signed data");
		data.writeString("signature");
		// Rewinds so that onTransact reads from the interface token written first.
		data.setDataPosition(0);
		new LicenseListener(r -> result[0] = r).onTransact(1, data, null, 0);
		return result[0];
	}
}
