/*
 * Holds one image to fetch: a storage path, a source URL and a quoted file name, all set once by
 * the constructor, with getters for the URL and the name only.
 */
package com.meltenia.watermarkremover.io.model;

/**
 * The image to fetch: where the app may keep it, the URL it comes from, and its file name as
 * the caller passed it (quoted, e.g. "\"photo.png\"").
 */
public class ImageDetail {
    String filePath;
    String fileUrl;
    String fileName;
    public ImageDetail(String filePath, String fileUrl, String fileName) {
        this.filePath = filePath;
        this.fileUrl = fileUrl;
        this.fileName = fileName;
    }
    public String getFileUrl() {
        return fileUrl;
    }
    public String getFileName() {
        return fileName;
    }
}
