/*
 * Opens a chooser for the WebView's file inputs that offers gallery images plus a camera capture
 * written to a new JPEG in a Pictures subfolder. The page's callback, the capture URI and a URI
 * list are kept in fields and exposed through getters, for use once the activity result arrives
 * under FILECHOOSER_RESULTCODE.
 */
package com.beltavel.usal.webview;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.beltavel.usal.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

public class FileChooserWebChromeClient extends WebChromeClient {

    /**
     * Holds the page's callback from the latest request; each new chooser replaces it.
     */
    private ValueCallback mUploadMessage;
    public static final int FILECHOOSER_RESULTCODE = 1;
    private ArrayList<Uri> fileUriList;
    private MainActivity parent;
    private Uri imageUri;
    private File file;


    public FileChooserWebChromeClient(MainActivity context) {
        parent = context;
    }

    // Offers picking an image or taking a new photo
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        try {
            mUploadMessage = filePathCallback;
            Intent Fileintent = new Intent(Intent.ACTION_GET_CONTENT);
            Fileintent.addCategory(Intent.CATEGORY_OPENABLE);
            Fileintent.setType("image/*");

            File parentDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "EPOD Damages");

            if (!parentDir.exists()) {
                parentDir.mkdir();
            }
            // Names use the current time in milliseconds, so each request gets a new capture path;
            // imageUri points there before the camera has written anything.
            file = new File(parentDir + File.separator + "IMG_" + Calendar.getInstance().getTimeInMillis() + ".jpg");
            imageUri = Uri.fromFile(file);
            final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            Intent chooserIntent = Intent.createChooser(Fileintent, "File Chooser");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{captureIntent});
            fileUriList = chooserIntent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);

            // Returning true tells the WebView the callback will be answered later; any exception
            // returns false and leaves the request to the WebView's default handling.
            parent.startActivityForResult(chooserIntent, FILECHOOSER_RESULTCODE);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    public ValueCallback getmUploadMessage() {
        return mUploadMessage;
    }

    public Uri getImageUri() {
        return imageUri;
    }

    public ArrayList<Uri> getUriList() {
        return fileUriList;
    }

}
