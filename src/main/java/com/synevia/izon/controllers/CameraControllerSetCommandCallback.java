/*
 * Listener with two hooks, called when a set command starts and when it completes.
 */
package com.synevia.izon.controllers;

public interface CameraControllerSetCommandCallback {
	
	public void onStarted();
	
	public void onCompleted();
}
