/*
 * Registers a new account on the server and, once that succeeds, fetches the account details and
 * starts remote connectivity. The create request carries this device's unique ID and a device
 * password from Utils alongside the user's details. Its callback chains a second request for
 * account details. Only if that also succeeds are a proxy module and a peer-to-peer module
 * initialized with the remote username and password read from the Account singleton. The caller's
 * completion, which may be null, receives either the create failure or the details result.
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
import com.synevia.izon.utils.Logger;
import com.synevia.izon.utils.SystemInfo;
import com.synevia.izon.utils.Utils;

public class CreateAccountController {

    private final String TAG = this.getClass().getSimpleName();

    public void performCreateAccount(final Context context, String firstName, String surname, String emailAddress,
                                     String password, String postalCode, boolean optIn, final GenericCompletionBlockHandler completion) {

        final StemServerCommands stemServer = StemServerCommands.getInstance();

        final String deviceId = SystemInfo.getUniqueDeviceID();
        final String devicePassword = Utils.generateDevicePassword();

        // The device ID and device password are sent in the same create request as the user's
        // details, and the reply is handled in the callback below.
        stemServer.createAccount(firstName, surname, emailAddress, password, deviceId, postalCode, optIn, devicePassword, new GenericCompletionBlockHandler() {

            @Override
            public void processResponse(StatusBase status, Object object) {
                // process the create account response
                if (status.getCode() == StemServerCommandDefns.kSuccess) {
                    Logger.d(TAG, "Successfully created account.");
                    // retrieve the account details
                    stemServer.retrieveAccountDetails(new GenericCompletionBlockHandler() {
                    @Override
                    public void processResponse(StatusBase status, Object object) {
                        // Connectivity setup runs only when the details request succeeds, and it
                        // reads the remote credentials from the Account singleton at that point.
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

                        // Completion is reported after the details step whether or not that step
                        // succeeded, passing that step's status and object rather than the create
                        // result.
                        if (completion != null) {
                            completion.processResponse(status, object);
                        }

                    }
                });
            } else {
                // A failed create skips the details request entirely and hands back its own status
                // and object.
                if (completion != null) {
                    completion.processResponse(status, object);
                }
            }
            }
        });
    }
}
