package com.synevia.izon.controllers;

import com.synevia.izon.common.StatusBase;
import com.synevia.izon.modules.GenericCompletionBlockHandler;
import com.synevia.izon.modules.intellivision.IntelliVisionServerCommands;
import com.synevia.izon.modules.stemserver.StemServerCommandDefns;
import com.synevia.izon.modules.stemserver.StemServerCommands;
import com.synevia.izon.utils.Logger;

/**
 * The ValidateAccountController class is responsible for handling the processes required to send a
 * validation code to the server for account validation.
 */
public class ValidateAccountController {

    private final String TAG = this.getClass().getSimpleName();


    // Retrieve the available days and their hours for the customer support. Callbacks when done.
    public void getCustomerSupportHours(final GenericCompletionBlockHandler completion) {

        // Only status code 0 reaches the completion, which must not be null. Other statuses are
        // only logged, and the caller is never called back.
        IntelliVisionServerCommands.getInstance().getCustomerSupportInfo(new GenericCompletionBlockHandler() {
            @Override
            public void processResponse(StatusBase status, Object object) {
                if (status.getCode() == 0) {
                    completion.processResponse(status, object);
                } else {
                    Logger.e(TAG, "Customer support status: " + status);
                }
            }
        });

    }

    /**
     * Validate a newly created account with a validation code that is emailed to the account holder
     * upon account creation. Note: this performs two processes, first performing the account
     * validation and then logging in the account.
     *
     * @param validationCode The validation code of the account.
     * @param appVersion The version of the application.
     * @param completion The completion block handler performed when the validate account request completes.
     */
    public void performValidateAccount(final String validationCode, final String appVersion,
                                       final GenericCompletionBlockHandler completion) {

        final StemServerCommands stemServer = StemServerCommands.getInstance();

        // Validation must return 20103 before the login is attempted. This login passes only the
        // app version.
        stemServer.validateAccount(validationCode, new GenericCompletionBlockHandler() {
            @Override
            public void processResponse(StatusBase status, Object object) {
                if (status.getCode() == StemServerCommandDefns.kSuccess) {
                    Logger.d(TAG, "Successfully validated account.");


                    stemServer.logIn(appVersion, new GenericCompletionBlockHandler() {
                        @Override
                        public void processResponse(StatusBase status, Object object) {
                            // The caller receives the login step's status and object, whether or
                            // not the login succeeded.
                            if (status.getCode() == StemServerCommandDefns.kSuccess) {
                                Logger.d(TAG, "Successfully logged in.");
                            }
                            if (completion != null) {
                                completion.processResponse(status, object);
                            }
                        }
                    });

                } else {
                    // A failed validation reports its own status and skips the login.
                    if (completion != null) {
                        completion.processResponse(status, object);
                    }
                }
            }
        });
    }
}
