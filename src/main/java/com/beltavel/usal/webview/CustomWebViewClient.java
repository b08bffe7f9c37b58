/*
 * Routes page loads inside a WebView hosted by MainActivity. shouldOverrideUrlLoading inspects
 * each URL and then does one of four things: sends error and login URLs to a portal page chosen
 * from the stored token and user type, records login data from the URL, clears that data on
 * logout, or hands mailto, tel and map links to other apps. The login and logout paths also fetch
 * the Firebase instance ID and pass it, or an empty string, to NotificationService. The
 * needsToFlip flag is set while a URL is being handled and is read in onPageFinished, which
 * switches the activity to landscape once that page has loaded. Load errors replace the page with
 * a bundled offline page.
 */
package com.beltavel.usal.webview;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.beltavel.usal.MainActivity;
import com.beltavel.usal.R;
import com.beltavel.usal.notifications.NotificationService;
import com.beltavel.usal.user.User;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CustomWebViewClient extends WebViewClient {
    /**
     * Most handlers cast this to MainActivity to reach stored user data, so it must be that
     * activity for them to work.
     */
    Context parent;
    /**
     * Set when the next page should be shown in landscape; onPageFinished reads it and resets it
     * to false, so each request flips the orientation at most once.
     */
    private boolean needsToFlip = false;


    public CustomWebViewClient(Context parent) {
        this.parent = parent;
    }

    /**
     * Stores the URL under SAVED_URL in the default shared preferences, and commit writes it
     * synchronously. Only the final else branch calls this, so error, login, logout and external
     * links are never saved.
     */
    public void saveURL(String url) {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(parent);
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString("SAVED_URL", url);
        editor.commit();
    }

    /**
     * Always returns true, so the WebView never loads a URL on its own; every branch that should
     * stay in the WebView calls view.loadUrl itself. Branches are tested in order, so a URL
     * containing both "/Login" and "FromLoginForm=True" takes the first branch.
     */
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.contains("/Error") || url.contains("/Login")) {

            // Get saved token
            String token = ((MainActivity) parent).getStoredToken();
            String userType = ((MainActivity) parent).getStoredUserType();

            // Reroute to specific page based on user status
            String targetURL = "https://driver.portal.example/Android/" + parent.getResources().getString(R.string.CompanyID);
            // Example: token "abc" with type "STORAGE" goes to the Facility path and requests
            // landscape; the same token with any other type goes to Load/All?Token=abc; a null
            // token goes to the login page whatever the type.
            if(token != null && "STORAGE".equals(userType)){
                targetURL += "/Facility/";
                needsToFlip = true;
            } else if(token != null){
                targetURL += "/Load/All?Token=" + token;
            } else {
                targetURL += "/Login";
            }
            // Loads target url
            view.loadUrl(targetURL);

            // Register this device for notifications
            FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                @Override
                public void onComplete(@NonNull Task<InstanceIdResult> task) {
                    if (!task.isSuccessful()) {
                        Log.w("CustomWebView_Login", "Failed to get Instance ID", task.getException());
                        return;
                    }
                    // Get new Instance ID token
                    if (task.getResult() != null) {
                        String msg = task.getResult().getToken();

                        // Send token to the server
                        NotificationService notificationServiceObject = new NotificationService();
                        notificationServiceObject.sendRegistrationToken(msg, parent.getApplicationContext());
                    }

                    Log.d("CustomWebView_Login", "Device Token Retrieved");
                }
            });
        } else if (url.contains("/Logout")) {
            // The registration is cleared and the stored user removed only once the instance ID
            // task succeeds with a result; if it fails, the stored user is kept.
            FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                @Override
                public void onComplete(@NonNull Task<InstanceIdResult> task) {
                    if (!task.isSuccessful()) {
                        Log.w("CustomWebView_Logout", "Failed to get Instance ID", task.getException());
                        return;
                    }
                    if (task.getResult() != null) {
                        // WIPE CURRENT SAVED USER
                        String msg = ""; // an empty token clears the registration

                        NotificationService notificationServiceObject = new NotificationService();
                        notificationServiceObject.sendRegistrationToken(msg, parent.getApplicationContext());
                        ((MainActivity) parent).getUserRepo().removeUser();
                    }

                    Log.d("CustomWebView_Logout", "Device Token Cleared");
                }
            });
            // The logout URL is loaded so the server can end the session; the app-specific login
            // page is loaded once it has finished (onPageFinished).
            view.loadUrl(url);

        } else if (url.contains("FromLoginForm=True")) {
            // Example: "...Token=ab-12&FromLoginForm=True&UserType=Driver" yields token "ab-12"
            // and type "Driver". Because of the $ anchor, UserType must end the URL; otherwise
            // nothing is stored, but the URL is still loaded.
            Pattern pattern = Pattern.compile("Token=([0-9A-Za-z-]+).*UserType=([A-Za-z0-9]+)$");
            Matcher matcher = pattern.matcher(url);
            if (matcher.find()) {
                String token = matcher.group(1);
                String userType = matcher.group(2);
                if("STORAGE".equals(userType)){
                    needsToFlip = true;
                }
                User user = new User(userType, token);
                ((MainActivity) parent).getUserRepo().insertUpdateUser(user);
            }
            view.loadUrl(url);
            FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                @Override
                public void onComplete(@NonNull Task<InstanceIdResult> task) {
                    if (!task.isSuccessful()) {
                        Log.w("CustomWebView_Login", "Failed to get Instance ID", task.getException());
                        return;
                    }
                    // Get new Instance ID token
                    if (task.getResult() != null) {
                        String msg = task.getResult().getToken();

                        // Send token to the server
                        NotificationService notificationServiceObject = new NotificationService();
                        notificationServiceObject.sendRegistrationToken(msg, parent.getApplicationContext());
                    }

                    Log.d("CustomWebView_Login", "Device Token Retrieved");
                }
            });

        } else if (url.contains("maps.google.com")) {
            // Map links open in an external app while the WebView stays on its current page.
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            parent.startActivity(intent);
        } else if (url.startsWith("mailto:")) {
            url = url.replace("mailto:", "");
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("mailto:"));
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{url.split("\\?")[0]});
            parent.startActivity(intent);

        } else if (url.startsWith("tel:")) {
            // ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
            final Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
            parent.startActivity(intent);
        } else {
            saveURL(url);
            view.loadUrl(url);
            // Any saved URL containing "Facility" also requests landscape once loading finishes.
            if(url.contains("Facility")){
                needsToFlip = true;
            }
        }
        return true;
    }

    @TargetApi(Build.VERSION_CODES.O)
    public void OpenFile(String url) {
        String ext = MimeTypeMap.getFileExtensionFromUrl(url);
        String type = "*/*";   //if type of file is unknown
        // Matching ignores case; docx and xlsx share the types of doc and xls, and all three image
        // extensions map to image/jpeg.
        switch (ext.toLowerCase()) {
            case "pdf": {
                type = "application/pdf";
                break;
            }
            case "doc":
            case "docx": {
                type = "application/msword";
                break;
            }
            case "jpeg":
            case "jpg":
            case "png": {
                type = "image/jpeg";
                break;
            }
            case "xls":
            case "xlsx": {
                type = "application/vnd.ms-excel";
                break;
            }
        }
        // The file name is built from ext, so the path depends on the URL's extension; if reading
        // or writing fails, the method returns without opening anything.
        File sdCard = Environment.getExternalStorageDirectory();
        String fname = "/report" + ext;
        File outputfile = new File(sdCard.getPath() + fname);
        try {
            byte[] fileInBytes = Files.readAllBytes(outputfile.toPath());
            Files.write(outputfile.toPath(), fileInBytes);


        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        outputfile.setReadable(true);
        // Create URI
        Uri uri = Uri.fromFile(outputfile);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, type);
        // NEW_TASK lets the viewer start from a context that may not be an activity, and
        // NEW_DOCUMENT opens it as its own recents entry.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        // Open the file in a viewer app
        try {
            // Any failure to start the viewer, such as no app for the type, shows a toast instead
            // of propagating.
            this.parent.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this.parent, "No Application Available to View the PDF", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Loads the offline page bundled in the app's assets.
     */
    public void loadNoInternetPage(WebView view) {
        view.loadUrl("file:///android_asset/NoInternet.html");
    }

    @SuppressLint("SourceLockedOrientationActivity")
    public void onPageFinished(WebView view, String url) {
        // Sets MainActivity's ignoreOnCreate flag before requesting landscape, then clears
        // needsToFlip so later pages leave the orientation alone.
        MainActivity current = ((MainActivity) parent);
        if(needsToFlip){
            current.ignoreOnCreate = true;
            current.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            needsToFlip = false;
        }
        // After the server-side logout page finishes, the app's own login page for the configured
        // company is loaded.
        if (url.contains("/Logout")) {
            view.loadUrl("https://driver.portal.example/Android/" + parent.getResources().getString(R.string.CompanyID) + "/Login");
        }
    }

    // Shows the offline page on load errors, except on the login page
    public void onReceivedError(WebView view, int errorCode,
                                String description, String failingUrl) {
        // getUrl() is null before any page is loaded; that is not the login page.
        if (view.getUrl() == null || !view.getUrl().toLowerCase().contains("/login")) {
            // Base handling runs first, then the offline page replaces whatever partial content
            // was shown.
            super.onReceivedError(view, errorCode, description, failingUrl);
            loadNoInternetPage(view);
        }
    }

    /**
     * The request-based callback also shows a toast with code TMS-200 before the offline page; as
     * in the older overload, errors while on a login URL leave the page untouched.
     */
    public void onReceivedError(WebView view, WebResourceRequest request, final WebResourceError error) {
        if (view.getUrl() == null || !view.getUrl().toLowerCase().contains("/login")) {
            Toast.makeText(parent, "An error has occured, please check your network connection. (TMS-200)", Toast.LENGTH_LONG).show();
            super.onReceivedError(view, request, error);
            loadNoInternetPage(view);
        }

    }

    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        if (view.getUrl() != null && view.getUrl().toLowerCase().contains("/login")) {
            Toast.makeText(parent, "An error has occured, please check your network connection. (TMS-300)", Toast.LENGTH_LONG).show();
            super.onReceivedHttpError(view, request, errorResponse);
            loadNoInternetPage(view);
        }

    }

    /**
     * Defers to WebViewClient's default SSL handling, which cancels the load.
     */
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        super.onReceivedSslError(view, handler, error);
    }
    
}
