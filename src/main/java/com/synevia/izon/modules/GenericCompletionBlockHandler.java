package com.synevia.izon.modules;

import com.synevia.izon.common.StatusBase;

/**
 * This is meant to be used as an anonymous class and override
 * the 'processResponse' method.
 */
public abstract class GenericCompletionBlockHandler
{
	/**
	 * The type of the response object depends on the request, and it may be null when the status
	 * reports failure.
	 */
	public abstract void processResponse(final StatusBase status, final Object response);
}
