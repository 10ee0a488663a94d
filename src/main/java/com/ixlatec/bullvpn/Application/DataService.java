/*
 * Fetches one JSON document with HTTP GET from the api_url string resource, and repeats the
 * request against default_api_url if that fails; the first body that arrives goes to parse. parse
 * builds a Server for each entry of the servers array, hands the config object to Configs and the
 * list to DataManager, then tells the listener. A JSON error is logged and reported as
 * onGetDataFromServerFailed(-1) instead. load must run first, because both parse and the error
 * callback use the queue it creates.
 */
package com.ixlatec.bullvpn.Application;

import android.app.Activity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.ixlatec.bullvpn.Helper.Configs;
import com.ixlatec.bullvpn.Helper.Logger;
import com.ixlatec.bullvpn.Interface.DataServiceListener;
import com.ixlatec.bullvpn.Model.Server;
import com.ixlatec.bullvpn.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the config and the servers from the API, falling back to the default API on a network or
 * HTTP error.
 */
public class DataService {
    private final DataServiceListener listener;
    private RequestQueue queue;

    public DataService(Activity activity, DataServiceListener listener) {
        this.listener = listener;
    }

    public void load(Activity activity) {
        // One queue per load, stopped with its last answer.
        queue = Volley.newRequestQueue(activity);
        // The primary request's error handler adds the fallback request to the same queue, so only
        // the fallback's error ever reaches the listener.
        queue.add(new StringRequest(Request.Method.GET, activity.getString(R.string.api_url), this::parse,
                error -> queue.add(new StringRequest(Request.Method.GET, activity.getString(R.string.default_api_url), this::parse,
                        defaultError -> {
                            queue.stop();
                            listener.onGetDataFromDefaultServerFailed(statusOf(defaultError));
                        }))));
    }

    private static int statusOf(VolleyError error) {
        // Gives -1 when the error carried no HTTP response, and otherwise that response's status
        // code.
        return error.networkResponse == null ? -1 : error.networkResponse.statusCode;
    }

    private void parse(String body) {
        queue.stop();
        try {
            JSONObject data = new JSONObject(body);
            JSONObject config = data.getJSONObject("config");
            JSONArray array = data.getJSONArray("servers");
            List<Server> servers = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject s = array.getJSONObject(i);
                String hostname = s.getString("hostname");
                // position counts the earlier servers with the same hostname: for the hostnames A,
                // B, A the positions are 0, 0, 1.
                int position = 0;
                for (Server earlier : servers)
                    if (earlier.getHostname().equals(hostname))
                        position++;
                // id, hostname and config are required, and a missing one throws into the catch;
                // ip and pro fall back to the empty string and false. The array position i becomes
                // the server's index.
                servers.add(new Server(s.getString("id"), s.optString("ip"), hostname, s.getString("config"),
                        s.optBoolean("pro"), position, i));
            }
            // Config and servers are stored only after every entry has parsed, so one malformed
            // entry leaves the previous data untouched.
            Configs.getInstance().setConfig(config);
            DataManager.Servers = servers;
        } catch (JSONException e) {
            Logger.e("Tester", "DataService : " + e.getMessage());
            listener.onGetDataFromServerFailed(-1);
            return;
        }
        listener.onGetDataFromServerFinished();
    }
}
