/*
 * Gives every camera request the shared https scheme when the request is constructed. If
 * generateTrustManagerFactory has not run yet, the scheme passed on is null.
 */
package com.synevia.izon.modules.camera.izon;

import com.synevia.izon.modules.communicationmanager.CommManagerRequestBase;

/**
 * A request to a camera. It carries the https scheme from IzonHttpsCertificate, so a camera
 * switched to https, whose certificate is self-signed, is reached as well; plain http requests
 * are not affected by it.
 */
public class IzonCommManagerRequest extends CommManagerRequestBase {

	public IzonCommManagerRequest() {
		super();
		setHttpsCertificateScheme(IzonHttpsCertificate.getInstance().getHttpsScheme());
	}
}
