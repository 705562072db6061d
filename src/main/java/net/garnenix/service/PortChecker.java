/*
 * Probes TCP ports on a host by opening and closing a socket. The probe is used to pick a local
 * port with no listener, either the first such port in a range or a random one.
 */
package net.garnenix.service;

import java.net.Socket;
import java.util.Random;

class PortChecker {

	public static boolean DEBUG_ENABLED = false;

	/**
	 * Check for open TCP sessions using loopback
	 */
	public static boolean Check(int port){
		return Check("localhost", port);
	}
	/**
	 * Use a socket connection to find open ports
	 */

	public static boolean Check(String server, int port){   	    	
		// True only when the connection succeeds, meaning something is listening; a refused
		// connection or an unknown host gives false.
		boolean retVal = false;
		try{
			Socket clientSocket = new Socket(server, port);
			if (DEBUG_ENABLED){
				System.out.println("TCP present at " + server + ":" + port);
			}
			clientSocket.close();
			retVal = true;
		} catch (Exception ex) {
			if (DEBUG_ENABLED){
				System.out.println("Port check exception " + server + ":" + port + ":" + ex.getMessage());
			}
		}

		return retVal;
	}

	public static int FindOpenPort(int startPort, int maxPort){
		/* Checks for an open port between startPort and maxPort */
		boolean opened = false;
		boolean retValue = false;
		// Walks up from startPort and returns the first port with no listener, or 0 if every port
		// through maxPort answers. With startPort 5000, maxPort 5002 and listeners on 5000 and
		// 5001, it returns 5002.
		int retPort = startPort;
		while (!opened){
			try{
				retValue = PortChecker.Check("localhost", retPort);
			} catch (Exception ex){
				if (DEBUG_ENABLED){
					System.out.println("Port Find Open Port exception :" + retPort + ":" + ex.getMessage());
				}				
				retPort = 0;
				break;
			}

			if (retValue == false){
				break;
			}
			if (retPort < maxPort){
				retPort ++;
			} else {
				retPort = 0;
				break;
			}
		}
		return retPort;
	}

	public static int AssignRandomPort(int min, int max){
		boolean opened = false;
		boolean retValue = false;
		int retPort = min;
		int retryCount = 0;
		while (!opened){
			try{		
				Random rand = new Random(System.nanoTime());
				// Draws from min to max inclusive: with min 100 and max 105, nextInt(6) gives 0 to
				// 5, so the port is 100 to 105. If max is below min, nextInt throws and min is
				// returned.
				retPort = rand.nextInt((max - min) + 1) + min;
				retValue = PortChecker.Check("localhost", retPort);
			} catch (Exception ex){
				if (DEBUG_ENABLED){
					System.out.println("Port Find Open Port exception :" + retPort + ":" + ex.getMessage());
				}
				break;
			}

			if (retValue == false){
				return retPort;
			}
			retryCount++;
			// At most six draws are tried before falling back.
			if (retryCount > 5){
				break;
			} else {
				opened = false;
			}
		}
		// No free port found, fall back to the lower bound
		return min;
	}        
}
