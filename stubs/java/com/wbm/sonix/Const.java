/*
 * Stand-in for the outside class com.wbm.sonix.Const, which no registry serves: only the constant
 * the app reads. The camera networks' SSID prefix, the same as the string resource SSID_PREFIX.
 */
package com.wbm.sonix;

public class Const {
    public static final String WIFI_PREFIX = "Liv_Cam_";
}
