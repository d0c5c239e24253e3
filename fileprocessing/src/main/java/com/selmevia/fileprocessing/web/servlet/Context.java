/*
 * Wraps one servlet request and its response, so handlers read parameters, the client address and
 * the command through one object and write status, headers and body back through it. Parameter
 * reads fall back to a default given by the caller.
 */
package com.selmevia.fileprocessing.web.servlet;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** One request to the MediaManager servlet and its response.
  */
public class Context {

	protected HttpServletRequest request;
	protected HttpServletResponse response;

	public Context(HttpServletRequest request, HttpServletResponse response) {
		this.request = request;
		this.response = response;
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	public HttpServletResponse getResponse() {
		return response;
	}

	/**
	 * Per the servlet API this is the address of the immediate peer, which is a proxy's address
	 * when one sits in front; the ticket address check compares against it.
	 */
	public String getClientIP() {
		return request.getRemoteAddr();
	}

	/**
	 * Falls back to "" so callers can lower-case it without a null check; an absent command then
	 * reaches the unknown-command branch.
	 */
	public String getCommand() {
		return getRequestValue("command", "");
	}

	/** Returns the method, URL and query string of the request, for the debug log.
	  */
	public String getRequestSignature() {
		String query = request.getQueryString();
		return request.getMethod() + " " + request.getRequestURL() + (query == null ? "" : "?" + query);
	}

	/**
	 * Only an absent parameter gets the default; one sent with an empty value returns "", and with
	 * repeated values the servlet API gives the first.
	 */
	public String getRequestValue(String name, String defaultValue) {
		String value = request.getParameter(name);
		return (value == null ? defaultValue : value);
	}

	public String getParameter(String name) {
		return getRequestValue(name, null);
	}

	public String getParameter(String name, String defaultValue) {
		return getRequestValue(name, defaultValue);
	}

	public boolean isContentTypeSet() {
		return response.getContentType() != null;
	}

	public void setContentType(String contentType) {
		response.setContentType(contentType);
	}

	public void setResponseHeader(String name, String value) {
		response.setHeader(name, value);
	}

	public OutputStream getOutputStream() throws IOException {
		return response.getOutputStream();
	}

	public void setContentLength(int length) {
		response.setContentLength(length);
	}

	public void setStatusCode(int statusCode) {
		response.setStatus(statusCode);
	}

} // class Context
