package com.synevia.izon.modules.connectivity.yoics;

import com.synevia.izon.common.StatusBase;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 *  Parses the XML responses of the Yoics proxy commands
 */
public class YoicsProxyCommandResponseParser {

    private final String TAG = getClass().getSimpleName();

    // Private constants
    private final String EXCEPTION_MSG = "Unable to extract the following element/attribute from the XML response: ";

    // Local members
    private boolean mQuit;
    private String mToken;
    private String mProxy;

    /**
     * Default constructor
     */
    public YoicsProxyCommandResponseParser() {
        // Stays true until a parse begins. Within a parse, only END_DOCUMENT ends the loop.
        mQuit = true;
    }

    /**
     * Parse a proxy command response
     *
     * @param status Reference to the status of the parsed call
     * @param data Data to parse
     */
    public void parseResponse(StatusBase status, byte[] data) {
        try {
            mQuit = false;
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser myParser = factory.newPullParser();
            // The bytes are decoded with the platform default charset.
            myParser.setInput(new StringReader(new String(data)));

            int event = myParser.getEventType();
            String value = null;
            // value holds the text since the last start tag, so an element with no text gets null.
            while (event != XmlPullParser.END_DOCUMENT && !mQuit) {
                String name = myParser.getName();
                switch (event) {
                    case XmlPullParser.START_TAG:
                        value = null;
                        break;
                    case XmlPullParser.END_TAG:
                        if (name.equals("token")) {
                            mToken = value;
                        }
                        else if (name.equals("proxy")) {
                            mProxy = value;
                        }
                        else if (name.equals("error")) {
                            // The first error sets 201 for InvalidToken and 200 otherwise, but
                            // only if no code is set yet. An errorID element always overwrites the
                            // code.
                            if (status.getCode() == 0) {
                                status.setCode(value.equals(YoicsServerDefns.kYoicsProxyInvalidTokenError) ? YoicsServerDefns.kYoicsProxyInvalidTokenErrorId : YoicsServerDefns.kYoicsProxyError);
                            }
                            status.setMessage(value + "; " + status.getMessage());
                        }
                        else if(name.equals("errorID")) {
                            status.setCode(Integer.parseInt(value));
                        }
                        else if(name.equals("message")) {
                            status.setMessage(status.getMessage() + "; " + value);
                        }
                        break;
                    case XmlPullParser.TEXT:
                        value = myParser.getText();
                        break;
                }
                event = myParser.next();
            }
        }
        catch (XmlPullParserException e) {
            // Read and parse failures use code 5000 with this class as the domain, the same as a
            // missing field in setStatus.
            status.setCode(5000);
            status.setMessage(e.getLocalizedMessage());
            status.setDomain(TAG);
        }
        catch (IOException e) {
            status.setCode(5000);
            status.setMessage(e.getLocalizedMessage());
            status.setDomain(TAG);
        }
    }

    /**
     * Set parsing error status member
     *
     * @param attribute The attribute that could not be parsed
     */
    private void setStatus(StatusBase status, String attribute) {
        status.setCode(5000);
        status.setMessage(EXCEPTION_MSG + attribute);
        status.setDomain(TAG);
    }

    /**
     * Access the token from the parsing. If not check status code since it may be error that occured during the parsing.
     * If the code is 0 (no error) and token is null, the status is set to a parsing error.
     *
     * @param status Yoics status object
     * @return The token if it was parsed, null otherwise
     */
    public String getToken(StatusBase status) {
        // A missing token is flagged only when no earlier error exists, so a server error code is
        // kept. mToken is never reset, so a later response without a token returns the earlier
        // one.
        if (status.getCode() == 0 && mToken == null) {
            setStatus(status, "token");
        }
        return mToken;
    }

    /**
     * Access the proxy from the parsing. If not check status code since it may be error that occured during the parsing.
     * If the code is 0 (no error) and proxy is null, the status is set to a parsing error.
     *
     * @param status Yoics status object
     * @return The proxy if it was parsed, null otherwise
     */
    public String getProxy(StatusBase status) {
        // The same rule as getToken applies. mProxy also persists across parseResponse calls.
        if (status.getCode() == 0 && mProxy == null) {
            setStatus(status, "proxy");
        }
        return mProxy;
    }
}
