/*
 * Holds the server list as shared static state, which DataService replaces after each successful
 * parse, plus the id that VpnServiceImpl.StartVPN stores for the chosen server; lookups scan the
 * list in order by id.
 */
package com.ixlatec.bullvpn.Application;

import com.ixlatec.bullvpn.Model.Server;

import java.util.ArrayList;
import java.util.List;

/**
 * The servers loaded from the API and the id of the selected one.
 */
public class DataManager {
    public static List<Server> Servers = new ArrayList<>();
    public static String Server_ID = "";

    public static List<Server> getVPNServers() {
        return Servers;
    }

    public static Server findVPNServerById(String id) {
        for (Server server : Servers)
            if (server.getId().equals(id))
                return server;
        return null;
    }

    public static String GetSelectedCountry() {
        Server server = findVPNServerById(Server_ID);
        // An unknown or empty Server_ID falls back to the first server; with no servers the result
        // is an empty string.
        if (server == null && !Servers.isEmpty())
            server = Servers.get(0);
        return server == null ? "" : server.getHostname();
    }
}
