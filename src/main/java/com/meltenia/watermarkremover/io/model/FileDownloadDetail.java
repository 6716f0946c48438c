/*
 * Carries the Context and ImageDetail that FileDownloadCallable reads in call(): the URL comes
 * from the detail, and the context is used to write the bytes. Setters change what a later call()
 * sees.
 */
package com.meltenia.watermarkremover.io.model;

import android.content.Context;

public class FileDownloadDetail {
    Context context;
    ImageDetail imageDetail;
    public FileDownloadDetail(Context context, ImageDetail imageDetail) {
        this.context = context;
        this.imageDetail = imageDetail;
    }
    public Context getContext() {
        return context;
    }
    public void setContext(Context context) {
        this.context = context;
    }
    public ImageDetail getImageDetail() {
        return imageDetail;
    }
    public void setImageDetail(ImageDetail imageDetail) {
        this.imageDetail = imageDetail;
    }
}
