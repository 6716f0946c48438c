/*
 * Holds app helpers: checking whether a package is installed, posting a notification that opens
 * the device's images, and downloading a URL. On API 29 and later, downloadFileFromUrl runs a
 * FileDownloadCallable on a FileDownloadExecutor. The callable passes the response stream to
 * createFileInAppInternalStorage, which stores it as a new MediaStore image under Pictures. Older
 * versions queue the file with the system DownloadManager into the public Downloads folder
 * instead. getInstance lazily creates one shared Util for the instance methods.
 */
package com.meltenia.watermarkremover.io.util;

import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.meltenia.watermarkremover.io.executor.FileDownloadExecutor;
import com.meltenia.watermarkremover.io.executorCallable.FileDownloadCallable;
import com.meltenia.watermarkremover.io.model.FileDownloadDetail;
import com.meltenia.watermarkremover.io.model.ImageDetail;
import com.meltenia.watermarkremover.io.model.NotificationDetail;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Util {
    static Util util;
    /**
     * Synchronized so concurrent first calls still create a single instance.
     */
    public static synchronized Util getInstance() {
        if (util == null) {
            util = new Util();
        }
        return util;
    }

    /**
     * True when the package lookup succeeds and false on NameNotFoundException; the PackageInfo
     * returned by the lookup is discarded.
     */
    public static boolean appInstalledOrNot(Application application, String pkg) {

        PackageManager pm = application.getPackageManager();
        boolean app_installed;
        try {
            pm.getPackageInfo(pkg, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    void generateNotification(Context context, NotificationDetail notificationDetail) {
        try {
            // From API 26 a notification is shown only through a channel, so the channel for the
            // detail's id is created before building.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(notificationDetail.getChannelId(), "test", NotificationManager.IMPORTANCE_DEFAULT);
                channel.setDescription("test");
                NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
                notificationManager.createNotificationChannel(channel);
            }

            Intent intent = new Intent(Intent.ACTION_VIEW, null);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

            Notification notification = new NotificationCompat.Builder(context, notificationDetail.getChannelId())
                    .setContentTitle(notificationDetail.getTitle())
                    .setSmallIcon(android.R.drawable.ic_dialog_info)
                    .setContentText(notificationDetail.getDescription())
                    .setContentIntent(pendingIntent)
                    .build();
            // AUTO_CANCEL removes the notification once the user taps it.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            NotificationManager mNM;
            mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The id is fixed at 0, so each new notification replaces the one shown before.
            mNM.notify(0, notification);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void downloadFileFromUrl(Context context, String downloadUrl, String filename) {
        try {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // A null directory from getExternalFilesDir throws here and ends in the outer
                // catch, so nothing is downloaded.
                ImageDetail imageDetail = new ImageDetail(context.getExternalFilesDir(filename).getPath(), downloadUrl, filename);
                Toast.makeText(context.getApplicationContext(), "Downloading File", Toast.LENGTH_LONG).show();

                FileDownloadExecutor task = new FileDownloadExecutor();
                FileDownloadDetail fileDownloadDetail = new FileDownloadDetail(context, imageDetail);
                FileDownloadCallable<String> work = new FileDownloadCallable<>(fileDownloadDetail);
                // Both callback methods run on the main thread because the executor posts them
                // there.
                task.execute(work, new FileDownloadExecutor.Callback() {
                    @Override
                    public void onComplete(String result) {
                        // "" means saving failed, and that error was already toasted.
                        if (!result.isEmpty())
                            Toast.makeText(context, "Image Downloaded to \"Pictures/\".", Toast.LENGTH_LONG).show();
                    }
                    @Override
                    public void onError(Exception e) {
                        // Receives the exception rethrown by the callable, for example a failed
                        // connect or a malformed URL, and shows its message.
                        Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            } else {
                // Below API 29 the system DownloadManager performs the transfer and shows its own
                // notification when the download completes.
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));
                request.setTitle("downloading")
                        .setDescription("Downloading file " + filename)
                        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                        .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename)
                        .allowScanningByMediaScanner();
                DownloadManager mgr = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                mgr.enqueue(request);
                MediaScannerConnection.scanFile(context, new String[]{context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + filename}, null, (path, uri) -> {

                });
                Toast.makeText(context.getApplicationContext(), "Downloading File", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Example: a URL ending in ".png" gives the extension "png" and then "image/png". An unknown
     * or missing extension gives null.
     */
    private static String getMimeType(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        String mimeType = null;
        if (extension != null) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return mimeType;
    }

    /**
     * Writes the stream as a new image in MediaStore under Pictures and returns the content Uri's
     * path. It returns "" when the context is null or any step fails. It reads the input stream
     * but does not close it; FileDownloadCallable closes it afterwards.
     */
    public static String createFileInAppInternalStorage(Context context, ImageDetail imageDetail, InputStream inputStreamForInternalFile) {
        if (null != context) {
            try {
                ContentResolver resolver = context.getContentResolver();
                ContentValues contentValues = new ContentValues();
                // Drops the first and last characters, so "\"img.png\"" becomes "img.png". A name
                // shorter than two characters makes substring throw, and the generic catch below
                // returns "".
                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, imageDetail.getFileName().substring(1, imageDetail.getFileName().length() - 1));
                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(imageDetail.getFileUrl()));
                // RELATIVE_PATH exists from API 29, which matches the Q check in
                // downloadFileFromUrl.
                contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
                // If insert returns null, opening the stream throws, and the generic catch returns
                // "".
                Uri contentUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                int read;
                try (OutputStream outputStream = resolver.openOutputStream(contentUri)) {
                    // Copies one byte per call until read returns -1 at the end of the stream.
                    while ((read = inputStreamForInternalFile.read()) != -1) {
                        outputStream.write(read);
                    }
                } catch (IOException e) {
                    // The half-written MediaStore row is deleted before the error is rethrown, so
                    // a failed copy leaves no partial image behind. The outer catch then shows a
                    // toast and returns "".
                    resolver.delete(contentUri, null, null);
                    throw e;
                }
                MediaScannerConnection.scanFile(context, new String[]{contentUri.getPath()}, null, (path, uri) -> {

                });
                // This is the content Uri's path, not a file system path; the caller only checks
                // whether it is empty.
                return contentUri.getPath();
            } catch (IOException e) {
                // The download calls this on its worker thread, which has no looper to toast on.
                new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show());
                e.printStackTrace();
                return "";
            } catch (Exception e) {
                new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show());

                e.printStackTrace();
                return "";
            }
        }
        return "";
    }
}
