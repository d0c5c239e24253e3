/*
 * Holds the state of one batch upload: who uploads, where its files go, which formats it accepts,
 * how many files it allows and how long it stays usable. Expiry is counted from the creation time
 * plus a duration given in minutes. That same creation time serves as the batch id when no id
 * above zero was given. The longer constructors chain to the shortest, so every ticket gets its
 * duration and formats list the same way.
 */
package com.selmevia.fileprocessing.model;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * This is a data class that represents an on-going batch upload.
 *
 */
public class MediaUploadTicket {
    protected String ticketId = "";
    protected long durationMs;      // how long before this ticket expires
    protected int maxRes;           // maximum upload resolution allowed
    /**
     * Set when the object is built, before any constructor body runs.
     */
    protected long timeStamp = System.currentTimeMillis();  // when was this object first created
    private int numberOfMediaFiles; // max number of files to upload under this ticket
    private String clientUrl;
    private String userId;
    private List<String> supportedUploadFormats = null;
    private String collectionId;
    private long batchId;
    private boolean isSupplMedia = false;

    public MediaUploadTicket(String ticketId, int durationMin, int maxRes, int numberOfFilesToBeUploaded, String clientUrl, String userId, String supportedUploadFormats) {
        this.ticketId = ticketId;
        // The 60L makes the product a long, so 90 minutes gives 5,400,000 ms with no int overflow.
        this.durationMs = durationMin * 60L * 1000;
        this.maxRes = maxRes;
        this.clientUrl = clientUrl;
        this.userId = userId;
        this.numberOfMediaFiles = numberOfFilesToBeUploaded;
        // "jpg;tif" becomes [jpg, tif]; the list from Arrays.asList is fixed-size, and a null
        // formats string throws NullPointerException.
        this.supportedUploadFormats = Arrays.asList(supportedUploadFormats.split(";"));
    }

    public MediaUploadTicket(String ticketId, int durationMin, int maxRes, int numberOfFilesToBeUploaded, String clientUrl, String userId, String supportedUploadFormats
            , String collectionId, String batchId) {
        this(ticketId, durationMin, maxRes, numberOfFilesToBeUploaded, clientUrl, userId, supportedUploadFormats);
        this.collectionId = collectionId;
        // A null or non-numeric batch id throws NumberFormatException.
        this.batchId = Long.parseLong(batchId);
    }

    public MediaUploadTicket(String ticketId, int durationMin, int maxRes, int numberOfFilesToBeUploaded, String clientUrl, String userId, String supportedUploadFormats
            , String collectionId, String batchId, boolean isSupplMedia) {
        this(ticketId, durationMin, maxRes, numberOfFilesToBeUploaded, clientUrl, userId, supportedUploadFormats, collectionId, batchId);
        this.isSupplMedia = isSupplMedia;
    }

    public List<String> getSupportedUploadFormats() {
        return supportedUploadFormats;
    }

    public boolean isTicketValid() {
        // Inclusive, so the ticket is still valid in the exact millisecond it expires.
        return ((timeStamp + durationMs) >= System.currentTimeMillis());
    }

    public String getClientUrl() {
        return clientUrl;
    }

    public void setClientUrl(String clientUrl) {
        this.clientUrl = clientUrl;
    }

    public String getUserId() {
        return userId;
    }

    public String getTicketId() {
        return ticketId;
    }

    public long getDurationMs() {
        return durationMs;
    }

    public int getMaxRes() {
        return maxRes;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public int getNumberOfMediaFiles() {
        return numberOfMediaFiles;
    }

    public long getBatchId() {
        // The batch id stays 0 under the shortest constructor, so the creation time is returned
        // instead.
        if (batchId > 0) {
            return batchId;
        }
        return timeStamp;
    }

    public String getCollectionDirectory() {
        // Gives collectionId/userId when both are set, the one that is set otherwise, and null
        // when both are null.
        if (this.userId != null && this.collectionId != null) {
            return this.collectionId + File.separator + this.userId;
        } else if (this.collectionId == null) {
            return this.userId;
        } else {
            return this.collectionId;
        }
    }

    public boolean isSupplMedia() {
        return isSupplMedia;
    }

    public void setSupplMedia(boolean isSupplMedia) {
        this.isSupplMedia = isSupplMedia;
    }
}
