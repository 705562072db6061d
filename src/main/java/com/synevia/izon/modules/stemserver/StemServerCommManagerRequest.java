package com.synevia.izon.modules.stemserver;

import com.synevia.izon.modules.communicationmanager.CommManagerRequestBase;

/**
 * This class represents all the data required to make a request to the Stem Server.
 */
public class StemServerCommManagerRequest extends CommManagerRequestBase {

}
