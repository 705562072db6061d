/*
 * Converts text to hex, one Integer.toHexString per char, and back, reading two digits per char;
 * "AB" becomes "4142".
 */
package net.garnenix.service;

public class SimpleEncoder {
	public static String ConvertToHex(String ascii){
		String retItem = "";
		for (char ch : ascii.trim().toCharArray())
			retItem = retItem + Integer.toHexString(ch);  
		return retItem;
	}
	public static String ConvertToAscii(String hex){

		String retItem = "";
		// \G.{2} splits the string after every second char.
		String[] items = hex.split("(?<=\\G.{2})");
		for (String s : items) {
			int value = Integer.parseInt(s, 16);
			retItem += (char)value;
		}
		return retItem;
	}
}
