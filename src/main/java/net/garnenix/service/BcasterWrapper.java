/*
 * Static helpers that locate, extract and launch a desktop build of the executable in a
 * "yoicsConnect" folder under the system temp directory. GetBasePath and GetBcasterFileName build
 * the paths. yoicsFolderExists and yoicsBcasterExists check for the folder and the binary, and on
 * request create the folder or extract the binary through streamResourceToFile. The folder has to
 * exist before extraction, because FileOutputStream does not create parent directories.
 * StartLocalProxy then runs the binary with encoded credentials and returns the Process, or null
 * on failure.
 */
package net.garnenix.service;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

class BcasterWrapper
{
	/**
	 * Shared by all methods here; when true, progress and errors are printed to standard output.
	 */
	public static boolean DEBUG_ENABLED = false;

	/**
	 * Always returns false and touches no processes.
	 */
	public static boolean StopAll()
	{
		return false;
	}

	public static String GetBcasterFileName()
	{
		String ReturnValue = "";

		String os = System.getProperty("os.name");
		// Both Mac branches give the same name; every other OS, Linux included, gets the .exe
		// name.
		if(os.toLowerCase().contains("mac os"))
		{
			String arch = System.getProperty("os.arch");
			if(arch.equals("ppc"))
			{
				//Power PC based Macs
				ReturnValue = "yoicsconnect-mac-intel";
			}
			else
			{
				//Intel based Macs
				ReturnValue = "yoicsconnect-mac-intel";				
			}
		}
		else
		{
			ReturnValue = "yoicsconnect-x86.exe";
		}
		return ReturnValue;
	}

	/**
	 * Build path to bcaster ...
	 * @return path to bcaster
	 */
	public static String GetBcasterPath()
	{
		// For example, with a temp dir of "/tmp" on a non-Mac system this yields
		// "/tmp/yoicsConnect/yoicsconnect-x86.exe".
		String bcastersPath = GetBasePath() + "yoicsConnect";
		String bcasterFilename = GetBcasterFileName();
		bcastersPath += File.separator + bcasterFilename;
		return bcastersPath;
	}

	/**
	 * Get absolute path to local folder
	 * @return path lo local folder
	 */
	public static String GetBasePath()
	{
		String tempFolderPath = System.getProperty("java.io.tmpdir");

		// Falls back to the home directory when java.io.tmpdir is unset, then makes sure the
		// result ends in a separator so callers can append names directly.
		if(tempFolderPath == null)
		{
			tempFolderPath = System.getProperty("user.home");
		}

		if(!tempFolderPath.endsWith(File.separator))
		{
			tempFolderPath += File.separator;
		}

		return tempFolderPath;
	}

	/**
	 * Start new Bcaster process for Local Host mapping. User need to specify the UID,Port and Auth
	 * without worry about the actual Connection to Yoics Cloud.
	 *
	 * @param uid Device UID
	 * @param username Yoics UserName
	 * @param password Yoics password
	 * @return Newly Started Process on success, or null on failure
	 */
	public static Process StartLocalProxy(String uid, String username, String password, int port, boolean usesaltedAuth, int lifetimeSeconds)
	{
		Process thisProcess = null;
		String[] cmd;

		try
		{
			String bcastersPath = BcasterWrapper.GetBasePath() + "yoicsConnect" ;
			byte[] usernameArray = username.getBytes();
			byte[] passwordArray = password.getBytes();

			//Generate Username in byte form ....
			String usernameB64 = Base64.encodeBytes(usernameArray);
			//Generate Password in byte form ....
			String passwordB64 = Base64.encodeBytes(passwordArray);

			// Salted authentication passes the password unencoded
			if(usesaltedAuth == true)
			{
				passwordB64 = password;
			}
			String localIP = "127.0.0.1";

			// On Mac too, bind to the loopback interface only
			String os = System.getProperty("os.name");
			if(os.toLowerCase().contains("mac os"))
			{
				localIP = "127.0.0.1";
			}

			String bcasterFilename = BcasterWrapper.GetBcasterFileName();

			// Passed as an array, so no argument is split on spaces. The unsalted form uses
			// "-life" with the lifetime first and ends with "30"; the salted form below uses "-p"
			// with the plain password and ends with the lifetime and "0".
			cmd = new String[] {
					bcastersPath + File.separator + bcasterFilename,
					"-s",
					"-life", String.valueOf(lifetimeSeconds),
					"-c", usernameB64, passwordB64,
					uid,
					"T" + String.valueOf(port),
					"1", localIP, "30" };
			if(usesaltedAuth == true)
			{
				cmd = new String[] {
						bcastersPath + File.separator + bcasterFilename,
						"-s",
						"-p", usernameB64, passwordB64,
						uid,
						"T" + port,
						"1", localIP, "0.0.0.0", "10",
						String.valueOf(lifetimeSeconds), "0" };
			}

			if(DEBUG_ENABLED)
			{
				System.out.println("Bcaster:" + bcastersPath + File.separator + bcasterFilename);
			}
			thisProcess = Runtime.getRuntime().exec(cmd);
		}
		catch(Exception ex)
		{
			String errorMsg = ex.getMessage();
			if(DEBUG_ENABLED)
			{
				System.out.println(errorMsg);
			}
			// Any failure, including a null username or password, gives a null Process instead of
			// an exception.
			thisProcess = null;
		}
		return thisProcess;

	}

	/**
	 * Check if there is any existing folder created for Yoics Connect.
	 * When it not exists and install flag is set, the folder will be created if
	 * everything is ok.
	 *
	 * @param doInstall
	 *            flag status to create folder if it does not exist
	 * @return True if folder is found or has been created successfully
	 */
	public static boolean yoicsFolderExists(boolean doInstall)
	{
		boolean exists = true;
		String bcastersFolder = BcasterWrapper.GetBasePath() + "yoicsConnect";
		File f = new File(bcastersFolder);
		exists = f.exists();
		if(exists == false)
		{
			//Target resource does not exist, attempt to extract it
			if(doInstall)
			{
				File dir = new File(bcastersFolder);
				boolean success = false;
				try
				{
					// mkdir creates only the last directory level, so this fails if the base path
					// itself is missing; an exception is printed and leaves exists false.
					success = dir.mkdir();
					if(success)
					{
						if(DEBUG_ENABLED)
						{
							System.out.println("Directory Created");
						}
						exists = true;
					}
					else
					{
						if(DEBUG_ENABLED)
						{
							System.out.println("Directory is not created");
						}
						exists = false;
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}

		return exists;
	}

	/**
	 * Check if the bcaster program is inside the yoicsConnect folder. If
	 * it is not, it is extracted from the bundled resources
	 *
	 * @param doInstall
	 *            flag to extract the bcaster program if it is missing
	 * @return True if binary is found
	 */
	public static boolean yoicsBcasterExists(boolean doInstall)
	{
		String bcastersPath = BcasterWrapper.GetBasePath() + "yoicsConnect" + File.separator + BcasterWrapper.GetBcasterFileName();
		File f = new File(bcastersPath);
		// Returns true only when the binary was already present. The call that extracts it returns
		// false even when extraction succeeds, because streamResourceToFile's result is ignored.
		boolean exists = f.exists();

		if(exists == false)
		{
			if (doInstall)
			{
				// The leading "/" makes Class.getResourceAsStream look the name up from the
				// classpath root rather than this class's package.
				String bcasterFilename = "/" + BcasterWrapper.GetBcasterFileName();
				streamResourceToFile(bcasterFilename, bcastersPath);
			}
		}
		else
		{
			return true;
		}
		return false;
	}

	/**
	 * Extract yoicsconnect executable from the jar and saved on the local machine
	 *
	 * @param resourceName
	 * @param filepath
	 */
	public static boolean streamResourceToFile(String resourceName, String filepath)
	{
		InputStream in = null;
		FileOutputStream out = null;
		try
		{
			try
			{
				in = BcasterWrapper.class.getResourceAsStream(resourceName);
				out = new FileOutputStream(filepath);
				int data, total = 0;

				// Copies one byte per read and counts them for the debug message.
				while((data=in.read())!= -1)
				{
					out.write(data);
					total++;
				}

				if(DEBUG_ENABLED)
				{
					System.out.println("Yoics Connect process streamed as " + total + " bytes"); 
				}
			}
			catch (Throwable ex)
			{
				// Both streams are closed before the error propagates. A missing resource leaves
				// in null, and the resulting NullPointerException is rethrown rather than turned
				// into false. By then the output file has already been created empty.
				if (in != null)
				{
					in.close();
				}

				if (out != null)
				{
					out.close();
				}
				throw ex;
			}

			if (in != null)
			{
				in.close();
			}

			if (out != null)
			{
				out.close();
			}

			// For Macs, the extracted file has to be made executable (by all, writable by its owner only)
			String os = System.getProperty("os.name");
			if(os.toLowerCase().contains("mac os"))
			{
				String[] command = { "chmod", "755", filepath };
				Runtime.getRuntime().exec(command); 
			}
			return true;
		}
		catch (IOException ex)
		{
			if(DEBUG_ENABLED)
			{
				System.out.print(ex+" This error has occurred \n"); 
			}
			// Only IOException becomes false; other exceptions leave the method.
			return false;
		}
	}

	/**
	 * Execute a command in the background
	 *
	 * @param cmd Command to execute
	 * @return true on success
	 */
	public static boolean StartProcess(String cmd)
	{
		String bcastersPath = BcasterWrapper.GetBasePath() + "yoicsConnect" ;
		boolean status = false;
		Runtime r = Runtime.getRuntime();
		Process thisProcess;
		try
		{
			// Returns true as soon as exec returns without throwing; the process is neither waited
			// on nor kept.
			thisProcess = r.exec(cmd);
			status = true;
		}
		catch(Exception exc)
		{
			status = false;
		}

		return status;
	}
}
