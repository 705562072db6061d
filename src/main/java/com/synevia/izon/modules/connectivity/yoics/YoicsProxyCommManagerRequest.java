/*
 * Proxy request type that adds nothing to its base request class.
 */
package com.synevia.izon.modules.connectivity.yoics;

import com.synevia.izon.modules.communicationmanager.CommManagerRequestBase;

public class YoicsProxyCommManagerRequest extends CommManagerRequestBase {
}
