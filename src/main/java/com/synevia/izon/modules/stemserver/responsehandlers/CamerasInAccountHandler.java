package com.synevia.izon.modules.stemserver.responsehandlers;

import com.synevia.izon.common.StatusBase;

/**
 * This abstract class should be subclassed in order to handle the response
 * to a request for the cameras in an account.
 *
 * @see CamerasInAccountResponse
 */
public abstract class CamerasInAccountHandler
{
    /**
     * Receives the request status and the response holding the account's camera list.
     */
    public abstract void processResponse(StatusBase statusBase, CamerasInAccountResponse response);
}
