/*
 * Subclasses implement processResponse to receive the status and the parsed AlertUpdateResponse.
 */
package com.synevia.izon.modules.stemserver.responsehandlers;

import com.synevia.izon.common.StatusBase;

public abstract class AlertUpdateResponseHandler
{
    public abstract void processResponse(StatusBase statusBase, AlertUpdateResponse response);
}
