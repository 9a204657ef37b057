// Stand-in for BaseGameUtils' GameHelper (not served by any registry): signs a player in through the account chooser and keeps the client connected as them.
package com.google.example.games.basegameutils;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Multiplayer;

public class GameHelper {
    public static final int RC_SIGN_IN = 9001;

    public interface GameHelperListener {
        void onSignInSucceeded();

        void onSignInFailed();
    }

    private Activity activity;
    private GameHelperListener listener;
    private GoogleApiClient client;
    private String account;

    /**
     * clientsToUse is ignored here; BaseGameUtils' GameHelper connects only the APIs it names.
     */
    public GameHelper(Activity activity, int clientsToUse) { this.activity = activity; }

    /**
     * Does nothing here; BaseGameUtils' GameHelper turns its error dialogs on or off.
     */
    public void setShowErrorDialogs(boolean show) {}

    /**
     * Does nothing here; BaseGameUtils' GameHelper turns its debug log on or off.
     */
    public void enableDebugLog(boolean enabled) {}

    public void setup(GameHelperListener listener) {
        this.listener = listener;
        client = new GoogleApiClient();
    }

    public GoogleApiClient getApiClient() { return client; }

    public void beginUserInitiatedSignIn() {
        activity.startActivityForResult(AccountManager.newChooseAccountIntent(null, null, new String[] {"com.google"},
                null, null, null, null), RC_SIGN_IN);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != RC_SIGN_IN) return;
        String name = resultCode == Activity.RESULT_OK && data != null ? data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME) : null;
        if (name == null) {
            listener.onSignInFailed();
            return;
        }
        account = name;
        client.connect(name);
        listener.onSignInSucceeded();
    }

    // Signs back in, silently, whoever signed in here before and did not sign out.
    public void onStart(Activity activity) {
        this.activity = activity;
        if (account == null || client.isConnected()) return;
        client.connect(account);
        listener.onSignInSucceeded();
    }

    public void onStop() { client.disconnect(); }

    public void signOut() {
        client.disconnect();
        account = null;
    }

    public String getInvitationId() {
        Invitation invitation = activity.getIntent().getParcelableExtra(Multiplayer.EXTRA_INVITATION);
        return invitation == null ? null : invitation.getInvitationId();
    }
}
