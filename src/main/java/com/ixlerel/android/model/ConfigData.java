/*
 * Holds device, build and network settings as public mutable fields with defaults, plus a fixed
 * service address.
 */
package com.ixlerel.android.model;

public class ConfigData {

	/**
	 * Both addresses default to loopback, while the other strings stay null until assigned.
	 */
	public String ip = "127.0.0.1";
	public String ipv6 = "::1";
	public boolean debugMode = false;
	public boolean testMode = false;
	public boolean serverMode = false;
	public String testUrl = null;
	public String packageName = null;
	public String version = null;
	public String environment = null;
	public String locale = null;
    public String deviceUniqueIdentifier = null;
    public String operatingSystem = null;
    public String deviceName = null;
    public String deviceModel = null;

    /**
     * Returns one constant on every call and reads no field, so environment and testUrl do not
     * change it.
     */
    public String getServiceUrl() {
        return "https://api.gamebackend.example";
    }
}
