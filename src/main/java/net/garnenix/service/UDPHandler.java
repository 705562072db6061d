package net.garnenix.service;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class UDPHandler {

	private DatagramSocket mSocket = null;
	private InetAddress mAddr = null; 
	private int mPort = 0; 

	/**
	 * A bind failure is swallowed and mSocket stays null. GetData then returns null instead of
	 * throwing, and Close does nothing.
	 */
	public UDPHandler(int port){
		mPort = port;
		try{
			mSocket = new DatagramSocket(mPort);
		} catch (Exception ex){
		}
	}

	public void Close(){
		if (mSocket != null) mSocket.close();
	}

	public String GetString(int timeoutSeconds){
		/* Will return a string from a UDP socket */
		try{
			byte [] message = GetData(timeoutSeconds);
			if (message != null){
				// Decoded with the platform default charset.
				String retValue = new String(message, 0, message.length);
				return retValue;  
			}
		} catch (Exception ex){};
		return null;
	}
	public byte[] GetData(int timeoutSeconds){
		/* Will return a byte array from a UDP socket */
		byte[] bArray = null;
		try{
			// Seconds are turned into milliseconds. 0 means receive waits with no time limit.
			int fixTimeout = timeoutSeconds * 1000;
			mSocket.setSoTimeout(fixTimeout);
			// Datagrams longer than 1500 bytes are cut to 1500. The copy keeps only the bytes
			// actually received.
			byte [] message = new byte[1500];  
			DatagramPacket p = new DatagramPacket(message, message.length); 
			mSocket.receive(p);
			bArray = new byte[p.getLength()];
			System.arraycopy(message, 0, bArray, 0, bArray.length);
			return bArray;
		} catch (Exception ex){}	
		return null;    	
	}

	/*
	 * A static wrapper for sending data
	 */
	private static boolean SendString(String message, String ip, int port){
		byte[] msgBytes = message.getBytes();
		return SendBytes(msgBytes, ip, port);
	}	

	/**
	 * Sends one datagram from a new socket on an ephemeral port. Returns false on any failure,
	 * such as an unresolvable host.
	 */
	private static boolean SendBytes(byte [] msgBytes, String ip, int port){
		boolean retVal = false;        	
		try{
			DatagramSocket s = new DatagramSocket();  
			InetAddress local = InetAddress.getByName(ip); 
			int msg_length = msgBytes.length;               		        
			DatagramPacket p = new DatagramPacket(msgBytes, msg_length, local,port); 
			s.send(p); 
			s.close();
			retVal = true;
		} catch (Exception ex){

		}        

		return retVal;    	
	}     
}
