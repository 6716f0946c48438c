package com.meltenia.watermarkremover.io.executorCallable;

import com.meltenia.watermarkremover.io.model.FileDownloadDetail;
import com.meltenia.watermarkremover.io.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.Callable;

public class FileDownloadCallable<T> implements Callable<String> {
    private final FileDownloadDetail fileDownloadDetail;
    public FileDownloadCallable(FileDownloadDetail input) {
        fileDownloadDetail = input;
    }

    /**
     * Returns the saved content path, or null when connecting or reading throws IOException. A
     * malformed URL is thrown instead, and the executor passes it to onError.
     */
    @Override
    public String call() throws MalformedURLException {
        String finalFilePath = null;
        // The URL is built outside the try, so MalformedURLException escapes rather than being
        // swallowed by the IOException catch.
        URL url = new URL(fileDownloadDetail.getImageDetail().getFileUrl());
        HttpURLConnection connection;
        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();
            InputStream input = connection.getInputStream();
            finalFilePath = Util.createFileInAppInternalStorage(fileDownloadDetail.getContext(), fileDownloadDetail.getImageDetail(), input);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return finalFilePath;
    }
}
