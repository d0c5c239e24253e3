/*
 * Checks how IPAddressCollection parses a range list string and matches client addresses against
 * it: single addresses, inclusive dash ranges, comma lists, malformed lists and the all-addresses
 * constant.
 */
package com.selmevia.fileprocessing.model;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

public class IPAddressCollectionTest {

	@Test
	public void singleAddressMatchesOnlyItself() {
		IPAddressCollection ips = new IPAddressCollection("10.0.0.5");
		assertTrue(ips.isIPAddressInRange("10.0.0.5"));
		assertFalse(ips.isIPAddressInRange("10.0.0.6"));
		// An address with only three parts must not match, even though it is a prefix of the
		// listed one.
		assertFalse(ips.isIPAddressInRange("10.0.0"));
	}

	@Test
	public void dashRangeIncludesBothEnds() {
		IPAddressCollection ips = new IPAddressCollection("10.0.0.10 - 10.0.1.5");
		assertTrue(ips.isIPAddressInRange("10.0.0.10"));
		// This range crosses a boundary in the third part, so whole addresses are expected to be
		// compared in order: a last part of 200 lies outside 10..5 yet counts as inside.
		assertTrue(ips.isIPAddressInRange("10.0.0.200"));
		assertTrue(ips.isIPAddressInRange("10.0.1.5"));
		assertFalse(ips.isIPAddressInRange("10.0.0.9"));
		assertFalse(ips.isIPAddressInRange("10.0.1.6"));
	}

	@Test
	public void commaListMatchesAnyElement() {
		IPAddressCollection ips = new IPAddressCollection("1.2.3.4, 5.6.7.0-5.6.7.9");
		assertTrue(ips.isIPAddressInRange("1.2.3.4"));
		assertTrue(ips.isIPAddressInRange("5.6.7.8"));
		assertFalse(ips.isIPAddressInRange("5.6.7.10"));
	}

	@Test
	public void malformedElementVoidsWholeList() {
		// One bad element makes the whole list match nothing, even the addresses listed validly
		// beside it; the servlet's log message for an invalid setting says the same.
		assertFalse(new IPAddressCollection("1.2.3.4, 1.2.3").isIPAddressInRange("1.2.3.4"));
		assertFalse(new IPAddressCollection("1.2.3.4, 1.2.x.4").isIPAddressInRange("1.2.3.4"));
		// A part above 255 or a fifth part makes a list invalid, while spaces around commas and
		// dashes are allowed.
		assertFalse(IPAddressCollection.isValidIPAddressRangeList("1.2.3.4, 1.2.3.256"));
		assertFalse(IPAddressCollection.isValidIPAddressRangeList("1.2.3.4.5"));
		assertTrue(IPAddressCollection.isValidIPAddressRangeList("1.2.3.4, 5.6.7.0 - 5.6.7.9"));
	}

	@Test
	public void allAddressesMatchesEveryAddress() {
		IPAddressCollection ips = new IPAddressCollection(IPAddressCollection.ALL_IP_ADDRESSES);
		assertTrue(ips.isIPAddressInRange("0.0.0.0"));
		assertTrue(ips.isIPAddressInRange("127.0.0.1"));
		assertTrue(ips.isIPAddressInRange("255.255.255.255"));
		// The all-addresses constant is expected to cover IPv4 only; the IPv6 loopback form stays
		// unmatched.
		assertFalse(ips.isIPAddressInRange("0:0:0:0:0:0:0:1"));
	}
}
