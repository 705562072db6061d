/*
 * Keeps two SparseArrays keyed by event id, one of behaviours and one of messages. loadCfgFile
 * fills them with an XmlPullParser walk and processEvent reads them. Each load clears both first,
 * so a file that fails to open or parse leaves the map empty, or holding only the lines read
 * before the error. processEvent dispatches only when init has set a delegate and the id is
 * mapped, so init and loadCfgFile may come in either order before events arrive.
 */
package com.synevia.izon.modules.videoplayer.von.errorhandler;

import android.content.Context;
import android.util.SparseArray;
import android.util.Xml;

import com.synevia.izon.utils.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the config file's lines of the form
 * {@code <event id="0x82000001" behavior="APP_BEHAVIOR_STOP_PLAY" message="..."/>}
 * (id in hex or decimal, behavior an APP_BEHAVIOR_EVENT_ID name) and hands a mapped event's
 * behaviour and message to the delegate. Events without a line are only logged.
 */
public class AppBehaviorManagerImpl implements AppBehaviorManager
{
    private static final String TAG = AppBehaviorManagerImpl.class.getSimpleName();

    private static final String EVENT_ELEMENT = "event";
    private static final String ID_ATTR = "id";
    private static final String BEHAVIOR_ATTR = "behavior";
    private static final String MESSAGE_ATTR = "message";

    /**
     * Null until init, and while it is null every event is only logged.
     */
    private AppBehaviorManagerDelegate mDelegate;
    private SparseArray<APP_BEHAVIOR_EVENT_ID> mBehaviors = new SparseArray<APP_BEHAVIOR_EVENT_ID>();
    /**
     * Holds null for lines without a message attribute, in which case processEvent builds a text
     * from the id.
     */
    private SparseArray<String> mMessages = new SparseArray<String>();

    /**
     * The context is not kept: the config is read from the file path given to loadCfgFile.
     */
    public AppBehaviorManagerImpl(Context context)
    {
    }

    @Override
    public void init(AppBehaviorManagerDelegate delegate)
    {
        mDelegate = delegate;
    }

    @Override
    public void loadCfgFile(String filePath)
    {
        // Clearing first makes a second load replace the previous map rather than merge into it.
        mBehaviors.clear();
        mMessages.clear();
        InputStream in = null;
        try {
            in = new FileInputStream(filePath);
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            // Walks every parse event, but only start tags of event elements count, however deeply
            // they are nested. A later line with the same id overwrites an earlier one.
            for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type == XmlPullParser.START_TAG && EVENT_ELEMENT.equals(parser.getName())) {
                    // Long.decode takes ids above 0x7FFFFFFF, which the SDK's error events use.
                    int id = (int) Long.decode(parser.getAttributeValue(null, ID_ATTR)).longValue();
                    // Example: id 0x82000001 decodes to the long 2181038081, and the int cast
                    // keeps the low 32 bits, giving -2113929215.
                    mBehaviors.put(id, APP_BEHAVIOR_EVENT_ID.valueOf(parser.getAttributeValue(null, BEHAVIOR_ATTR)));
                    mMessages.put(id, parser.getAttributeValue(null, MESSAGE_ATTR));
                }
            }
            Logger.d(TAG, "Loaded " + mBehaviors.size() + " event behaviors from " + filePath);
        } catch (IOException e) {
            Logger.e(TAG, "Cannot read " + filePath + ": " + e.getMessage());
        } catch (XmlPullParserException e) {
            Logger.e(TAG, "Cannot parse " + filePath + ": " + e.getMessage());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

    @Override
    public int processEvent(int id, int param1, int param2, Object obj)
    {
        APP_BEHAVIOR_EVENT_ID behavior = mBehaviors.get(id);
        // Unmapped ids, and any id before init, return 0 without touching the delegate.
        if (behavior == null || mDelegate == null) {
            Logger.d(TAG, "Event 0x" + Integer.toHexString(id) + " (" + param1 + ", " + param2 + ") logged only");
            return 0;
        }
        String message = mMessages.get(id);
        if (message == null) {
            // Example: id 0x82000001 with no message gives "Error code is 82000001", since
            // toHexString treats the id as unsigned.
            message = "Error code is " + Integer.toHexString(id);
        }
        Logger.d(TAG, "Event 0x" + Integer.toHexString(id) + " -> " + behavior);
        mDelegate.handleBehaviorEvent(behavior, message);
        return 1;
    }
}
