// Stand-in for Google Play services (not served by any registry): a game client, connected as the account it signed in with.
package com.google.android.gms.common.api;

public class GoogleApiClient {
    private volatile String account;

    /**
     * Connects at once as the given account, unlike the library's asynchronous connect().
     */
    public void connect(String accountName) { account = accountName; }

    public String getAccountName() { return account; }

    public boolean isConnected() { return account != null; }

    public void disconnect() { account = null; }
}
