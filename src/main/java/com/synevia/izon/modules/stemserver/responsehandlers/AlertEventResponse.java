/*
 * Holds the reply to an alert request: a new-alert count, a total count and a list of AlertEvent
 * objects. The list is filled either all at once through setAlertList or one item at a time
 * through addAlertToList. toString gives a one-line summary and then one line for each alert.
 */
package com.synevia.izon.modules.stemserver.responsehandlers;

import com.synevia.izon.models.AlertEvent;

import java.util.ArrayList;
import java.util.List;

public class AlertEventResponse
{
    private int mNewCount;

    private int mTotalCount;

    private List<AlertEvent> mAlertList;


    public AlertEventResponse()
    {
        // The list starts empty, so addAlertToList and toString work before setAlertList is
        // called; setting it to null would make both throw NullPointerException.
        mAlertList = new ArrayList<AlertEvent>();
    }

    public int getNewCount()
    {
        return mNewCount;
    }

    public void setNewCount(int newCount)
    {
        mNewCount = newCount;
    }

    public int getTotalCount()
    {
        return mTotalCount;
    }

    public void setTotalCount(int totalCount)
    {
        this.mTotalCount = totalCount;
    }

    public List<AlertEvent> getAlertList()
    {
        return mAlertList;
    }

    public void setAlertList(List<AlertEvent> alertList)
    {
        this.mAlertList = alertList;
    }

    public void addAlertToList(AlertEvent ae)
    {
        mAlertList.add(ae);
    }

    @Override
    public String toString()
    {
        String result = "new count: " + mNewCount + ", total count: " + mTotalCount + ", alert list size: " + mAlertList.size();

        for(AlertEvent ae : mAlertList)
        {
            result += "\n" + ae.toString();
        }

        return result;
    }
}
