package com.synevia.izon.modules.intellivision;

import com.synevia.izon.modules.communicationmanager.CommManagerRequestBase;

/**
 * This class represents all the data required to make a request to the IntelliVision Server.
 */
public class IntelliVisionCommManagerRequest extends CommManagerRequestBase {

}
