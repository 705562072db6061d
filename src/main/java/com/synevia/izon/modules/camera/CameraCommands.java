/*
 * Declares the commands a camera backend must implement, each aimed at one device IP address.
 * Every command takes a request priority, an executor for completions and a
 * GenericCompletionBlockHandler, and returns a CommManagerRequestBase. Results come back through
 * processResponse as an untyped Object, so callers cast according to the implementation.
 * CameraCommandsImplFactory creates the subclass and calls constructCommManager on it before
 * returning it. cleanup later stops that manager's request queue.
 */
package com.synevia.izon.modules.camera;

import com.synevia.izon.common.CommandsBase;
import com.synevia.izon.models.RapidThumbnailSettings;
import com.synevia.izon.modules.GenericCompletionBlockHandler;
import com.synevia.izon.modules.communicationmanager.CommManagerRequestBase;
import com.synevia.izon.modules.communicationmanager.CommManagerRequestPriority;

import java.util.concurrent.ExecutorService;

/**
 * Cannot be instantiated directly; the factory hands out concrete subclasses typed as this class.
 */
public abstract class CameraCommands extends CommandsBase
{
	public CameraCommands()
	{
		// The comm manager is not built here; the factory calls constructCommManager after the
		// constructor returns.
		super();
	}

	@Override
	public void cleanup()
	{
		// Only the request queue is shut down; completion executors arrive as arguments on each
		// call, so this class holds none to stop.
		shutdownRequestQueueNow();
	}

	// ------------------------------------------------------------------------------------------
	// Public interface

	public abstract String getLocalCameraTransportProtocol();
	/**
	 * Setter paired with getLocalCameraTransportProtocol; the accepted strings are left to the
	 * implementation.
	 */
	public abstract void setLocalCameraTransportProtocol(String transportProtocol);

	/**
	 * This overload adds numTries; the shorter overload below has no such argument, so its try
	 * count is set by the implementation.
	 */
	public abstract CommManagerRequestBase getMacAddress(String deviceIPAddr, CommManagerRequestPriority reqPrio,
			int numTries, final ExecutorService completionQueue, final GenericCompletionBlockHandler completion);

	/**
	 * Shorter overload without a try count.
	 */
	public abstract CommManagerRequestBase getMacAddress(final String deviceIPAddr,
			CommManagerRequestPriority reqPrio, final ExecutorService completionQueue,
			final GenericCompletionBlockHandler completion);

	/**
	 * Same parameters as the shorter getMacAddress overload, but a separate abstract method that
	 * each backend must implement.
	 */
	public abstract CommManagerRequestBase getUnauthenticatedMacAddress(final String deviceIPAddr,
			final CommManagerRequestPriority reqPrio, final ExecutorService completionQueue,
			final GenericCompletionBlockHandler completion);

	// ------------------------------------------------------------------------------------------
	// Public commands

	public abstract CommManagerRequestBase getDeviceType(final String deviceIPAddr, CommManagerRequestPriority reqPrio,
			final ExecutorService completionQueue, final GenericCompletionBlockHandler completion);

	/**
	 * The firmware version comes back as the response argument of completion; its type is not
	 * fixed by this signature.
	 */
	public abstract CommManagerRequestBase getFirmwareVersion(final String deviceIPAddr,
			CommManagerRequestPriority reqPrio, final ExecutorService completionQueue,
			final GenericCompletionBlockHandler completion);

	/**
	 * Same shape as getFirmwareVersion: device address, priority, completion executor and handler.
	 */
	public abstract CommManagerRequestBase getSerialNumber(final String deviceIPAddr,
			CommManagerRequestPriority reqPrio, final ExecutorService completionQueue,
			final GenericCompletionBlockHandler completion);

	/**
	 * These parameters lack final; since final on a parameter is not part of a Java signature,
	 * implementations override it the same way either way.
	 */
	public abstract CommManagerRequestBase getEncryptionKey(String deviceIPAddr, CommManagerRequestPriority reqPrio,
			ExecutorService completionQueue, GenericCompletionBlockHandler completion);

	/**
	 * useEncryption is the only setting argument; it sits between the address and the priority.
	 */
	public abstract CommManagerRequestBase setEncryption(String deviceIPAddr, boolean useEncryption,
			CommManagerRequestPriority reqPrio, ExecutorService completionQueue, GenericCompletionBlockHandler completion);

	/**
	 * Needs both the device address and a thumbnail URL; the two Strings are adjacent, so swapping
	 * them still compiles.
	 */
	public abstract CommManagerRequestBase getThumbnail(final String deviceIPAddr, final String thumbnailURL,
			final CommManagerRequestPriority reqPrio, final ExecutorService completionQueue,
			final GenericCompletionBlockHandler completion);

	/**
	 * Getter paired with setCameraName below.
	 */
	public abstract CommManagerRequestBase getCameraName(final String deviceIPAddr, CommManagerRequestPriority reqPrio,
			final ExecutorService completionQueue, final GenericCompletionBlockHandler completion);

	/**
	 * deviceIPAddr and cameraName are adjacent Strings, so swapping them still compiles.
	 */
	public abstract CommManagerRequestBase setCameraName(final String deviceIPAddr, final String cameraName,
			CommManagerRequestPriority reqPrio, final ExecutorService completionQueue,
			final GenericCompletionBlockHandler completion);

	/**
	 * timeZone follows the address as a second String, and its format is not fixed here, so check
	 * what the implementation accepts.
	 */
	public abstract CommManagerRequestBase setTimeZone(final String deviceIPAddr, final String timeZone,
			final CommManagerRequestPriority reqPrio, final ExecutorService completionQueue,
			final GenericCompletionBlockHandler completion);

	/**
	 * Query with no arguments beyond the common four.
	 */
	public abstract CommManagerRequestBase getLastUpdate(final String deviceIPAddr,
			final CommManagerRequestPriority reqPrio, final ExecutorService completionQueue,
			final GenericCompletionBlockHandler completion);

	// Simple commands

	public abstract CommManagerRequestBase getCameraState(final String deviceIPAddr,
			CommManagerRequestPriority reqPrio, final ExecutorService completionQueue,
			final GenericCompletionBlockHandler completion);

	/**
	 * Simple state query with the same four parameters as getCameraState.
	 */
	public abstract CommManagerRequestBase getAlarmsState(final String deviceIPAddr,
			CommManagerRequestPriority reqPrio, final ExecutorService completionQueue,
			final GenericCompletionBlockHandler completion);

	/**
	 * The boolean state sits between the address and the priority.
	 */
	public abstract CommManagerRequestBase setRecordingState(final String deviceIPAddr, final boolean state,
			final CommManagerRequestPriority reqPrio, final ExecutorService completionQueue,
			final GenericCompletionBlockHandler completion);

	/**
	 * Another simple state query; the shape matches getAlarmsState.
	 */
	public abstract CommManagerRequestBase getYoicsDaemonState(final String deviceIPAddr,
			final CommManagerRequestPriority reqPrio, final ExecutorService completionQueue,
			final GenericCompletionBlockHandler completion);

	/**
	 * Simple query with the same parameter list as the other state getters.
	 */
	public abstract CommManagerRequestBase getPasswordState(final String deviceIPAddr,
			final CommManagerRequestPriority reqPrio, final ExecutorService completionQueue,
			final GenericCompletionBlockHandler completion);

	/**
	 * Same parameters as the simple state queries above.
	 */
	public abstract CommManagerRequestBase getThumbnailURL(final String deviceIPAddr,
			CommManagerRequestPriority reqPrio, final ExecutorService completionQueue,
			final GenericCompletionBlockHandler completion);

	// Extensive commands

	public abstract CommManagerRequestBase getCameraStates(final String deviceIPAddr,
			CommManagerRequestPriority reqPrio, final ExecutorService completionQueue,
			final GenericCompletionBlockHandler completion);

	// Configuration commands

	public abstract CommManagerRequestBase resetToFactoryState(final String deviceIPAddr,
			CommManagerRequestPriority reqPrio, final ExecutorService completionQueue,
			final GenericCompletionBlockHandler completion);

	/**
	 * The old password comes first and the new password second. Both are Strings, so swapping them
	 * still compiles.
	 */
	public abstract CommManagerRequestBase setAdminPassword(final String deviceIPAddr, final String oldPassword,
			final String newPassword, CommManagerRequestPriority reqPrio, final ExecutorService completionQueue,
			final GenericCompletionBlockHandler completion);

	/**
	 * The order is the same as in setAdminPassword, with the old password first and the new one
	 * second.
	 */
	public abstract CommManagerRequestBase setUserPassword(final String deviceIPAddr, final String oldPassword,
			final String newPassword, CommManagerRequestPriority reqPrio, final ExecutorService completionQueue,
			final GenericCompletionBlockHandler completion);

	/**
	 * Getter paired with setLEDParameters.
	 */
	public abstract CommManagerRequestBase getLEDParameters(final String deviceIPAddr,
			CommManagerRequestPriority reqPrio, final ExecutorService completionQueue,
			final GenericCompletionBlockHandler completion);

	/**
	 * A single boolean, enable, is the whole setting.
	 */
	public abstract CommManagerRequestBase setLEDParameters(final String deviceIPAddr, final boolean enable,
			CommManagerRequestPriority reqPrio, final ExecutorService completionQueue,
			final GenericCompletionBlockHandler completion);

	/**
	 * Getter paired with setFlipParameters.
	 */
	public abstract CommManagerRequestBase getFlipParameters(final String deviceIPAddr,
			CommManagerRequestPriority reqPrio, final ExecutorService completionQueue,
			final GenericCompletionBlockHandler completion);

	/**
	 * Two adjacent booleans, flipHorizontally then flipVertically; swapping them still compiles.
	 */
	public abstract CommManagerRequestBase setFlipParameters(final String deviceIPAddr, final boolean flipHorizontally,
			final boolean flipVertically, CommManagerRequestPriority reqPrio, final ExecutorService completionQueue,
			final GenericCompletionBlockHandler completion);

	/**
	 * Getter paired with setIRModeParameters.
	 */
	public abstract CommManagerRequestBase getIRModeParameters(final String deviceIPAddr,
			CommManagerRequestPriority reqPrio, final ExecutorService completionQueue,
			final GenericCompletionBlockHandler completion);

	/**
	 * cameraIRMode is a plain int with no range or named values in this class, so callers must
	 * pass values the implementation accepts.
	 */
	public abstract CommManagerRequestBase setIRModeParameters(final String deviceIPAddr, final int cameraIRMode,
			CommManagerRequestPriority reqPrio, final ExecutorService completionQueue,
			final GenericCompletionBlockHandler completion);

	/**
	 * Getter paired with setMotionDetectionParameters, whose ordered ints are listed in its own
	 * comment.
	 */
	public abstract CommManagerRequestBase getMotionDetectionParameters(final String deviceIPAddr,
			CommManagerRequestPriority reqPrio, final ExecutorService completionQueue,
			final GenericCompletionBlockHandler completion);

	/**
	 * Seven ints follow enabled in a fixed order: preTime, postTime, maxEventLength,
	 * minEventSeparation, roiThreshold, roiPercent and recRes. Swapping any of them still
	 * compiles, so check each argument against these names.
	 */
	public abstract CommManagerRequestBase setMotionDetectionParameters(final String deviceIPAddr,
			final boolean enabled, final int preTime, final int postTime, final int maxEventLength,
			final int minEventSeparation, final int roiThreshold, final int roiPercent, final int recRes,
			final MotionRegion motionRegion, CommManagerRequestPriority reqPrio,
			final ExecutorService completionQueue, final GenericCompletionBlockHandler completion);

	/**
	 * Getter paired with setNoiseDetectionParameters.
	 */
	public abstract CommManagerRequestBase getNoiseDetectionParameters(final String deviceIPAddr,
			CommManagerRequestPriority reqPrio, final ExecutorService completionQueue,
			final GenericCompletionBlockHandler completion);

	/**
	 * enabled comes before threshold; no range for threshold is given here.
	 */
	public abstract CommManagerRequestBase setNoiseDetectionParameters(final String deviceIPAddr,
			final boolean enabled, final int threshold, CommManagerRequestPriority reqPrio,
			final ExecutorService completionQueue, final GenericCompletionBlockHandler completion);

	/**
	 * Getter paired with setUploadSettings.
	 */
	public abstract CommManagerRequestBase getUploadSettings(final String deviceIPAddr,
			CommManagerRequestPriority reqPrio, final ExecutorService completionQueue,
			final GenericCompletionBlockHandler completion);

	/**
	 * Here the flags come first, enabled and then passiveMode, and the customer id comes last.
	 */
	public abstract CommManagerRequestBase setUploadSettings(final String deviceIPAddr, final boolean enabled,
			final boolean passiveMode, final String customerId, CommManagerRequestPriority reqPrio,
			final ExecutorService completionQueue, final GenericCompletionBlockHandler completion);

	/**
	 * Unlike setUploadSettings, the String upgradePath comes before the enabled flag here.
	 */
	public abstract CommManagerRequestBase setAutoUpgradePath(final String deviceIPAddr, final String upgradePath,
			final boolean enabled, CommManagerRequestPriority reqPrio, final ExecutorService completionQueue,
			final GenericCompletionBlockHandler completion);

	/**
	 * Getter paired with setRemoteAccess; note that the setter's name drops the word Settings.
	 */
	public abstract CommManagerRequestBase getRemoteAccessSettings(String deviceIPAddr,
			CommManagerRequestPriority reqPrio, final ExecutorService completionQueue,
			final GenericCompletionBlockHandler completion);

	/**
	 * enable is the only setting argument, between the address and the priority.
	 */
	public abstract CommManagerRequestBase setRemoteAccess(String deviceIPAddr, boolean enable,
			CommManagerRequestPriority reqPrio, final ExecutorService completionQueue,
			final GenericCompletionBlockHandler completion);

	/**
	 * All rapid-thumbnail values travel in one RapidThumbnailSettings object rather than as
	 * separate arguments.
	 */
	public abstract CommManagerRequestBase setRapidThumbnailSettings(String deviceIPAddr,
			RapidThumbnailSettings thumbSettings, CommManagerRequestPriority reqPrio,
			final ExecutorService completionQueue, final GenericCompletionBlockHandler completion);

	// Wifi commands

	public abstract CommManagerRequestBase getWifiStatus(final String deviceIPAddr,
			CommManagerRequestPriority reqPrio, final ExecutorService completionQueue,
			final GenericCompletionBlockHandler completion);

	/**
	 * Same parameters as getWifiStatus.
	 */
	public abstract CommManagerRequestBase getWifiLog(final String deviceIPAddr,
			CommManagerRequestPriority reqPrio, final ExecutorService completionQueue,
			final GenericCompletionBlockHandler completion);

	/**
	 * Same four common parameters as the other Wifi queries.
	 */
	public abstract CommManagerRequestBase getWifiNetworks(final String deviceIPAddr,
			final CommManagerRequestPriority reqPrio, final ExecutorService completionQueue,
			final GenericCompletionBlockHandler completion);

	/**
	 * There are two adjacent ints, mode then securityMode, and two adjacent Strings,
	 * ssid then key. Swapping either pair still compiles.
	 */
	public abstract CommManagerRequestBase setWifiDetails(final String deviceIPAddr, final int mode,
			final int securityMode, final String ssid, final String key, final CommManagerRequestPriority reqPrio,
			final ExecutorService completionQueue, final GenericCompletionBlockHandler completion);
}
