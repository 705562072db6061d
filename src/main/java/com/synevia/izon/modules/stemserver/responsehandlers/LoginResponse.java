/*
 * Plain holder for the two values of a login reply: whatever reads the reply fills it through the
 * setters, and readers get the values back exactly as set.
 */
package com.synevia.izon.modules.stemserver.responsehandlers;

/**
 * Reply to a login: the account id and the account status ("Activated" or "Pending"). Both stay
 * null until their setters run.
 */
public class LoginResponse
{
    private String mAccountID;

    /**
     * Kept exactly as given. Nothing here checks that it is one of the two statuses.
     */
    private String mAccountStatus;

    public String getAccountID()
    {
        return mAccountID;
    }

    public void setAccountID(String accountID)
    {
        this.mAccountID = accountID;
    }

    public String getAccountStatus()
    {
        return mAccountStatus;
    }

    public void setAccountStatus(String accountStatus)
    {
        this.mAccountStatus = accountStatus;
    }
}
