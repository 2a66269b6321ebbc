package com.softproduct.mylbw.model;

import java.util.Date;

/**
 * The read right of a document that ends (end date) or has ended (end date null).
 */
public class ReadRightNotification {
    private long documentId;
    /**
     * Null means the right has already ended, not that it never ends.
     */
    private Date readRightEndDate;

    public ReadRightNotification() {
    }

    public long getDocumentId() {
        return documentId;
    }

    public void setDocumentId(long documentId) {
        this.documentId = documentId;
    }

    public Date getReadRightEndDate() {
        return readRightEndDate;
    }

    public void setReadRightEndDate(Date readRightEndDate) {
        this.readRightEndDate = readRightEndDate;
    }
}
