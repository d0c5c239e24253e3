package com.selmevia.fileprocessing.model;

import com.luna.insight.server.Debug;

import java.net.MalformedURLException;
import java.util.StringTokenizer;

/**
 * This object is used to hold a range element in an IPAddressCollection.  It is meant
 * to be used solely for checking whether or not a particular IP address is inside of
 * a range defined by this IPAddressRangeElement, which consists of one or
 * two IP addresses.
 */
public class IPAddressRangeElement {

	public static int DEFAULT_DEBUG_LEVEL = 2;

	/**
	 * Each address is null or exactly four values in 0..255, as enforced by divideIPAddress().
	 */
	public int[] startIPAddress = null;
	public int[] endIPAddress = null;

	public IPAddressRangeElement(String startIPAddress, String endIPAddress) throws MalformedURLException {
		super();

		if ( (startIPAddress != null) && (startIPAddress.length() > 0) ) {
			setRangeStart(startIPAddress);
		}

		// An end given without a start leaves startIPAddress null, and isGreaterOrEqual() then
		// throws, so the address never matches.
		if ( (endIPAddress != null) && (endIPAddress.length() > 0) ) {
			setRangeEnd(endIPAddress);
		}
	}

	public void setRangeStart(String startAddress)	throws MalformedURLException {

		this.startIPAddress = divideIPAddress(startAddress);
	}

	public void setRangeEnd(String endAddress) throws MalformedURLException {

		this.endIPAddress = divideIPAddress(endAddress);
	}

	/**
	  * Accepts and parses an IP address in dotted format and returns the integer
	  * array equivalent
	  */
	public static int[] divideIPAddress(String dotAddress) throws MalformedURLException	{

		int[] dividedIP = new int[0];
		StringTokenizer st = new StringTokenizer(dotAddress, ".");
		int element;
		int index = 0;

		// The count is checked before parsing, so "1.2.3" and "1.2.3.4.5" fail even though every
		// part is a number.
		dividedIP = new int[st.countTokens()];
		if (dividedIP.length != 4) {
			throw new MalformedURLException("IP address must have 4 elements, not " + dividedIP.length + ".");
		}

		while (st.hasMoreTokens()) {
			// A non-numeric part throws NumberFormatException, not MalformedURLException; callers
			// must catch Exception to handle both.
			element = Integer.parseInt(st.nextToken());
			if (element >= 0 && element <= 255) {
				dividedIP[index] = element;
			} else {
				throw new MalformedURLException("Invalid IP address element: " + element);
			}

			index++;
		}

		return dividedIP;
	}

	/**
	 * This method takes an IP Address (in dotted format) and
	 * determines whether or not that IP address is enclosed by
	 * the given ranges.
	 *
	 * @return true if the IP address is in the range of accepted addresses
	 */
	public boolean isIPAddressInRange(String ipAddress) {

		int[] ip;

		try {
			ip = divideIPAddress(ipAddress);
			if ( this.endIPAddress != null) {
				return isGreaterOrEqual(ip, this.startIPAddress) && isLessOrEqual(ip, this.endIPAddress);
			} else if ( (this.startIPAddress != null) && (startIPAddress.length > 0) ) {
				// With no end, the address must equal the start in all four elements.
				for (int i = 0; i < ip.length; i++) {
					if (ip[i] != startIPAddress[i]) {
						return false;
					}
				}

				return true;
			} else {
				debugOut("in isIPAddressInRange, this range element's range is invalid.");
				return false;
			}
		} catch (Exception exc) {
			// Any parse failure of the candidate address, including null, counts as not in range.
			debugOut("Exception in divideIPAddress(): " + exc);
			return false;
		}
	}

	/** This method determines if dotAddress1 is greater than or equal to dotAddress2. */
	public boolean isGreaterOrEqual(int[] dotAddress1, int[] dotAddress2) {

		// Different lengths count as not ordered, so the method returns false rather than
		// throwing.
		if (dotAddress1.length != dotAddress2.length) {
			return false;
		} else {
			// the first differing element decides the order
			for (int i = 0; i < dotAddress1.length; i++) {
				if (dotAddress1[i] != dotAddress2[i]) {
					return dotAddress1[i] > dotAddress2[i];
				}
			}

			return true;
		}
	}

	/** This method determines if dotAddress1 is less than or equal to dotAddress2. */
	public boolean isLessOrEqual(int[] dotAddress1, int[] dotAddress2) {

		if (dotAddress1.length != dotAddress2.length) {
			return false;
		} else {
			// the first differing element decides the order
			for (int i = 0; i < dotAddress1.length; i++) {
				if (dotAddress1[i] != dotAddress2[i]) {
					return dotAddress1[i] < dotAddress2[i];
				}
			}

			return true;
		}
	}

	/**
	 * This overloads Object.equals. A null start on both sides returns true before the end
	 * addresses are compared.
	 */
	public boolean equals(IPAddressRangeElement ipare) {
		if (ipare == null) {
			return false;
		}

		if (ipare.startIPAddress == null && this.startIPAddress != null) {
			return false;
		} else if (ipare.startIPAddress == null && this.startIPAddress == null) {
			return true;
		} else if (ipare.startIPAddress.length != this.startIPAddress.length) {
			return false;
		}

		for (int i = 0; i < this.startIPAddress.length; i++) {
			if (this.startIPAddress[i] != ipare.startIPAddress[i]) {
				return false;
			}
		}

		if (ipare.endIPAddress == null && this.endIPAddress != null) {
			return false;
		} else if (ipare.endIPAddress == null && this.endIPAddress == null) {
			return true;
		} else if (ipare.endIPAddress.length != this.endIPAddress.length) {
			return false;
		}

		for (int i = 0; i < this.endIPAddress.length; i++) {
			if (this.endIPAddress[i] != ipare.endIPAddress[i]) {
				return false;
			}
		}

		return true;
	}

	public String toString() {
		StringBuffer startAddressString = new StringBuffer(20);
		StringBuffer endAddressString = new StringBuffer(20);
		StringBuffer toReturn = new StringBuffer(20);

		try {
			if (this.startIPAddress != null) {
				for (int i = 0; i < this.startIPAddress.length; i++) {
					if (i > 0) {
						startAddressString.append(".");
					}

					startAddressString.append(this.startIPAddress[i]);
				}
			}

			if (this.endIPAddress != null) {
				for (int i = 0; i < this.endIPAddress.length; i++) {
					if (i > 0) {
						endAddressString.append(".");
					}

					endAddressString.append(this.endIPAddress[i]);
				}
			}

			if (startAddressString.length() > 0) {
				toReturn.append(startAddressString);
			}

			if (endAddressString.length() > 0) {
				// The dash is added even when there is no start, so such an element prints as
				// "-a.b.c.d".
				toReturn.append('-');
				toReturn.append(endAddressString);
			}
		} catch (Exception exc) {
			debugOut("Exception in toString(): " + exc);
		}
		return toReturn.toString();
	}

	protected static void debugOut(String output) {
		Debug.debugOut("IPAddressRangeElement: " + output);
	}

	public static void debugOut(String output, int level) {
		Debug.debugOut("IPAddressRangeElement: " + output, level);
	}

}
