/*
 * Pairs the mYoicsConnect flag, which is false until set, with a Camera list. The list is null
 * until setCameraList is called, and in that state toString prints "mCameraList=null" instead of
 * throwing. The getter returns the stored list itself, so callers that change it change this
 * response.
 */
package com.synevia.izon.modules.stemserver.responsehandlers;

import com.synevia.izon.models.Camera;

import java.util.List;

/**
 * Class represents the response of the server following a request for cameras
 * in the user's account.
 */
public class CamerasInAccountResponse
{
    private boolean mYoicsConnect;

    private List<Camera> mCameraList;

    public boolean getYoicsConnect()
    {
        return mYoicsConnect;
    }

    public void setYoicsConnect(boolean yoicsConnect)
    {
        this.mYoicsConnect = yoicsConnect;
    }

    public List<Camera> getCameraList()
    {
        return mCameraList;
    }

    public void setCameraList(List<Camera> cameraList)
    {
        this.mCameraList = cameraList;
    }

    @Override
    public String toString()
    {
        return "CamerasInAccountResponse [mYoicsConnect=" + mYoicsConnect + ", mCameraList="
                + mCameraList + "]";
    }
}
