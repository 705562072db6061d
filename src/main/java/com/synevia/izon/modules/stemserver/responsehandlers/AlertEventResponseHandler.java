package com.synevia.izon.modules.stemserver.responsehandlers;

import com.synevia.izon.common.StatusBase;

/**
 * This abstract class should be subclassed in order to handle the response
 * to a request for alerts.
 *
 * @see AlertEventResponse
 */
public abstract class AlertEventResponseHandler
{
    /**
     * Receives the request status together with the alert counts and list.
     */
    public abstract void processResponse(StatusBase statusBase, AlertEventResponse response);
}
