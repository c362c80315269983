/*
 * Holds the settings of one data feed: identifier, URL, title, format, element path, cache time,
 * content type, version, key path, lookup name, and download and offload flags. Module.getFeedUrl
 * reads getUrl from the instance the session config maps to a module's cacheId, and uses the
 * module's own feedUrl when that URL is empty.
 */
package com.evrorex.service.config.transfer;

import com.evrorex.service.config.transfer.enums.SLFeedFormat;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class SLFeedModel  implements Serializable{

	/**
	 * Fixed stream version for Java serialization; changing it stops previously serialized feeds
	 * from being read back.
	 */
	private static final long serialVersionUID = -3545755555415074609L;

	private String feedId;
	private String url;
	private String title;
    private SLFeedFormat format;
    private String elementPath;
    /**
     * A primitive int, unlike Module's nullable cacheTime, so an unset value is simply 0.
     */
    private int cacheTime;
    private String contentTypeString;
    private String version;
    private String keyPath;
    private String lookupName;
    private boolean downloadOnAppLoad;
    private boolean offloaded;
	/**
	 * Has no accessors, so only Jackson fills it, through the annotation, and only from the JSON
	 * key headers.
	 */
	@SuppressWarnings("unused")
	@JsonProperty("headers")
	private Object headers;

	public String getFeedId() {
		return feedId;
	}

	public void setFeedId(String feedId) {
		this.feedId = feedId;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public SLFeedFormat getFormat() {
		return format;
	}

	public void setFormat(SLFeedFormat format) {
		this.format = format;
	}
	
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getElementPath() {
		return elementPath;
	}

	public void setElementPath(String elementPath) {
		this.elementPath = elementPath;
	}
	
	public int getCacheTime() {
		return cacheTime;
	}

	public void setCacheTime(int cacheTime) {
		this.cacheTime = cacheTime;
	}
	
	public String getContentTypeString() {
		return contentTypeString;
	}

	public void setContentTypeString(String contentTypeString) {
		this.contentTypeString = contentTypeString;
	}
	
	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getKeyPath() {
		return keyPath;
	}

	public void setKeyPath(String keyPath) {
		this.keyPath = keyPath;
	}

	public String getLookupName() {
		return lookupName;
	}

	public void setLookupName(String lookupName) {
		this.lookupName = lookupName;
	}

	public boolean isDownloadOnAppLoad() {
		return downloadOnAppLoad;
	}

	public void setDownloadOnAppLoad(boolean downloadOnAppLoad) {
		this.downloadOnAppLoad = downloadOnAppLoad;
	}
	
	public boolean isOffloaded() {
		return offloaded;
	}

	public void setOffloaded(boolean offloaded) {
		this.offloaded = offloaded;
	}

}
