package com.allevik.models;

/**
 * One naat of the list: its title and its audio file name.
 */
public class DownloadItem {

    private String title;
    private String fileName;

    public DownloadItem(String title, String fileName) {
        this.title = title;
        this.fileName = fileName;
    }

    public String getTitle() {
        return title;
    }

    public String getFileName() {
        return fileName;
    }
}
