/*
 * Carries three integers from an alert update reply: the current lock count, the maximum lock
 * count and the new-alert count, each zero until set. toString joins them into one comma-separated
 * line, for example "Current locks: 2, max locks: 5, new count: 0".
 */
package com.synevia.izon.modules.stemserver.responsehandlers;

public class AlertUpdateResponse
{
    private int mCurrentLocks;

    private int mMaxLocks;

    private int mNewCount;

    public int getCurrentLocks()
    {
        return mCurrentLocks;
    }

    public void setCurrentLocks(int currentLocks)
    {
        this.mCurrentLocks = currentLocks;
    }

    public int getMaxLocks()
    {
        return mMaxLocks;
    }

    public void setMaxLocks(int maxLocks)
    {
        this.mMaxLocks = maxLocks;
    }

    public int getNewCount()
    {
        return mNewCount;
    }

    public void setNewCount(int newCount)
    {
        this.mNewCount = newCount;
    }

    @Override
    public String toString()
    {
        String result = "Current locks: " + mCurrentLocks + ", max locks: " + mMaxLocks + ", new count: " + mNewCount;
        return result;
    }
}
