/*
 * Signs a user in and, on success, loads the account details and brings up remote connectivity.
 * The login request sends the username, password, this device's unique ID and the app version. Its
 * callback keeps the account status string from the login response, then requests account details.
 * When that second request succeeds, a proxy module and a peer-to-peer module are initialized with
 * the remote credentials held by the Account singleton. The caller's optional completion gets
 * either the login failure, or the details status paired with the saved account status.
 */
package com.synevia.izon.controllers;

import android.content.Context;

import com.synevia.izon.common.StatusBase;
import com.synevia.izon.models.Account;
import com.synevia.izon.modules.GenericCompletionBlockHandler;
import com.synevia.izon.modules.connectivity.yoics.YoicsP2PConnectivityModule;
import com.synevia.izon.modules.connectivity.yoics.YoicsProxyConnectivityModule;
import com.synevia.izon.modules.stemserver.StemServerCommandDefns;
import com.synevia.izon.modules.stemserver.StemServerCommands;
import com.synevia.izon.modules.stemserver.responsehandlers.LoginResponse;
import com.synevia.izon.utils.AppInfo;
import com.synevia.izon.utils.Logger;
import com.synevia.izon.utils.SystemInfo;

/**
 * The LoginController class is responsible for handling the processes associated with logging into
 * a user account.
 */
public class LoginController {

    private final String TAG = this.getClass().getSimpleName();

    /**
     * Perform the log in process for a registered account.
     *
     * @param context The application context.
     * @param username The email address (username) of the account.
     * @param password The string password of the account.
     * @param completion The completion block handler performed when the log in request completes.
     */
    public void performLogin(final Context context, final String username, final String password,
                             final GenericCompletionBlockHandler completion) {

        final StemServerCommands stemServer = StemServerCommands.getInstance();

        stemServer.logIn(username, password, SystemInfo.getUniqueDeviceID(), AppInfo.getAppVersion(), new GenericCompletionBlockHandler() {
            @Override
            public void processResponse(StatusBase status, Object object) {
                if (status.getCode() == StemServerCommandDefns.kSuccess) {

                    // The account status is captured here because the inner callback's own object
                    // parameter shadows this one, and it is what the caller receives on the
                    // success path. The cast relies on a successful login delivering a
                    // LoginResponse.
                    String value = ((LoginResponse)object).getAccountStatus();

                    // retrieve the account details
                    stemServer.retrieveAccountDetails(new GenericCompletionBlockHandler() {
                        @Override
                        public void processResponse(StatusBase status, Object object) {
                            // The connectivity modules are set up only when the details request
                            // succeeds; on failure the caller is still notified below.
                            if (status.getCode() == StemServerCommandDefns.kSuccess) {
                                Logger.d(TAG, "Successfully logged in a retrieved account information.");

                                YoicsProxyConnectivityModule ypcm = new YoicsProxyConnectivityModule();
                                ypcm.initializeConnection(
                                    Account.getInstance().getRemoteUsername(),
                                    Account.getInstance().getRemotePassword(),
                                    null);

                                YoicsP2PConnectivityModule yp2pcm = new YoicsP2PConnectivityModule(
                                        null,
                                        Account.getInstance().getRemoteUsername(),
                                        Account.getInstance().getRemotePassword());

                                yp2pcm.initializeConnection(null, null, null);

                            }
                            if (completion != null) {
                                // The status comes from the details request while the value is the
                                // login's account status, so a details failure still carries that
                                // string.
                                completion.processResponse(status, value);
                            }
                        }
                    });
                } else {
                    // A login failure returns the raw response object instead of an account status
                    // string.
                    if (completion != null) {
                        completion.processResponse(status, object);
                    }
                }
            }
        });

    }
}
