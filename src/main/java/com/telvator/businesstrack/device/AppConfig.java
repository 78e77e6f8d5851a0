/*
 * Reads the SDK's settings from the application's manifest meta-data: the app key, account ID,
 * channel ID and an LBS flag. It also checks whether the app key matches an encoding of the
 * package name. String lookups go through getMetaData, which accepts String or Integer values and
 * gives null for anything else. The boolean lookup accepts only a Boolean and defaults to false.
 * Each call asks the PackageManager again, so nothing is cached.
 */
package com.telvator.businesstrack.device;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * 描述：获取App定义的（SDK应该获得的）信息
 */
public final class AppConfig {

	/**
	 * 获取应用APPKEY
	 */
	public static final String getAppKey(Context context) {
		return getMetaData(context, "telvator_appkey");
	}

	/**
	 * 获取账户ID
	 */
	public static final String getAccountId(Context context) {
		return getMetaData(context, "telvator_account_id");
	}

	/**
	 * 是否开启LBS
	 */
	public static final boolean isLbsEnabled(Context context) {
		return getMetaBoolean(context, "telvator_lbs");
	}
	
	public static final boolean isSignatureValid(Context context){
		String appKey = getMetaData(context, "telvator_appkey");
		// An app key that is null or shorter than two characters fails at once.
		if(appKey!=null&&appKey.length()>=2){
			String name = context.getPackageName();
			// This takes the whole app key, and it is searched for as written inside the
			// lower-cased encoding.
			String key = appKey.substring(0,appKey.length());
			// The fixed suffix is added before encoding, so package "com.demo" is encoded as
			// "com.demoacme" using the platform's default charset.
			String s = name+"acme";
			byte[] src = s.getBytes();
			String sigKey = SignatureEncoder.encode(src);
			if(sigKey.toLowerCase().contains(key)){
				return true;
			}
		}
		return false;
	}

	/**
	 * 获取应用APPCHANNELID
	 */
	public static final String getChannelId(Context context) {
		return getMetaData(context, "telvator_channelid");
	}
	
	// Metadata tool.
	private static final String getMetaData(Context context, String name) {
		String result = null;
		try {
			ApplicationInfo appInfo = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			// Numeric meta-data comes out of the Bundle as an Integer and is turned into its
			// decimal text. An absent key or any other type leaves the result null.
			final Object value = appInfo.metaData.get(name);
			if (value instanceof String) {
				result = (String) value;
			} else if (value instanceof Integer) {
				result = String.valueOf((Integer) value);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return result;
	}

	// Metadata tool.
	private static final boolean getMetaBoolean(Context context, String name) {
		boolean enable = false;
		try {
			ApplicationInfo appInfo = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			final Object value = appInfo.metaData.get(name);
			// Only a real boolean value can enable the flag; a string "true" stays false.
			if (value instanceof Boolean) {
				enable = (boolean) value;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return enable;
	}

}
