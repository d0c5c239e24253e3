package com.selmevia.fileprocessing.model;

import com.luna.insight.server.Debug;
import com.luna.insight.server.InsightUtilities;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This object is used to hold a collection of IP address ranges.  It is meant
 * to be used solely for checking whether or not a particular IP address is inside of
 * one of the ranges defined by the range elements in the
 * constructor.
 */
public class IPAddressCollection {

	/**
	 * Both ends parse to four elements each, so this value yields one range element that matches
	 * every dotted address.
	 */
	public static final String ALL_IP_ADDRESSES = "0.0.0.0 - 255.255.255.255";

	public Vector validRanges = new Vector();

	public IPAddressCollection (String range) {
		super();

		if (range != null) {
			parseIntoRangeElements(range);
		} else {
			debugOut("In constructor, range value given is NULL.");
		}
	}

	/**
	 * range is a string that holds IP addresses or ranges of IP addresses delineated by commas
	 * or dashes, depending on what the client code wishes the ranges to mean.
	 * Commas will mean ranges are inclusive ("or" logic), and dashes will make a range
	 * ("7.0.0.1-7.100.100.100" will match everything between those two addresses).
	 */
	public void parseIntoRangeElements(String range)	{

		// A null result from parsing is stored as is, and isIPAddressInRange() then returns false
		// for every address.
		validRanges = getParsedRangeElements(range);
	}

	private static Vector getParsedRangeElements(String range) {

		Vector rangesToReturn = new Vector();
		StringTokenizer ranges = new StringTokenizer(InsightUtilities.removeAllWhiteSpace(range), ",");

		try	{
			String beginning;
			String end;

			while (ranges.hasMoreTokens())
			{
				StringTokenizer rangeElements = new StringTokenizer(ranges.nextToken(), "-");
				beginning = null;
				end = null;

				// A token with no dash leaves end null, and the element then matches only its
				// start address exactly.
				try { beginning = rangeElements.nextToken(); } catch (Exception exc) { beginning = null; }
				try { end = rangeElements.nextToken(); } catch (Exception exc) { end = null; }

				// A malformed address throws MalformedURLException here, and the outer catch
				// discards the whole list, not just the bad element.
				rangesToReturn.addElement(new IPAddressRangeElement(beginning, end));
			}
		} catch (Exception exc) {
			debugOut("Exception in parseIntoRangeElements(): " + exc);
			rangesToReturn = null;
		}

		return rangesToReturn;
	}

	public static boolean isValidIPAddressRangeList(String range) {

		// A list is valid only if every comma-separated element parses; an empty or all-comma
		// string gives an empty list and counts as valid.
		if ( getParsedRangeElements(range) != null ) {
			return true;
		}
		return false;
	}

	public boolean isIPAddressInRange(String ipAddress)	{
		if (this.validRanges != null) {

			IPAddressRangeElement e;
			for (int i = 0; i < validRanges.size(); i++) {
				e = (IPAddressRangeElement)validRanges.elementAt(i);
				if (e.isIPAddressInRange(ipAddress)) {
					return true;
				}
			}
			return false;
		} else {
			return false;
		}
	}

	/**
	 * This overloads rather than overrides Object.equals, so it is used only when the static type
	 * is IPAddressCollection. Elements are compared in order, so the same ranges in a different
	 * order are not equal.
	 */
	public boolean equals(IPAddressCollection ipac)	{
		IPAddressRangeElement e1;
		IPAddressRangeElement e2;

		if (ipac == null) {
			return false;
		}

		if (ipac.validRanges == null && this.validRanges != null) {
			return false;
		} else if (ipac.validRanges == null && this.validRanges == null) {
			return true;
		} else if (ipac.validRanges != null && this.validRanges != null &&
				   ipac.validRanges.size() == this.validRanges.size()) {
			for (int i = 0; i < this.validRanges.size(); i++) {
				e1 = (IPAddressRangeElement)this.validRanges.elementAt(i);
				e2 = (IPAddressRangeElement)ipac.validRanges.elementAt(i);
				if (e1.equals(e2) == false) {
					return false;
				}
			}
			return true;
		} else {
			return false;
		}
	}

	public String toString() {
		String toReturn = "";

		try {
			if (this.validRanges != null && this.validRanges.size() > 0) {
				for (int i = 0; i < this.validRanges.size(); i++) {
					if (i > 0) {
						toReturn = toReturn + ", ";
					}

					toReturn = toReturn + this.validRanges.elementAt(i);
				}
			}
		} catch (Exception exc) {
			debugOut("Exception in toString(): " + exc);
			toReturn = null;
		}

		if (toReturn == null || toReturn.length() == 0) {
			// An empty collection and a failed parse print the same text.
			toReturn = "IPAddressCollection: Ranges not valid.";
		}
		return toReturn;
	}

	protected static void debugOut(String output) {
		Debug.debugOut("IPAddressCollection: " + output);
	}

	public static void debugOut(String output, int level) {
		Debug.debugOut("IPAddressCollection: " + output, level);
	}

}
