/*
 * Classifies the device's current connection as "WIFI", "2G", "3G", "4G", "5G" or "NONE" from
 * ConnectivityManager data. getNetworkType first requires an available active network. Below
 * Android M it checks the Wi-Fi and mobile types directly, and from M on it scans every network.
 * Any mobile subtype goes through subtypeToGeneration. Lookups are kept in static fields that each
 * call overwrites, so they hold only the latest call's results.
 */
package com.belletec.eventAnalyzer.network;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

public final class NetworkTypeHelper
{
	private static ConnectivityManager connectivityManager;
	private static NetworkInfo activeNetworkInfo; //网络是否可用
	private static NetworkInfo currentNetworkInfo;
	private static Network[] allNetworks;

	/**
	 * Maps a TelephonyManager subtype to a generation label. Codes not listed fall to a name
	 * check: TD-SCDMA, WCDMA or CDMA2000 (any case) give "3G", and any other name gives "5G". For
	 * example, NETWORK_TYPE_LTE gives "4G".
	 */
	@SuppressLint("InlinedApi")
	private static String subtypeToGeneration(int subtype, String subtypeName)
	{
		String result = "3G";
		switch (subtype)
		{
			case TelephonyManager.NETWORK_TYPE_1xRTT:
			case TelephonyManager.NETWORK_TYPE_CDMA:
			case TelephonyManager.NETWORK_TYPE_EDGE:
			case TelephonyManager.NETWORK_TYPE_GPRS:
			case TelephonyManager.NETWORK_TYPE_IDEN:
			case TelephonyManager.NETWORK_TYPE_GSM:
				result = "2G";
				break;
			case TelephonyManager.NETWORK_TYPE_EHRPD:
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
			case TelephonyManager.NETWORK_TYPE_EVDO_B:
			case TelephonyManager.NETWORK_TYPE_HSDPA:
			case TelephonyManager.NETWORK_TYPE_HSPA:
			case TelephonyManager.NETWORK_TYPE_HSPAP:
			case TelephonyManager.NETWORK_TYPE_HSUPA:
			case TelephonyManager.NETWORK_TYPE_UMTS:
			case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
				result = "3G";
				break;
			case TelephonyManager.NETWORK_TYPE_LTE:
			case TelephonyManager.NETWORK_TYPE_IWLAN:
				result = "4G";
				break;
			default:
				if (subtypeName.equalsIgnoreCase("TD-SCDMA") || subtypeName.equalsIgnoreCase("WCDMA") || subtypeName.equalsIgnoreCase("CDMA2000"))
				{
					result = "3G";
				} else
				{
					result = "5G";
				}
				break;
		}
		return result;
	}

	/**
	 * Returns "NONE" when the service is missing, no available active network exists, a lookup
	 * throws, or nothing connected is found. A null subtype name also leaves "NONE".
	 */
	public static String getNetworkType(Context context)
	{
		String networkType = "NONE";
		connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager == null) return "NONE";

		activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		if ((activeNetworkInfo == null) || (!activeNetworkInfo.isAvailable())) return "NONE";
		
		try
		{
			// Below Android M, Wi-Fi is checked first, so a connected Wi-Fi wins even when mobile
			// is also connected.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			{
				currentNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				if ((currentNetworkInfo != null) && (currentNetworkInfo.isConnected())) return "WIFI";

				currentNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				if ((currentNetworkInfo != null) && (currentNetworkInfo.isConnected()))
				{
					String subtypeName = currentNetworkInfo.getSubtypeName();
					if (subtypeName != null)
						networkType = subtypeToGeneration(activeNetworkInfo.getSubtype(), subtypeName);
					return networkType;
				}
				return "NONE";
			}

			allNetworks = connectivityManager.getAllNetworks();
			if (allNetworks == null) return "NONE";

			// Wi-Fi returns at once. Any other connected network only sets networkType and the
			// loop goes on, so a later Wi-Fi still wins, and the last matching network sets the
			// result.
			for (final Network network : allNetworks)
			{
				currentNetworkInfo = connectivityManager.getNetworkInfo(network);

				if ((currentNetworkInfo != null) && (currentNetworkInfo.isConnected()))
				{
					if (ConnectivityManager.TYPE_WIFI == currentNetworkInfo.getType())
					{
						return "WIFI";
					}
					String subtypeName = currentNetworkInfo.getSubtypeName();
					if (subtypeName != null)
						networkType = subtypeToGeneration(currentNetworkInfo.getSubtype(), subtypeName);
				}
			}
		} catch (Exception e)
		{
			// Any exception from the lookups reports no connection instead of propagating.
			return "NONE";
		}

		return networkType;
	}
}
