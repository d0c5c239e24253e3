/*
 * Checks ticket expiry by moving the timeStamp field back instead of waiting.
 */
package com.selmevia.fileprocessing.model;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

public class MediaUploadTicketTest {

	@Test
	public void ticketExpiresAfterItsDuration() {
		MediaUploadTicket ticket = new MediaUploadTicket("t1", 1, 0, 0, null, "u1", "jpg");
		assertTrue(ticket.isTicketValid());
		// The test treats the second constructor argument as minutes: one minute and one second
		// back must invalidate the ticket.
		ticket.timeStamp -= 61 * 1000;
		assertFalse(ticket.isTicketValid());
	}

	@Test
	public void longDurationDoesNotOverflow() {
		MediaUploadTicket ticket = new MediaUploadTicket("t2", 40000, 0, 0, null, "u1", "jpg");
		assertTrue(ticket.isTicketValid());
		// 40000 minutes is 2,400,000,000 ms, above the int maximum of 2,147,483,647, so the
		// duration must be computed as a long.
		ticket.timeStamp -= 39999L * 60 * 1000;
		assertTrue(ticket.isTicketValid());
	}
}
