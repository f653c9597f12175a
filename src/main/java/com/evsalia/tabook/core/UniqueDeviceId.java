package com.evsalia.tabook.core;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Returns unique deviceId as hash of MD5 Mac Adress of the device.
 * The hash is used as unique deviceId for the app.
 * 
 */
public class UniqueDeviceId {

	private String id;
	private Boolean isLoadedFromCache;

	public Boolean getIsLoadedFromCache() {
		return this.isLoadedFromCache;
	}

	public String getId() {
		return this.id;
	}

	/**
	 * Returns unique deviceId as hash of MD5 Mac Adress of the device.
	 * The hash is used as unique deviceId for the app.
	 * 
	 * @param context
	 *            Context
	 * @return Unique DeviceId of the Device as hash of MD5 Mac Address.
	 */

	public static UniqueDeviceId getUniqueDeviceId(final Context context) {

		UniqueDeviceId uid = new UniqueDeviceId();

		WifiManager wm = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wm.getConnectionInfo();

		String macAdress = info.getMacAddress();
		if (macAdress == null || macAdress.length() == 0) {
			// no mac address available, use a fixed placeholder id
			uid.setIsLoadedFromCache(true);
			macAdress = "00000000000000000000000000000000";
		} else {
			MessageDigest messageDigest = null;
			try {
				messageDigest = MessageDigest.getInstance("MD5");
				messageDigest.update(macAdress.getBytes());
			} catch (NoSuchAlgorithmException e) {
				Log.e(uid.getClass().getSimpleName(), e.getMessage());
				e.printStackTrace();
			}
			// converting byte array to Hexadecimal String
			macAdress = new BigInteger(1, messageDigest.digest()).toString(16);
		}
		uid.setId(macAdress);
		return uid;
	}

	@Override
	public String toString() {
		return getId();
	}

	private void setIsLoadedFromCache(final Boolean isLoadedFromCache) {
		this.isLoadedFromCache = isLoadedFromCache;

	}

	private void setId(final String id) {
		this.id = id;

	}
}
