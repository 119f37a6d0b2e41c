package com.evmetia.receive;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

/**
 * The phone's saved Wi-Fi networks, as the live screen and the Wi-Fi setup page use them. SSIDs are
 * matched with or without the double quotes that WifiConfiguration and WifiInfo put around them.
 */
public class WifiAdmin {
	private WifiManager mWifiManager;
	private ConnectivityManager mConnManager;

	public WifiAdmin(Context context) {
		mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		mConnManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/**
	 * Builds the configuration of SSID for the type codes of DeviceListActivity.getAuth: 0 open,
	 * 1 WEP, 2 WPA, 3 WPA2, 4 enterprise (EAP), 5 none of these. A saved network of the same SSID
	 * is removed first, so the new password replaces the old one.
	 */
	public WifiConfiguration CreateWifiInfo(String SSID, String Password, int Type) {
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = "\"" + unquote(SSID) + "\"";

		WifiConfiguration tempConfig = IsExsits(SSID);
		if (tempConfig != null) {
			mWifiManager.removeNetwork(tempConfig.networkId);
		}

		// Type 5 carries no security the code knows, so the password decides: none is an open
		// network, a key (the setup page allows 5 characters) a WEP one.
		if (Type == 5) {
			Type = (Password == null || Password.length() == 0) ? 0 : 1;
		}

		if (Type == 0) {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		} else if (Type == 1) {
			config.wepKeys[0] = "\"" + Password + "\"";
			config.wepTxKeyIndex = 0;
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
			config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
		} else if (Type == 2 || Type == 3) {
			config.preSharedKey = "\"" + Password + "\"";
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			config.allowedProtocols.set(Type == 2 ? WifiConfiguration.Protocol.WPA : WifiConfiguration.Protocol.RSN);
			config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
			config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
			config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
			config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
		} else if (Type == 4) {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
			config.enterpriseConfig.setEapMethod(WifiEnterpriseConfig.Eap.PEAP);
			config.enterpriseConfig.setPassword(Password);
		}
		return config;
	}

	/** Adds the network and enables it for connecting; returns whether both worked. */
	public boolean addNetwork(WifiConfiguration wcg) {
		int wcgID = mWifiManager.addNetwork(wcg);
		if (wcgID < 0) {
			return false;
		}
		return mWifiManager.enableNetwork(wcgID, true);
	}

	/** The saved network of SSID, or null. */
	public WifiConfiguration IsExsits(String SSID) {
		List<WifiConfiguration> existingConfigs = mWifiManager.getConfiguredNetworks();
		if (existingConfigs == null || SSID == null) {
			return null;
		}
		for (WifiConfiguration existingConfig : existingConfigs) {
			if (existingConfig.SSID != null && unquote(existingConfig.SSID).equals(unquote(SSID))) {
				return existingConfig;
			}
		}
		return null;
	}

	/** Enables the saved network of SSID and puts it above every other saved network. */
	public void enableNetworkPriority(String SSID) {
		WifiConfiguration config = IsExsits(SSID);
		if (config == null) {
			return;
		}
		int maxPriority = 0;
		for (WifiConfiguration other : mWifiManager.getConfiguredNetworks()) {
			if (other.networkId != config.networkId && other.priority > maxPriority) {
				maxPriority = other.priority;
			}
		}
		if (config.priority <= maxPriority) {
			config.priority = maxPriority + 1;
			mWifiManager.updateNetwork(config);
		}
		mWifiManager.enableNetwork(config.networkId, false);
		mWifiManager.saveConfiguration();
	}

	/** Puts the saved network of SSID back to the lowest priority. */
	public void disableNetworkPriority(String SSID) {
		WifiConfiguration config = IsExsits(SSID);
		if (config == null) {
			return;
		}
		config.priority = 0;
		mWifiManager.updateNetwork(config);
		mWifiManager.saveConfiguration();
	}

	public void disableNework(String SSID) {
		WifiConfiguration config = IsExsits(SSID);
		if (config != null) {
			mWifiManager.disableNetwork(config.networkId);
		}
	}

	/** Disables the saved network of SSID, one of the networks other than the chosen camera. */
	public void disableOtherNework(String SSID) {
		disableNework(SSID);
	}

	/** Enables every saved network but the one of SSID. */
	public void enableOtherNetwork(String SSID) {
		List<WifiConfiguration> existingConfigs = mWifiManager.getConfiguredNetworks();
		if (existingConfigs == null) {
			return;
		}
		for (WifiConfiguration existingConfig : existingConfigs) {
			if (existingConfig.SSID != null && !unquote(existingConfig.SSID).equals(unquote(SSID))) {
				mWifiManager.enableNetwork(existingConfig.networkId, false);
			}
		}
	}

	/** As enableOtherNetwork, on leaving the camera SSID (the stored target, quoted or not). */
	public void enableOtherNetwork2(String SSID) {
		enableOtherNetwork(SSID);
	}

	public void enableAllnetwork() {
		List<WifiConfiguration> existingConfigs = mWifiManager.getConfiguredNetworks();
		if (existingConfigs == null) {
			return;
		}
		for (WifiConfiguration existingConfig : existingConfigs) {
			mWifiManager.enableNetwork(existingConfig.networkId, false);
		}
	}

	/**
	 * Enables every saved camera network (SSID starting with prefix), so the phone may join any
	 * camera in reach. curSSID, the network seen last (null when none), needs nothing of its own:
	 * when it is a camera network it is one of them.
	 */
	public void addEnableSSIDList(String curSSID, String prefix) {
		List<WifiConfiguration> existingConfigs = mWifiManager.getConfiguredNetworks();
		if (existingConfigs == null) {
			return;
		}
		for (WifiConfiguration existingConfig : existingConfigs) {
			if (existingConfig.SSID != null && unquote(existingConfig.SSID).startsWith(prefix)) {
				mWifiManager.enableNetwork(existingConfig.networkId, false);
			}
		}
	}

	/** Whether the phone's Wi-Fi link is up on a network whose SSID contains SSID. */
	public boolean isConnected(String SSID) {
		NetworkInfo mWifi = mConnManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		WifiInfo currentWifi = mWifiManager.getConnectionInfo();
		String curSSID = currentWifi.getSSID();
		return curSSID != null && curSSID.contains(SSID) && mWifi != null && mWifi.isConnected();
	}

	private static String unquote(String SSID) {
		if (SSID.length() >= 2 && SSID.startsWith("\"") && SSID.endsWith("\"")) {
			return SSID.substring(1, SSID.length() - 1);
		}
		return SSID;
	}
}
