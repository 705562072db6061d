// Stand-in for the VisualOn OSMP+ player SDK (com.visualon.OSMPPlayer.VOOSMPInitParam), which is
// not served: the parameters handed to VOCommonPlayer.init.
package com.visualon.OSMPPlayer;

import android.content.Context;

public class VOOSMPInitParam {

    private Context mContext;
    private String mLibraryPath;

    public void setContext(Context context) {
        mContext = context;
    }

    public void setLibraryPath(String libraryPath) {
        mLibraryPath = libraryPath;
    }
}
