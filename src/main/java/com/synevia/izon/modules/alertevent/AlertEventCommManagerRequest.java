package com.synevia.izon.modules.alertevent;

import com.synevia.izon.modules.communicationmanager.CommManagerRequestBase;

/**
 * This implementation is currently empty.
 */
public class AlertEventCommManagerRequest extends CommManagerRequestBase
{
}
