/*
 * A bottom sheet that builds one text row per server from DataManager's list, shows the rows in a
 * plain ListView, and on a tap passes the row text and the matching Server to the listener given
 * at construction, then closes. Rows and servers share indexes, which is how a tapped position
 * maps back to its server.
 */
package com.ixlatec.bullvpn.ui.servers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.ixlatec.bullvpn.Application.DataManager;
import com.ixlatec.bullvpn.Model.Server;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the servers as "country #n" (PRO marked); a tap hands the row and its server on.
 */
public class ServersSheet extends BottomSheetDialogFragment {
    public interface OnServerSelectedListener {
        void onServerSelected(String model, Server server);
    }

    private final OnServerSelectedListener listener;

    /**
     * The listener must be non-null, because the row click calls it without a check.
     */
    public ServersSheet(OnServerSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The rows are built once per view creation, so the text shown does not follow later
        // changes to the list until the sheet is opened again.
        List<Server> servers = DataManager.getVPNServers();
        List<String> rows = new ArrayList<>();
        for (Server server : servers)
            rows.add(server.getHostname() + " #" + (server.getPosition() + 1) + (server.isPro() ? " PRO" : ""));
        ListView list = new ListView(getContext());
        list.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, rows));
        list.setOnItemClickListener((parent, view, position, id) -> {
            listener.onServerSelected(rows.get(position), servers.get(position));
            dismiss();
        });
        return list;
    }
}
