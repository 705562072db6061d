// Stand-in for the VisualOn OSMP+ player SDK (com.visualon.OSMPPlayer.VOOSMPOpenParam), which is
// not served: the parameters handed to VOCommonPlayer.open.
package com.visualon.OSMPPlayer;

public class VOOSMPOpenParam {

    private int mDecoderType;

    public void setDecoderType(int decoderType) {
        mDecoderType = decoderType;
    }
}
