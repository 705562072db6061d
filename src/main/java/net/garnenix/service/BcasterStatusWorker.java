/*
 * Copies an executable bundled in the app's assets into the cache directory, starts it with the
 * account credentials, and passes its status to a BcasterStatusInterface listener as text lines.
 * run() goes to runAndroidBased. That method installs and launches the process inside a class-wide
 * lock, then relays status in one of three ways: a fixed message after a pause, UDP messages, or
 * the process's merged output. Relaying continues until stop() clears mRunning or the output ends.
 * Failures are reported through caller.NewStatus rather than thrown to the thread's caller.
 * stopProcess kills the child, and getProcess exposes it.
 */
package net.garnenix.service;

import android.app.Activity;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

class BcasterStatusWorker extends WorkerThread
{	
	// Constructor
	public BcasterStatusWorker(
			String uid,
			String userid,
			String password,
			boolean saltAuth,
			int port,
			int lifetimeSeconds,
			BcasterStatusInterface statusListener,
			Activity context, 
			boolean readStatus,
			boolean useUDPLogging)
	{
		// The constructor only stores its arguments; nothing is installed or started until run()
		// executes on the worker's thread.
		this.uid = uid;
		this.userid = userid;
		this.password = password;
		this.mPort = port;
		this.lifetimeSeconds = lifetimeSeconds;
		this.saltAuth = saltAuth;
		
		this.caller = statusListener;
		
		this.mContext = context;
		
		this.mReadStatus = readStatus;
		this.mUseUDPLogging = useUDPLogging;
	}
	
	/**
	 * Null until connectP2P has started the child, and it stays null if the launch threw.
	 */
	public Process getProcess()
	{
		return this.mProcess;
	}
    
    private void installYoicsd()
    {
	       	try
	        {
	    		File cache = this.mContext.getCacheDir();
	    		
	    		// yoicsdPath is set here as a side effect; connectP2P builds its command from it,
	    		// so this method must run first.
	    		yoicsdPath = cache.getPath() + "/yoicsd";
	    		caller.NewStatus("Starting Yoics Connect from " + yoicsdPath + "\n");
	    		
	    		File f = new File(yoicsdPath);

	    		String output = this.exec("rm -f " + this.yoicsdPath);
	    		caller.NewStatus("Delete yoicsd staus:" + output + "\n");

	    		// The existence check comes after the delete, so the asset is copied afresh
	    		// whenever rm removed the previous file.
	    		if(!f.exists())
	    		{
		    		InputStream inputBin = this.mContext.getAssets().open("yoicsd");

		            FileOutputStream outputBin = new FileOutputStream(yoicsdPath);
		            
		            // Copies in 4096-byte chunks until read returns -1 at the end of the asset.
		            byte[] buffer = new byte[4096];
		            while (true) {
		                int l = inputBin.read(buffer);
		                if (l <= 0) break;
		                outputBin.write(buffer, 0, l);
		            }
		            outputBin.close();
		            inputBin.close();
		    		// The mode is changed only after both streams are closed, so the file is
		    		// complete before it is made executable.
		    		output = this.exec("chmod 777 " + this.yoicsdPath);
		    		caller.NewStatus("Write yoicsd staus:" + output + "\n");
		            
		            output = this.exec("ls -l " + this.yoicsdPath);
		            caller.NewStatus("Checking yoicsd staus:" + output + "\n");
		            }
	        }
        	catch (IOException e)
        	{
        		// Both failure kinds become unchecked; runAndroidBased catches them and reports a
        		// failed start.
        		throw new RuntimeException(e);
        	}
        	catch (Exception e)
        	{
        		throw new RuntimeException(e);
        	}

    }
 

	/**
	 * Runs a shell command through Runtime.exec, collects everything it writes to stdout, waits
	 * for it to exit and returns that text; IO and interrupt errors are rethrown unchecked.
	 */
	private String exec(String shellCommand)
	{
		try
		{
			Process p = Runtime.getRuntime().exec(shellCommand);
			BufferedReader stdout = new BufferedReader(new InputStreamReader(p.getInputStream()));

			// read the output from the command
			char buffer[] = new char[4096];
			int charsRead;
			StringBuffer stdoutBuffer = new StringBuffer();
			// Stdout is drained to end of stream before waitFor, so the child cannot stall on a
			// full pipe while this thread waits.
			while ((charsRead = stdout.read(buffer)) > 0)
			{
			    stdoutBuffer.append(buffer, 0, charsRead);
			}

			stdout.close();			

			p.waitFor();
			return stdoutBuffer.toString();
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
		catch (InterruptedException e)
		{
			throw new RuntimeException(e);
		}
		
	}
	
	
	@Override
	public void run()
	{
		this.runAndroidBased();
	}
	
	
	/**
	 * Only clears the flag that the relay loops test; the child keeps running unless stopProcess
	 * is also called. The UDP loop notices after its current GetString call returns, and the
	 * stdout loop notices after its next line.
	 */
	@Override
	public void stop()
	{
		if(DEBUG_ENABLED)
		{
			Log.v("GarneNix", "BcasterWorkker: stop() called");
		}

		this.mRunning = false;
	}
	
	private void runAndroidBased()
	{
		try
		{
			this.mRunning = true;
			
			// Every worker removes and copies the one cache/yoicsd: a class-wide lock keeps other
			// workers from rewriting it between this worker's install and its start.
			boolean started;
			synchronized (BcasterStatusWorker.class)
			{
    			installYoicsd();
    		
        		BcasterStatusWorker.this.caller.NewStatus("Starting Yoics Connect client ...\n");
        		started = connectP2P();
			}
        	// The child is only used when connectP2P reported success and actually stored a
        	// process.
        	if(started && ((BcasterStatusWorker.this.mProcess != null)))
        	{
        		BcasterStatusWorker.this.caller.NewStatus("Starting bcaster: " + this.uid + ":" + this.userid + ":" + this.password + ":" + this.mPort + ":" + this.saltAuth + ":" + this.lifetimeSeconds);
                try
                {
                	// Without status reading, the worker waits five seconds, reports the fixed
                	// "!!connected:nostatus" line and returns, leaving the child running.
                	if(mReadStatus == false)
                	{
                		Thread.sleep(5000);
                		BcasterStatusWorker.this.caller.NewStatus("!!connected:nostatus");
                	}
                	else
                	{
		            	if(mUseUDPLogging)
		            	{
		            		// The listening port matches the -l argument given to the child: with
		            		// the defaults, 9595 + 6001 = 15596.
		            		UDPHandler udpHandler = new UDPHandler(UDP_LOGGING_PORT + mPort);
		            		while(this.mRunning)
		            		{
		            			//Blocking:
		            			String msg = udpHandler.GetString(this.socketTimeoutSeconds);
		            			// A null result sends nothing, and the loop goes back to test
		            			// mRunning.
		            			if(msg != null)
		            			{
		            				// Startup-time and throughput messages are only left out of
		            				// the debug log; they are still forwarded to the listener
		            				// below.
		            				if(!msg.contains("seconds since startup") && !msg.contains("throughput"))
		            				{
		            					if(DEBUG_ENABLED)
			            				{
			            					Log.v("GarneNix", "UDP:" + msg);
			            				}
		            				}
		            				BcasterStatusWorker.this.caller.NewStatus(msg);
		            			}
		            		}
		            		
		            		if(DEBUG_ENABLED)
		    				{
		    					Log.v("GarneNix", "BcasterStatusWorker.runAndroidBased: Exiting connection");
		    				}
		    				
		    				// This loop ends only when mRunning is false, so the message normally
		    				// reads "Exiting:false".
		    				BcasterStatusWorker.this.caller.NewStatus("Yoics Connect Exiting:" + mRunning);

		    				
		            	}
		            	else
		            	{

		                    // Because redirectErrorStream was set, this stream carries the child's
		                    // stderr as well as its stdout.
		                    InputStream lsOut = BcasterStatusWorker.this.mProcess.getInputStream();
		
		                    InputStreamReader r = new InputStreamReader(lsOut);
		                    BufferedReader in = new BufferedReader(r);
		                    
		                    String msg;
		                    // readLine is evaluated before mRunning, so a stop is seen only after
		                    // the next line arrives; null at end of stream ends the loop when the
		                    // child exits or is destroyed.
		                    while ((msg = in.readLine()) != null && this.mRunning)
		                    {
		                    	if(DEBUG_ENABLED)
		                    	{
		                    		Log.v("GarneNix",msg);
		                    	}
		                    	BcasterStatusWorker.this.caller.NewStatus(msg);
		                    }
		                    
		                    if(DEBUG_ENABLED)
		    				{
		    					Log.v("GarneNix", "BcasterStatusWorker.runAndroidBased: Exiting connection");
		    				}
		    				
		    				BcasterStatusWorker.this.caller.NewStatus("Yoics Connect Exiting:" + mRunning);
		            	}
            	
                	}

                }
                catch (Exception e)
                {
                	// Any exception while relaying, including an interrupted sleep, ends up here
                	// as a single failure line.
                	BcasterStatusWorker.this.caller.NewStatus("Yoics Connect failed");
                }
                
        	}
        	else
        	{
        		this.caller.NewStatus("Yoics Connect failed to start properly ...\n");
        	}
		}
		catch (Exception e)
    	{
    		// Reached when installYoicsd throws, since its IO errors are rethrown as
    		// RuntimeException.
    		this.caller.NewStatus("Yoics Connect failed to start properly ...\n");
    	}
     }
	
	
	private String uid;
	private Activity mContext;
	private String userid;
	private String password;
	/**
	 * These initial values are always overwritten by the constructor except for mCheckPort.
	 */
	private int mPort = 6001;
	private int lifetimeSeconds = 300;
	private boolean saltAuth = false;
	private boolean mReadStatus = false;
	private boolean mCheckPort = true;
	private boolean mUseUDPLogging = true;
	private Process mProcess;
	
    private String yoicsdPath;

	/**
	 * An offset added to mPort to get the UDP port the child logs to and this worker listens on.
	 */
	public int UDP_LOGGING_PORT = 9595;
	/**
	 * Volatile because stop() writes it from another thread while the relay loops read it.
	 */
	public volatile boolean mRunning = false;
	/**
	 * Passed to GetString on every UDP loop pass, so it also bounds how long a stop() waits to be
	 * noticed.
	 */
	public int socketTimeoutSeconds = 2;
	public boolean DEBUG_ENABLED = false;
	
	private BcasterStatusInterface caller;
	
    /**
     * Starts the installed binary with ProcessBuilder and returns true once start() succeeds; any
     * exception, such as a missing file or a null userid or password, is swallowed and gives
     * false. The cmd string mirrors the argument list and is not executed.
     */
    private boolean connectP2P()
    {
    	boolean status = false;
    	String cmd = "";
    	try
    	{
	        byte[] usernameArray = this.userid.getBytes();
	        byte[] passwordArray = this.password.getBytes();
	
	        //Generate Username in byte form ....
	        String usernameB64 = Base64.encodeBytes(usernameArray);
    	       	    
    	    // Salted mode passes the password as given after "-p"; otherwise both username and
    	    // password are encoded with Base64.encodeBytes and passed after "-c". With port 6001,
    	    // for example, the tunnel argument is "T6001".
    	    if(saltAuth)
    	    {
    	    	// Command line form of the arguments passed to the process below
    	    	cmd = this.yoicsdPath + 
    	    	" -s" +
    	    	" -l" + 
    	    	" " + (UDP_LOGGING_PORT + mPort) +
    	    	" " + this.uid +
    	    	" -p "+ 
    	    	usernameB64 + 
    	    	" " +  
    	    	this.password  + 
    	    	" " +
    	    	this.uid +    
    	    	" T" + mPort +
    	    	" 1 0.0.0.0 127.0.0.1 18" +
    	    	' ' + this.lifetimeSeconds + " 0";

    	    	ProcessBuilder pb = new ProcessBuilder();
	            pb.command(
	            this.yoicsdPath, 
	            "-s",
	            "-l", UDP_LOGGING_PORT + mPort + "",
	            this.uid,
	            "-p",
	            usernameB64,
	            this.password,
	            this.uid,
	            "T" + mPort,
	            "1" ,
	            "0.0.0.0",
	            "127.0.0.1",
	            "18" ,
	            this.lifetimeSeconds + "",
	            "0" );
	    	
	            // Merging stderr into stdout lets runAndroidBased read one stream for every
	            // message the child prints.
	            pb.redirectErrorStream(true);
	            this.mProcess = pb.start();
	            
	          status = true;
    	    }
    	    else
    	    {
    	    	
    	        //Generate Password in byte form ....
    	        String passwordB64 = Base64.encodeBytes(passwordArray);

    	        // Command line form of the arguments passed to the process below
        	    cmd = this.yoicsdPath + 
        	    " -s" +
        	    " -l" + 
        	    " " + (UDP_LOGGING_PORT + mPort) +
        	    " " + this.uid +
        	    " -c "+ 
        	    usernameB64 + 
        	    " " +  
        	    passwordB64 + 
        	    " " +
        	    this.uid +    
        	    " T" + mPort +
        	    " 1 0.0.0.0 10" +
        	    ' ' + this.lifetimeSeconds + " 0";
		    	
		    	ProcessBuilder pb = new ProcessBuilder();
		    	 pb.command(
		    	            this.yoicsdPath, 
		    	            "-s",
		    	            "-l", UDP_LOGGING_PORT + mPort + "",
		    	            this.uid,
		    	            "-c",
		    	            usernameB64,
		    	            passwordB64,
		    	            this.uid,
		    	            "T" + mPort,
		    	            "1" ,
		    	            "0.0.0.0",
		    	            "10",
		    	            this.lifetimeSeconds + "",
		    	            "0" );
		    	 pb.redirectErrorStream(true);
		    this.mProcess = pb.start();
    	    	
		    	status = true;
    	    }
    	}
    	catch(Exception e)
    	{
    	}
    	return status;
    }
	
	/**
	 * Desktop variant that relies on BcasterWrapper's temp-folder install and start instead of
	 * Android assets, and relays output until end of stream without testing mRunning.
	 */
	private void runAppletBased()
	{
		//When Saltpack Resources are sealed inside an Applet or a compressed data source
		//We need to unzip them into a local directory.
	    //Check if the FOLDER exists
		if(!BcasterWrapper.yoicsFolderExists(false))
		{
			//Attempt Local Install
			BcasterWrapper.yoicsFolderExists(true);
		}		
		//Check if the executable exists
		if(!BcasterWrapper.yoicsBcasterExists(false))
		{
			BcasterStatusWorker.this.caller.NewStatus("Extracting Yoics Connect client ...\n");

			//Attempt Local Install
			BcasterWrapper.yoicsBcasterExists(true);
		}
		// On a first run these calls return true only because the earlier calls created the folder
		// and extracted the file; yoicsBcasterExists returns false on the call that does the
		// extraction.
		if((BcasterWrapper.yoicsFolderExists(true) == true) && (BcasterWrapper.yoicsBcasterExists(true) == true))
		{
        	BcasterStatusWorker.this.caller.NewStatus("Starting Yoics Connect client ...\n");
        	this.caller.NewStatus(BcasterWrapper.GetBcasterPath() + "\n");
            this.mProcess = BcasterWrapper.StartLocalProxy(
            		this.uid,
            		this.userid,
            		this.password,
            		this.mPort,
            		this.saltAuth,
            		this.lifetimeSeconds);

        	if((BcasterStatusWorker.this.mProcess != null))
        	{
        		BcasterStatusWorker.this.caller.NewStatus("Starting bcaster: " + this.uid + ":" + this.userid + ":" + this.password + ":" + this.mPort + ":" + this.saltAuth + ":" + this.lifetimeSeconds);
                try
                {
                    InputStream lsOut = BcasterStatusWorker.this.mProcess.getInputStream();

                    InputStreamReader r = new InputStreamReader(lsOut);
                    BufferedReader in = new BufferedReader(r);
                	
                    String msg;
                    while ((msg = in.readLine()) != null)
                    {
                    	BcasterStatusWorker.this.caller.NewStatus(msg);
                    }
                }
                catch (Exception e)
                {
                	BcasterStatusWorker.this.caller.NewStatus("Yoics Connect failed");
                }
                
        	}
        	else
        	{
        		this.caller.NewStatus("Yoics Connect failed to start properly ...\n");
        	}
		}
		else
		{
			this.caller.NewStatus("Yoics Connect failed to download properly ...\n");
		}
	}
	
	/**
	 * Kills the child, which also ends the output stream that the stdout relay loop is reading.
	 */
	public void stopProcess()
	{
		if(this.mProcess != null)
		{
			this.mProcess.destroy();
		}
	}
	
	
}
