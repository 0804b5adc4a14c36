/*
 * A plain mutable bean for one photo; it has no equals or hashCode, so lists compare Image objects
 * by identity.
 */
package com.syravia.xshare.model;

/**
 * A photo picked from the media store; page is the story page it is placed on.
 */
public class Image {
    private String title;
    private long dateTimeSeconds;
    private String path;
    /**
     * Api.uploadImages sends this as each image's "page"; it is 0 until set.
     */
    private int page;
    /**
     * width and height are sent with each upload exactly as given; they stay 0 unless a caller
     * sets them.
     */
    private int width;
    private int height;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getDateTimeSeconds() {
        return dateTimeSeconds;
    }

    public void setDateTimeSeconds(long dateTimeSeconds) {
        this.dateTimeSeconds = dateTimeSeconds;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
