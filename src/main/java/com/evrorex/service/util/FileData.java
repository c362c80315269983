/*
 * Holds a reader over file contents together with its timestamp and length, and tells whether that
 * timestamp is still inside a cache expiry given in minutes.
 */
package com.evrorex.service.util;

import java.io.BufferedReader;
import java.util.Calendar;

public class FileData {

	private BufferedReader data;
	private Calendar fileDateTime;
	private long length = 0;
	
	public FileData(BufferedReader data, Calendar fileDateTime, long length) {
		this.data = data;
		this.fileDateTime = fileDateTime;
		this.length = length;
	}
	
	public FileData() { 
		this(null, Calendar.getInstance(), 0); 
	}
	
	public long getLength() { return this.length; }
	public BufferedReader getData() { return this.data; }
	/**
	 * For example, a stamp of 10:00 with 30 minutes stays valid until just before 10:30; an expiry
	 * of zero means it is already stale.
	 */
	public boolean isValid(long cacheExpiryInMinutes) { 
		return (this.fileDateTime.getTimeInMillis() + (cacheExpiryInMinutes * 1000 * 60)) > (Calendar.getInstance().getTimeInMillis());
	}
	public Calendar getFileDateTime() {
		return this.fileDateTime;
	}
}
