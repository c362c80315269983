/*
 * Holds one splash-screen entry as a Serializable bean: a file name and location, a display time
 * in seconds, an ordering number, a type string and a URL, each with its own getter and setter.
 */
package com.evrorex.service.config.transfer;

import java.io.Serializable;

public class SplashScreens implements Serializable {
	
	private static final long serialVersionUID = 1L;

	private String fileName;

	private String fileLocation;
	
	private Integer secondsToDisplay;
	
	private Integer splashOrder;
	
	private String splashType;
	
	private String url;
	
	public String getFileName() {
		return fileName;
	}
	
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	
	public String getFileLocation() {
		return fileLocation;
	}
	
	public void setFileLocation(String fileLocation) {
		this.fileLocation = fileLocation;
	}
	
	/**
	 * Unboxes the Integer field, so a value must be set before this is called or a
	 * NullPointerException follows; getSplashOrder behaves the same way.
	 */
	public int getSecondsToDisplay() {
		return secondsToDisplay;
	}
	
	public void setSecondsToDisplay(int secondsToDisplay) {
		this.secondsToDisplay = secondsToDisplay;
	}
	
	public int getSplashOrder() {
		return splashOrder;
	}
	
	public void setSplashOrder(int splashOrder) {
		this.splashOrder = splashOrder;
	}
	
	public String getSplashType() {
		return splashType;
	}
	
	public void setSplashType(String splashType) {
		this.splashType = splashType;
	}
	
	public String getUrl() {
		return url;
	}
	
	public void setUrl(String url) {
		this.url = url;
	}
	
}
