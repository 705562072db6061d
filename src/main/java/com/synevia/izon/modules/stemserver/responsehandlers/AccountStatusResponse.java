/*
 * Holds the account status reply fields that a parser sets. Callers read them to decide whether to
 * show the message to the user.
 */
package com.synevia.izon.modules.stemserver.responsehandlers;

/**
 * Reply to an account status request. The type is "ok", "quit" or another value, and the message
 * is shown to the user when the type is not "ok". Both stay null until their setters run.
 */
public class AccountStatusResponse
{
    private String mType;

    private String mMessage;

    public String getType()
    {
        return mType;
    }

    public void setType(String type)
    {
        this.mType = type;
    }

    public String getMessage()
    {
        return mMessage;
    }

    public void setMessage(String message)
    {
        this.mMessage = message;
    }
}
