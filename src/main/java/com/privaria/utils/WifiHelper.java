/*
 * Keeps one WifiManager for lookups, and each getInstance call replaces it so the latest manager
 * is always used. findConfig scans the saved networks for an exact quoted SSID. createConfig fills
 * a fresh WifiConfiguration for an open, WEP or WPA network, choosing key management, auth
 * algorithms and ciphers by the WifiCipher value.
 */
package com.privaria.utils;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.util.List;

/**
 * Finds and builds Wi-Fi network configurations for WifiManager.
 */
public class WifiHelper {
    private static WifiHelper instance;
    private WifiManager wifiManager;

    public enum WifiCipher {
        WIFICIPHER_NOPASS, WIFICIPHER_WEP, WIFICIPHER_WPA
    }

    private WifiHelper(WifiManager wifiManager) {
        this.wifiManager = wifiManager;
    }

    public static synchronized WifiHelper getInstance(WifiManager wifiManager) {
        if (instance == null) {
            instance = new WifiHelper(wifiManager);
        } else {
            // Swaps in the manager passed in, so the instance always works with the last one
            // given.
            instance.wifiManager = wifiManager;
        }
        return instance;
    }

    /**
     * The saved network named ssid, or null.
     */
    public WifiConfiguration findConfig(String ssid) {
        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
        // A null list from getConfiguredNetworks is treated as no match.
        if (configs == null) {
            return null;
        }
        // Saved names are compared with their quotes, e.g. ssid home matches config.SSID
        // "\"home\"" exactly and case-sensitively.
        String quoted = "\"" + ssid + "\"";
        for (WifiConfiguration config : configs) {
            if (quoted.equals(config.SSID)) {
                return config;
            }
        }
        return null;
    }

    /**
     * A new configuration for ssid; the system expects the SSID and the keys in double quotes.
     */
    public WifiConfiguration createConfig(String ssid, String password, WifiCipher cipher) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + ssid + "\"";
        switch (cipher) {
            case WIFICIPHER_NOPASS:
                // Open network: no key management, so no password is used.
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                break;
            case WIFICIPHER_WEP:
                // WEP: the quoted key goes in slot 0, which is also the key used to transmit. Open
                // and shared authentication and both 40- and 104-bit group ciphers are allowed.
                config.wepKeys[0] = "\"" + password + "\"";
                config.wepTxKeyIndex = 0;
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                break;
            case WIFICIPHER_WPA:
                // WPA: the passphrase is quoted. WPA and RSN with TKIP or CCMP are all allowed, so
                // access points of either generation can match.
                config.preSharedKey = "\"" + password + "\"";
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                break;
        }
        // The new configuration is marked enabled rather than disabled.
        config.status = WifiConfiguration.Status.ENABLED;
        return config;
    }
}
