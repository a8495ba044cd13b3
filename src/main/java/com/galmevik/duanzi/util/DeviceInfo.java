/*
 * Reads device and SIM details from Build, display metrics, the telephony manager and the Wi-Fi
 * manager, and returns them as strings. The methods share no state. The telephony lookups swallow
 * exceptions and substitute a fixed fallback. The MAC lookup may switch Wi-Fi on and off and block
 * while doing so.
 */
package com.galmevik.duanzi.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

public class DeviceInfo {

    /**
     * 获取系统版本号
     */
    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * 获取手机型号
     */
    public static String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * 获取手机品牌
     */
    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    /**
     * 获取设备分辨率
     */
    public static String getScreenResolution(Context context) {
        // Uses the application context's current metrics and writes width then height, e.g.
        // "1080X1920".
        DisplayMetrics metrics = context.getApplicationContext().getResources().getDisplayMetrics();
        return metrics.widthPixels + "X" + metrics.heightPixels;
    }
/**
	 * 获取 SIM 卡用户标识，取不到时返回 "0"
	 */
	public static String getSubscriberId(Context context) {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String subscriberId = null;
		try {
			subscriberId = tm.getSubscriberId();
		} catch (Exception e) {
		}
		// A missing value becomes "0" here, unlike getDeviceId, which gives "". Any exception from
		// the lookup is ignored and treated as a missing value.
		if (subscriberId == null || "".equals(subscriberId)) {
			subscriberId = "0";
		}
		return subscriberId;
	}

	//获取电话设备号
    public static String getDeviceId(Context context) {
        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        String deviceInfo = null;
        try {
            deviceInfo = tm.getDeviceId();
        } catch (Exception e) {
        }
        // A null result, an empty result and a failed lookup all give "".
        if (TextUtils.isEmpty(deviceInfo)) {
            return "";
        }
        
        return deviceInfo;
	}
	
	/**
	 * 获取Mac地址
	 */
	public static String getMacAddress(Context context) {
		String macAddress = null;
		WifiInfo info;

        WifiManager wifiManager = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        info = (null == wifiManager ? null : wifiManager.getConnectionInfo());

        if (null != info) {
            macAddress = info.getMacAddress();

            // Only when the first read gives an empty or null MAC is Wi-Fi turned on. If Wi-Fi was
            // off, the calling thread then blocks for 15 seconds and Wi-Fi is switched off again
            // before the connection info is read once more.
            if ("".equals(macAddress)
                    || macAddress == null) {

                if (wifiManager != null) {
                    boolean isEnabled = wifiManager.isWifiEnabled();

                    wifiManager.setWifiEnabled(true);

                    if (!isEnabled) {
                        try {
                            Thread.sleep(1000 * 15);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        wifiManager.setWifiEnabled(false);
                    }

                    wifiManager = (WifiManager) context
                            .getSystemService(Context.WIFI_SERVICE);
                    info = (null == wifiManager ? null : wifiManager
                            .getConnectionInfo());
                    if (null != info) {
                        macAddress = info.getMacAddress();
                    }
                }
            }
        }

        // Can be null or empty when no read produced an address.
        return macAddress;
	}

}
