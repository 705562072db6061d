/*
 * Stores the account details from the server as seven String fields: account status, first name,
 * last name, postal code, device password, remote username and remote password. Every field starts
 * as null and is stored and returned unchanged through its getter and setter, with no checks.
 * There is no toString override, so printing an instance shows only Object's default class name
 * and hash, not the field values.
 */
package com.synevia.izon.modules.stemserver.responsehandlers;

public class RetrieveAccountDetailsResponse
{
    private String mAccountStatus;

    private String mFirstname;

    private String mLastname;

    private String mPostalCode;

    private String mDevicePassword;

    /**
     * The remote username and remote password are set separately, so one can be non-null while the
     * other stays null.
     */
    private String mRemoteUsername;

    private String mRemotePassword;

    public String getAccountStatus()
    {
        return mAccountStatus;
    }

    public void setAccountStatus(String accountStatus)
    {
        this.mAccountStatus = accountStatus;
    }

    public String getFirstname()
    {
        return mFirstname;
    }

    public void setFirstname(String firstname)
    {
        this.mFirstname = firstname;
    }

    public String getLastname()
    {
        return mLastname;
    }

    public void setLastname(String lastname)
    {
        this.mLastname = lastname;
    }

    public String getPostalCode()
    {
        return mPostalCode;
    }

    public void setPostalCode(String postalCode)
    {
        this.mPostalCode = postalCode;
    }

    public String getDevicePassword()
    {
        return mDevicePassword;
    }

    public void setDevicePassword(String devicePassword)
    {
        this.mDevicePassword = devicePassword;
    }

    public String getRemoteUsername()
    {
        return mRemoteUsername;
    }

    public void setRemoteUsername(String remoteUsername)
    {
        this.mRemoteUsername = remoteUsername;
    }

    public String getRemotePassword()
    {
        return mRemotePassword;
    }

    public void setRemotePassword(String remotePassword)
    {
        this.mRemotePassword = remotePassword;
    }
}
