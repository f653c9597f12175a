package com.evsalia.tabook.util;

import android.util.Log;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Derives the password of a downloaded issue's PDF.
 */
public class Security {

	/*
	 * MD5 (as hex) of the publisher, the issue, its update time stamp and the customer's DRM salt
	 */
	public static String generateDRMPassword(String publisherId, String issueId, String updateTs, String drmSalt) {
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("MD5");
			md.update((publisherId + issueId + updateTs + drmSalt).getBytes());
		} catch (NoSuchAlgorithmException e) {
			Log.e(Security.class.getSimpleName(), e.getMessage());
			e.printStackTrace();
		}
		BigInteger number = new BigInteger(1, md.digest());
		return String.format("%032x", number);
	}
}
