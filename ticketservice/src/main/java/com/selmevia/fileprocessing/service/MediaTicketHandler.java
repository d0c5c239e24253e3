/*
 * Issues, stores, looks up and expires upload tickets, and sets up a password-based cipher for
 * text encryption. registerTicket checks the request parameters, builds a ticket id from the
 * client IP plus random letters, and stores a MediaUploadTicket in a static cache that every
 * instance shares. validateTicket and getTicket later find entries in that cache by the request's
 * "ticket" value. initKey must run before encrypt or decrypt, because it creates the key,
 * parameters and cipher they use.
 */
package com.selmevia.fileprocessing.service;

import com.luna.insight.server.InsightUtilities;
import com.selmevia.fileprocessing.model.MediaUploadTicket;
import com.selmevia.fileprocessing.web.servlet.Context;
import com.selmevia.fileprocessing.web.servlet.MediaUploadConstants;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.KeySpec;
import java.util.Base64;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.servlet.http.HttpServletResponse;

public class MediaTicketHandler implements MediaUploadConstants
{
	protected String logDirectory = "";
	protected String accessLogFilename = "";
	protected boolean accessLogMode = false;
	protected boolean allowLinking = false;
	protected String servletBaseUrl = "";
	protected String securityKey = "";
	protected boolean ticketlessMode = false;
	protected int ticketDurationMin = 0;
	protected String fileRootDir = "";
	protected int maxResolution = 0;
	
	protected final static int TICKET_LENGTH = 20;
	/**
	 * Static, so ids made by any instance draw from the same SecureRandom.
	 */
	protected static Random random = new SecureRandom();
	/**
	 * Shared by every instance. Hashtable synchronizes each single call, so puts and gets from
	 * different request threads do not corrupt it.
	 */
	protected static Hashtable<String,MediaUploadTicket> ticketCache = new Hashtable<String,MediaUploadTicket>();
	
	protected String providerClassName = "org.bouncycastle.jce.provider.BouncyCastleProvider";
	protected String algorithm = "PBEWithSHAAnd3-KeyTripleDES-CBC";
	protected String transformation = "PBEWithSHAAnd3-KeyTripleDES-CBC";
	protected String secretKeyStr = null;
	
	protected AlgorithmParameterSpec paramSpec;
	protected SecretKey secretKey;
	protected Cipher cipher;
	

	public static String generateTicket(String clientIp)
	{
		return(generateTicket(clientIp, TICKET_LENGTH));
	}
	
	/**
	 * The result is clientIp followed by ticketLength letters, so its length is the IP's length
	 * plus ticketLength. nextDouble is in [0,1), so the offset is 0 to 25. For example, 0.5 gives
	 * 65 + 13 = 78, which is 'N'.
	 */
	public static String generateTicket(String clientIp, int ticketLength)
	{
		StringBuffer ticket = new StringBuffer(clientIp);
		for (int i=0; i < ticketLength; i++)
		{
			// random upper-case letter A-Z
			int randomNumber = 65 + (int)(random.nextDouble() * 26);
			
			ticket.append((char)randomNumber);
		}
		
		return(ticket.toString());
	}
	
	/**
	 * Returns true only when the ticket is present and its cached entry is valid. In every other
	 * case it sends a 403 itself before returning false, so callers should only stop processing.
	 */
	public boolean validateTicket(Context ctx)
	{
		boolean isTicketValid = false;
		
		try
		{
			String ticket = ctx.getRequestValue("ticket","");
			
			if (InsightUtilities.isEmpty(ticket))
			{
				// Sent as the 403 message by the catch block below.
				throw new Exception("Ticket is empty.");
			}
			MediaUploadTicket mTicket = ticketCache.get(ticket);
			if (mTicket == null || !mTicket.isTicketValid())
			{
				ctx.getResponse().sendError(HttpServletResponse.SC_FORBIDDEN, "Ticket invalid.");
				return(isTicketValid);
			}
		}
		catch (Exception exc)
		{
			System.out.println("Exception validating ticket: " + exc);
			try
			{
				ctx.getResponse().sendError(HttpServletResponse.SC_FORBIDDEN, exc.getMessage());
			}
			catch (Exception e)
			{
				System.out.println("Exception sending status code:\n" + e.getStackTrace());
			}

			return(isTicketValid);
		}
		
		isTicketValid = true;
		return(isTicketValid);
	}
	
	/**
	 * Returns null without storing anything when supportedFormats is absent. Any failed check is
	 * rethrown to the caller unchanged.
	 */
	public String registerTicket(Context context, Map params) throws Exception
	{
		String ticketId = null;
		
		try
		{
			ticketId = generateTicket(context.getClientIP());
				
			//CHECK TICKET DURATION
			int durationMin = -1;
			
			try
			{
				// A missing or non-numeric value leaves -1, so it is rejected below together with
				// negative values.
				durationMin = Integer.parseInt((String)params.get("duration"));
			}
			catch (Exception exc) { }
			
			if (durationMin < 0) throw new Exception("Ticket duration invalid.");
			

			//CHECK MAX RESOLUTION
			int maxAuthResolution = -1;

			try
			{
				// Unlike duration, a missing or bad maxres is not rejected; -1 is stored as it is.
				maxAuthResolution = Integer.parseInt((String)params.get("maxres"));
			}
			catch (Exception exc) { }
			
			String lunaUrl = (String)params.get("lunaUrl");
			String uploadDirectory = (String)params.get("uploadDirectory");
			String collectionId = (String)params.get("collectionId");
			String batchId = (String)params.get("batchId");
			String userId = (String)params.get("userId");
						
			//CHECK UPLOAD DIRECTORY
			if (InsightUtilities.isValidDirectoryName(uploadDirectory))
			{
				if (InsightUtilities.isEmpty(lunaUrl))
				{
					throw new Exception("LunaUrl invalid.");
				}
			}
			else if (InsightUtilities.isEmpty(collectionId) && InsightUtilities.isEmpty(batchId))
			{
				throw new Exception("Upload Directory is invalid");
			}
			else if (InsightUtilities.isEmpty(collectionId))
			{
				throw new Exception("Collection Id is invalid - collectionid = " + collectionId);
			}
			else if (InsightUtilities.isEmpty(batchId))
			{
				throw new Exception("BatchId is invalid - batchid = " + batchId);
			}
			
			String supportedUploadFormats = (String)params.get("supportedFormats");
			
			if (supportedUploadFormats != null)
			{
				// The shorter constructor is reached only when the upload directory was valid and
				// collectionId is empty.
				if (!InsightUtilities.isEmpty(collectionId))
				{
					final boolean isSupplMedia = Boolean.parseBoolean((String)params.get("isSupplMedia"));
	
					addTicket(new MediaUploadTicket(ticketId, durationMin, maxAuthResolution, 0, lunaUrl, userId, supportedUploadFormats, collectionId, batchId, isSupplMedia));
				}
				else
				{
					addTicket(new MediaUploadTicket(ticketId, durationMin, maxAuthResolution, 0, lunaUrl, userId, supportedUploadFormats));
				}
			}
			else
			{
				ticketId = null;
			}
		}
		catch (Exception exc)
		{
			throw exc;
		}
		
		return(ticketId);
	}
	
	protected static void addTicket(MediaUploadTicket mTicket)
	{
		if (mTicket != null)
		{
			ticketCache.put(mTicket.getTicketId(), mTicket);
			
			// This does not cap the cache. If no entry has expired, the size stays above 200 and
			// every later add sweeps again.
			if (ticketCache.size() > 200)
			{
				removeExpiredTickets();
			}
		}
	}
	
	public MediaUploadTicket getTicket(String ticketId)
	{
		return(ticketCache.get(ticketId));
	}
	
	public MediaUploadTicket getTicket(Context context)
	{
		MediaUploadTicket mediaUploadTicket = null;

		// Returns null when the request has no "ticket" parameter or the id is not cached.
		String ticketId = context.getParameter("ticket");
			
		if (ticketId != null)
		{
			mediaUploadTicket = getTicket(ticketId);
		}
				
		return(mediaUploadTicket);
	}
	
	protected static void removeExpiredTickets()
	{
		// The Hashtable is its own monitor, so holding it stops other threads' puts and removes
		// during the walk. itr.remove avoids a ConcurrentModificationException.
		synchronized (ticketCache)
		{
			for (Iterator<Map.Entry<String, MediaUploadTicket>> itr = ticketCache.entrySet().iterator(); itr.hasNext(); )
			{
				Map.Entry<String, MediaUploadTicket> entry = itr.next();
			
				if (!entry.getValue().isTicketValid())
				{
					System.out.println("Removing expired ticket: " + entry.getKey());
					itr.remove();			
				}
			}
		}
	}

	public void removeTicket(String ticketId)
	{
		ticketCache.remove(ticketId);
	}

	/**
	 * Loads the provider by class name and registers it; addProvider does nothing if a provider
	 * with that name is already installed. Any Exception or Error is swallowed, which can leave
	 * secretKey or cipher null; encrypt and decrypt then return "".
	 */
	protected void initKey(String secretKeyStr)
	{
		try
		{
			//Set up the encryption key and cipher from the given secret key
			Provider provider = (Provider)Class.forName(providerClassName).newInstance();
			
			Security.addProvider(provider);
			Provider[] providers = Security.getProviders();
	
			for (int i = 0; i < providers.length; i++)
			{
				System.out.println("Provider[" + i + "]: " + providers[i].getName());
			}
			
			byte[] salt = { (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00 };
	
			int count = 11;
	
			this.paramSpec = new PBEParameterSpec(salt, count);
	
			KeySpec keySpec = new PBEKeySpec(secretKeyStr.toCharArray());
	
			SecretKeyFactory keyFac = SecretKeyFactory.getInstance(this.algorithm, provider.getName());
	
			this.secretKey = keyFac.generateSecret(keySpec);
	
			this.cipher = Cipher.getInstance(transformation, provider.getName());
	
			// Round-trip check whose result is discarded. Failures inside the helpers only show up
			// as empty strings.
			String clearText = "encryptiontest";
			
			String cipherText = encrypt(clearText);
			
			decrypt(cipherText);
		}
		catch (Exception exc) { }
		catch (Error err) { }
	}
	
	private String encrypt(String cleartext)
	 {
		try
		{
			// One Cipher instance is shared by all callers, and init resets its state, so init and
			// doFinal must run under the same lock.
			synchronized (this.cipher)
			{
		  		this.cipher.init(Cipher.ENCRYPT_MODE, this.secretKey, this.paramSpec);
		  	 	Base64.Encoder encoder = Base64.getMimeEncoder();
		  
		  	 	// The bytes use the platform default charset. MIME Base64 can insert line breaks,
		  	 	// and URL encoding then makes the text fit in a query string.
		  	 	return(URLEncoder.encode(encoder.encodeToString(this.cipher.doFinal(cleartext.getBytes())),"UTF-8"));
			}
	   	}
	   	catch (Exception exc)
	   	{
	   		return("");
	   	}
   }

	private String decrypt( String encText )
	{
		try
		{
	    	synchronized (this.cipher)
	    	{
		       	this.cipher.init(Cipher.DECRYPT_MODE, this.secretKey, this.paramSpec);
		       	Base64.Decoder decoder = Base64.getMimeDecoder();
		       	// Reverses encrypt in the opposite order: URL-decode, MIME Base64 decode, which
		       	// skips the line breaks, then decrypt with the default charset. Any failure yields
		       	// "".
		       	return(new String(this.cipher.doFinal(decoder.decode(URLDecoder.decode(encText,"UTF-8")))));
	    	}
		}
		catch (Exception exc)
		{
			return("");
		}
   }
}
