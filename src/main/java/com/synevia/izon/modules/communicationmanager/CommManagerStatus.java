package com.synevia.izon.modules.communicationmanager;

import com.synevia.izon.common.StatusBase;

/**
 * Error codes that the request code writes into a handler's status. A success sets the code to 0,
 * and a non-200 reply sets it to the HTTP status itself, which lies above this 1–8 range.
 */
public class CommManagerStatus extends StatusBase {
    public static final int MALFORMED_URL_IN_HTTP_REQUEST                   = 1;
    public static final int UNABLE_TO_CREATE_HTTP_CLIENT                    = 2;
    public static final int UNABLE_TO_SET_HTTP_BODY                         = 3;
    public static final int EXCEEDED_MAX_RETRIES                            = 4;
    public static final int RECEIVED_HTTP_STATUS_ERROR                      = 5;
    public static final int UNABLE_TO_EXTRACT_DATA_FROM_HTTP_RESPONSE       = 6;
    public static final int INVALID_HTTP_SERVER_HOSTNAME                    = 7;
    public static final int COMM_MANAGER_IS_NULL                            = 8;
}
