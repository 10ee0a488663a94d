/*
 * Outcome callbacks of DataService.load; errorCode is an HTTP status or -1.
 */
package com.ixlatec.bullvpn.Interface;

public interface DataServiceListener {
    void onGetDataFromServerFinished();

    void onGetDataFromServerFailed(int errorCode);

    void onGetDataFromDefaultServerFailed(int errorCode);
}
