package com.evmetia.receive;

import android.content.Context;
import android.net.wifi.WifiConfiguration;

public class WifiAdmin {
	// TODO(phone-side issue)
	public WifiAdmin(Context context) {
	}

	public WifiConfiguration CreateWifiInfo(String SSID, String Password, int Type) {
		return null;
	}

	public boolean addNetwork(WifiConfiguration wcg) {
		return false;
	}

	public WifiConfiguration IsExsits(String SSID) {
		return null;
	}

	public void enableNetworkPriority(String SSID) {
	}

	public void disableNetworkPriority(String SSID) {
	}

	public void disableNework(String SSID) {
	}

	public void disableOtherNework(String SSID) {
	}

	public void enableOtherNetwork(String SSID) {
	}

	public void enableOtherNetwork2(String SSID) {
	}

	public void enableAllnetwork() {
	}

	public void addEnableSSIDList(String curSSID, String prefix) {
	}

	public boolean isConnected(String SSID) {
		return false;
	}
}
