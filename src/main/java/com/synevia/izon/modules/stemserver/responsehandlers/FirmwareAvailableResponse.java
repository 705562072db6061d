/*
 * Holds the firmware offer fields that a response parser fills through the setters. Callers read
 * them to decide whether a camera upgrades, and from which URL.
 */
package com.synevia.izon.modules.stemserver.responsehandlers;

/**
 * The newest firmware offered for a camera: its version, the URL the camera upgrades from, and
 * whether the upgrade is a complete one. Version and URL stay null, and the flag false, until set.
 */
public class FirmwareAvailableResponse
{
    private String mVersion;

    private String mUrl;

    /**
     * Defaults to false, so a reply that never sets the flag reads as not a complete upgrade.
     */
    private boolean mCompleteUpgrade;

    public String getVersion()
    {
        return mVersion;
    }

    public void setVersion(String version)
    {
        this.mVersion = version;
    }

    public String getUrl()
    {
        return mUrl;
    }

    public void setUrl(String url)
    {
        this.mUrl = url;
    }

    public boolean isCompleteUpgrade()
    {
        return mCompleteUpgrade;
    }

    public void setCompleteUpgrade(boolean completeUpgrade)
    {
        this.mCompleteUpgrade = completeUpgrade;
    }
}
