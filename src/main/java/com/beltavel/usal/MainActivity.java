/*
 * Hosts the portal in one WebView with JavaScript on, a CustomWebViewClient for navigation and a
 * FileChooserWebChromeClient for uploads. onCreate either reopens the page saved under SAVED_URL,
 * when ignoreOnCreate was set before a recreation, or routes the portal's login address through
 * the client. Downloads are copied on a background thread and handed to the client on the UI
 * thread. onActivityResult passes the chooser's picked URIs to the page's pending callback, and
 * the accessors expose the stored user to the clients.
 */
package com.beltavel.usal;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;

import com.beltavel.usal.user.User;
import com.beltavel.usal.user.UserRepository;
import com.beltavel.usal.webview.CustomWebViewClient;
import com.beltavel.usal.webview.FileChooserWebChromeClient;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The app's one screen: a full-screen WebView on the company's driver portal.
 */
public class MainActivity extends Activity {
    /**
     * Set by CustomWebViewClient just before its landscape flip; static so that it outlives the
     * recreation that the flip causes, which then reopens the saved page.
     */
    public static boolean ignoreOnCreate = false;
    private UserRepository userRepo;
    private FileChooserWebChromeClient chromeClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userRepo = new UserRepository(this);
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.getSettings().setJavaScriptEnabled(true);
        CustomWebViewClient client = new CustomWebViewClient(this);
        webView.setWebViewClient(client);
        // Kept in a field because onActivityResult needs this same instance, which holds the
        // pending upload callback and the URIs prepared for the chooser.
        chromeClient = new FileChooserWebChromeClient(this);
        webView.setWebChromeClient(chromeClient);
        // Reports are saved where CustomWebViewClient.OpenFile reads them, then opened.
        webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> new Thread(() -> {
            // For a URL ending in trip.pdf the extension is "pdf", so the file is "reportpdf" in
            // external storage. A later download with the same extension overwrites it.
            File file = new File(Environment.getExternalStorageDirectory(), "report" + MimeTypeMap.getFileExtensionFromUrl(url));
            try (InputStream in = new URL(url).openStream()) {
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                Log.w("MainActivity", "Download failed", e);
            }
            // Runs after the copy attempt, whether or not it succeeded. Opening the file starts an
            // activity or shows a toast, so the call is posted back to the UI thread.
            runOnUiThread(() -> client.OpenFile(url));
        }).start());

        String savedURL = PreferenceManager.getDefaultSharedPreferences(this).getString("SAVED_URL", null);
        // A page is reopened only after a recreation the client flagged and only if one was saved.
        // Otherwise the login address goes through shouldOverrideUrlLoading rather than loadUrl,
        // so a stored user can be sent to their own page.
        if (ignoreOnCreate && savedURL != null) {
            webView.loadUrl(savedURL);
        } else {
            client.shouldOverrideUrlLoading(webView, "https://driver.portal.example/Android/" + getString(R.string.CompanyID) + "/Login");
        }
        // Cleared after each use so that a later ordinary start takes the login route again.
        ignoreOnCreate = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores other request codes, and any result that arrives when no upload callback is
        // pending.
        if (requestCode != FileChooserWebChromeClient.FILECHOOSER_RESULTCODE || chromeClient.getmUploadMessage() == null) {
            return;
        }
        Uri[] results = null;
        // Any result other than RESULT_OK leaves results null, which the page receives as a
        // cancelled pick.
        if (resultCode == RESULT_OK) {
            // A prepared URI list is used first. With no returned data the code falls back to the
            // image URI the chrome client prepared before showing the chooser.
            if (chromeClient.getUriList() != null) {
                results = chromeClient.getUriList().toArray(new Uri[0]);
            } else if (data == null || data.getData() == null) {
                results = new Uri[]{chromeClient.getImageUri()};
            } else {
                results = new Uri[]{data.getData()};
            }
        }
        chromeClient.getmUploadMessage().onReceiveValue(results);
    }

    public UserRepository getUserRepo() {
        return userRepo;
    }

    public String getStoredToken() {
        User user = userRepo.getUser();
        return user == null ? null : user.getToken();
    }

    public String getStoredUserType() {
        User user = userRepo.getUser();
        return user == null ? null : user.getUserType();
    }
}
