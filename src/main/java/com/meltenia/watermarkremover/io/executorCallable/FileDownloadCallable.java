package com.meltenia.watermarkremover.io.executorCallable;

import com.meltenia.watermarkremover.io.model.FileDownloadDetail;
import com.meltenia.watermarkremover.io.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

public class FileDownloadCallable<T> implements Callable<String> {
    private final FileDownloadDetail fileDownloadDetail;
    public FileDownloadCallable(FileDownloadDetail input) {
        fileDownloadDetail = input;
    }

    /**
     * Returns the saved content path, or "" when saving fails. A malformed URL or a connecting or
     * reading error is thrown, and the executor passes it to onError.
     */
    @Override
    public String call() throws IOException {
        String finalFilePath = null;
        URL url = new URL(fileDownloadDetail.getImageDetail().getFileUrl());
        HttpURLConnection connection;
        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();
            InputStream input = connection.getInputStream();
            finalFilePath = Util.createFileInAppInternalStorage(fileDownloadDetail.getContext(), fileDownloadDetail.getImageDetail(), input);
            input.close();
            connection.disconnect();
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
        return finalFilePath;
    }
}
