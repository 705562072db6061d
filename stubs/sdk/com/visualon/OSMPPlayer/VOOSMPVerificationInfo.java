// Stand-in for the VisualOn OSMP+ player SDK (com.visualon.OSMPPlayer.VOOSMPVerificationInfo),
// which is not served: the credentials for the stream's HTTP/RTSP authentication.
package com.visualon.OSMPPlayer;

public class VOOSMPVerificationInfo {

    private int mDataFlag;
    private String mVerificationString;

    public void setDataFlag(int dataFlag) {
        mDataFlag = dataFlag;
    }

    public void setVerificationString(String verificationString) {
        mVerificationString = verificationString;
    }
}
