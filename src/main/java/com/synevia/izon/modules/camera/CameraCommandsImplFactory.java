/*
 * Builds the CameraCommands backend for a type. IZON_HARDWARE yields an IzonCommandsImpl with its
 * comm manager already constructed, while IZON_SIMULATOR yields null, so callers must check the
 * result.
 */
package com.synevia.izon.modules.camera;

import com.synevia.izon.modules.camera.izon.IzonCommandsImpl;

public final class CameraCommandsImplFactory
{
	public enum CameraCommandsImplTypes
	{
		IZON_HARDWARE,
		IZON_SIMULATOR;
	}

	public static CameraCommands getCameraCommandsImpl(CameraCommandsImplTypes cmdType, String commManagerName,
			int commMngrQueueConcurrency, String username, String encryptionKey)
	{
		CameraCommands cameraCommands = null;

		switch (cmdType)
		{
			case IZON_HARDWARE:
				cameraCommands = new IzonCommandsImpl(username, encryptionKey);
				break;
			case IZON_SIMULATOR:
				break;
		}

		if (cameraCommands != null)
		{
			// Runs only for a created backend, after its constructor.
			cameraCommands.constructCommManager(commManagerName, commMngrQueueConcurrency);
		}

		return cameraCommands;
	}
}
