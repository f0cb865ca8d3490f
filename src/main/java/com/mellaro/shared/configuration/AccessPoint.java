package com.mellaro.shared.configuration;

public class AccessPoint implements Comparable<AccessPoint> {
    public boolean connected;
    public boolean stored;

    public String ssid;
    public String bssid;
    public int channel;
    public boolean secured;

    public String password;
    public boolean static_ip;
    public String ip;
    public String mask;
    public String gateway;
    public String dns;

    public int signal;
    public int signalLevel;

    /**
     * A connected entry sorts before an unconnected one; otherwise the stronger signal sorts
     * first, and equal signals compare as 0.
     */
    @Override
    public int compareTo(AccessPoint ap) {
        return connected != ap.connected ? (connected ? -1 : 1) : signal > ap.signal ? -1 : signal < ap.signal ? 1 : 0;
    }
}
