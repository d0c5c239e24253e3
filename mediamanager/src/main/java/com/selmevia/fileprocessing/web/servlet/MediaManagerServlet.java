/*
 * Loads the settings once in init(), points MediaStorageConfig at the root dir and builds the
 * handlers and the ticket address list; every GET and POST then goes through handleRequest. That
 * either streams a stored file named by mediafile or dispatches the command parameter. Ticket
 * commands are limited to configured client addresses, upload-type commands need a valid ticket,
 * refused paths and names answer 400, and other failures become a ServletException.
 */
package com.selmevia.fileprocessing.web.servlet;

import com.luna.insight.server.Debug;
import com.luna.insight.server.EnhancedProperties;
import com.selmevia.fileprocessing.model.IPAddressCollection;
import com.selmevia.fileprocessing.model.MediaUploadTicket;
import com.selmevia.fileprocessing.service.MediaDeleteHandler;
import com.selmevia.fileprocessing.service.MediaStorageConfig;
import com.selmevia.fileprocessing.service.MediaTicketHandler;
import com.selmevia.fileprocessing.service.MediaUploadHandler;
import com.selmevia.fileprocessing.service.UploadGuard;
import com.selmevia.fileprocessing.service.UploadGuardException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** The MediaManager web app's servlet: it configures the handlers from the settings file
  * that its init-param configFile names, serves the media files below the media file root
  * dir by their mediafile parameter, and hands each command on to its handler.
  */
public class MediaManagerServlet extends HttpServlet implements MediaUploadConstants {

	/**
	 * Built once in init() and shared by all requests, so the container's request threads use the
	 * same handler objects concurrently.
	 */
	protected MediaDeleteHandler mediaDeleteHandler;
	protected MediaUploadHandler mediaUploadHandler;
	protected MediaTicketHandler mediaTicketHandler;
	protected IPAddressCollection ticketIPAddresses;

	@Override
	public void init() throws ServletException {
		EnhancedProperties props = new EnhancedProperties();
		// A missing resource yields a null stream and Properties.load(null) throws, so a wrong
		// configFile also ends in the ServletException below and the servlet is not put in
		// service.
		try (InputStream in = getServletContext().getResourceAsStream(getInitParameter("configFile"))) {
			props.load(in);
		} catch (Exception exc) {
			throw new ServletException("Can't read the settings file " + getInitParameter("configFile"), exc);
		}

		// Must be set before any request, since handleRequest resolves mediafile paths against
		// this static root dir.
		MediaStorageConfig.configure(props);
		mediaDeleteHandler = new MediaDeleteHandler();
		mediaDeleteHandler.configure(props);
		mediaUploadHandler = new MediaUploadHandler();
		mediaUploadHandler.configure(props);
		mediaTicketHandler = new MediaTicketHandler();

		// Without the setting, every IPv4 client may register and remove tickets.
		String ticketIPRanges = props.getProperty("TicketIPAddresses", IPAddressCollection.ALL_IP_ADDRESSES);
		if (!IPAddressCollection.isValidIPAddressRangeList(ticketIPRanges)) {
			// The servlet still starts; the invalid list is kept and, as IPAddressCollectionTest
			// expects, then matches no address.
			Debug.debugOut("MediaManagerServlet: TicketIPAddresses is not a valid IP address range list, no client may register tickets: " + ticketIPRanges);
		}
		ticketIPAddresses = new IPAddressCollection(ticketIPRanges);
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		handleRequest(new Context(request, response));
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		handleRequest(new Context(request, response));
	}

	protected void handleRequest(Context ctx) throws ServletException, IOException {
		HttpServletResponse response = ctx.getResponse();
		try {
			// A mediafile parameter wins over any command; resolveRelative throws
			// UploadGuardException for an empty, absolute or escaping path, which the catch below
			// turns into 400.
			if (ctx.getParameter("mediafile") != null) {
				sendMediaFile(ctx, UploadGuard.resolveRelative(MediaStorageConfig.getRootDir(), ctx.getParameter("mediafile")));
				return;
			}

			// Lower-cased so command names match the constants in any letter case; an absent
			// command is "" and falls to the default branch.
			String command = ctx.getCommand().toLowerCase();
			// Only ticket registration and removal are limited by address; the upload commands are
			// gated by the ticket instead.
			if ((command.equals(REGISTER_TICKET) || command.equals(REMOVE_TICKET)) && !ticketIPAddresses.isIPAddressInRange(ctx.getClientIP())) {
				response.sendError(HttpServletResponse.SC_FORBIDDEN, "Client IP address may not register tickets.");
				return;
			}

			// Stays true for commands whose handlers return nothing; only the three upload
			// handlers that report a result can clear it.
			boolean handled = true;
			switch (command) {
				case REGISTER_TICKET:
					registerTicket(ctx);
					break;
				case REMOVE_TICKET:
					mediaTicketHandler.removeTicket(ctx.getParameter("ticket"));
					break;
				case DELETE_MEDIA:
					mediaDeleteHandler.handleRequest(ctx);
					break;
				case UPLOAD_MEDIA:
				case UPLOAD_SUPPLEMENT_MEDIA:
				case GENERATE_PDF_SEARCH_TEXT:
				case REPLACE_BOOK_SEARCH_TEXT:
					// validateTicket() answers 403 itself when the ticket is not valid.
					if (!mediaTicketHandler.validateTicket(ctx)) {
						return;
					}
					// Read only after validation, so the handlers below run only for requests
					// whose ticket passed the check.
					MediaUploadTicket ticket = mediaTicketHandler.getTicket(ctx);
					if (command.equals(UPLOAD_MEDIA)) {
						handled = mediaUploadHandler.handleUploadMedia(ctx, ticket);
					} else if (command.equals(UPLOAD_SUPPLEMENT_MEDIA)) {
						handled = mediaUploadHandler.handleUploadSupplementMedia(ctx, ticket);
					} else if (command.equals(GENERATE_PDF_SEARCH_TEXT)) {
						handled = mediaUploadHandler.handleGeneratePdfSearchText(ctx);
					} else {
						mediaUploadHandler.handleReplaceBookSearchText(ctx, ticket);
					}
					break;
				default:
					response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unknown command: " + command);
					return;
			}

			if (!handled) {
				response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Nothing was processed.");
			}
		} catch (UploadGuardException exc) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, exc.getMessage());
		} catch (Exception exc) {
			throw new ServletException(exc);
		}
	}

	/** Answers the ticket id of a new ticket made from the request's parameters, or 400 with
	  * the reason when none is made.
	  */
	protected void registerTicket(Context ctx) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		// Only the first value of each parameter is kept; later values of a repeated parameter are
		// dropped.
		for (Map.Entry<String, String[]> param : ctx.getRequest().getParameterMap().entrySet()) {
			params.put(param.getKey(), param.getValue()[0]);
		}

		String ticketId;
		try {
			ticketId = mediaTicketHandler.registerTicket(ctx, params);
		} catch (Exception exc) {
			ctx.getResponse().sendError(HttpServletResponse.SC_BAD_REQUEST, exc.getMessage());
			return;
		}

		// A null id means no ticket was made, and the answer names a missing supportedFormats as
		// the reason.
		if (ticketId == null) {
			ctx.getResponse().sendError(HttpServletResponse.SC_BAD_REQUEST, "No supportedFormats given.");
		} else {
			ctx.setContentType("text/plain");
			ctx.getResponse().getWriter().print(ticketId);
		}
	}

	protected void sendMediaFile(Context ctx, File mediaFile) throws IOException {
		// Missing paths and directories both answer 404.
		if (!mediaFile.isFile()) {
			ctx.getResponse().sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}

		// The type comes from the container's MIME mapping for the file name; an unknown extension
		// is sent as application/octet-stream.
		String contentType = getServletContext().getMimeType(mediaFile.getName());
		ctx.setContentType(contentType == null ? "application/octet-stream" : contentType);
		// The long variant lets files above 2 GB state their length.
		ctx.getResponse().setContentLengthLong(mediaFile.length());
		Files.copy(mediaFile.toPath(), ctx.getOutputStream());
	}

} // class MediaManagerServlet
