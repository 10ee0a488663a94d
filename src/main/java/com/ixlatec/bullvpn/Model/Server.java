/*
 * An immutable value built by DataService from each API entry and by MainApplication for the ad
 * server.
 */
package com.ixlatec.bullvpn.Model;

/**
 * One VPN server from the API: hostname is its country name and config the tunnel's URI.
 */
public class Server {
    private final String id, ip, hostname, config;
    private final boolean pro;
    /**
     * position counts earlier servers with the same hostname, starting at 0; index is the place in
     * the API array, or -1 for the ad server.
     */
    private final int position, index;

    public Server(String id, String ip, String hostname, String config, boolean pro, int position, int index) {
        this.id = id;
        this.ip = ip;
        this.hostname = hostname;
        this.config = config;
        this.pro = pro;
        this.position = position;
        this.index = index;
    }

    public String getId() {
        return id;
    }

    public String getIp() {
        return ip;
    }

    public String getHostname() {
        return hostname;
    }

    public String getConfig() {
        return config;
    }

    public boolean isPro() {
        return pro;
    }

    public int getPosition() {
        return position;
    }

    public int getIndex() {
        return index;
    }
}
