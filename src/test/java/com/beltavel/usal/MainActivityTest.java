/*
 * Drives MainActivity under Robolectric as a user would, with a loopback HttpServer acting as the
 * portal for device registrations and report downloads. Each test starts the activity, optionally
 * with a stored user, then feeds navigations and page events straight to its CustomWebViewClient.
 * It then checks the loaded URL, the orientation, the started intents, the toasts and the POST
 * bodies. Registration and downloads run on background threads, so POSTs are queued by the server
 * and read with a timeout. NotificationService.portalRoot and MainActivity.ignoreOnCreate are
 * static, so each test resets them first.
 */
package com.beltavel.usal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import com.beltavel.usal.notifications.NotificationService;
import com.beltavel.usal.user.User;
import com.beltavel.usal.user.UserRepository;
import com.beltavel.usal.webview.CustomWebViewClient;
import com.beltavel.usal.webview.FileChooserWebChromeClient;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Each job of the app, started as a user starts it: MainActivity launched, then the page navigates. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The WebView addresses the app builds from its fixed root and the CompanyID string, which
     * these asserts take to be USAL.
     */
    private static final String PORTAL = "https://driver.portal.example/Android/USAL";
    /**
     * Matches a 36-character device token of lowercase hex digits and hyphens at the end of a
     * registration body.
     */
    private static final String DEVICE = "DeviceToken=[0-9a-f-]{36}";
    /**
     * Filled on the server's thread and drained on the test thread by registration(), hence a
     * blocking queue.
     */
    private final BlockingQueue<String> posts = new LinkedBlockingQueue<>();
    private HttpServer server;
    private String local;

    @Before
    public void startPortal() throws Exception {
        // Port 0 lets the system pick a free port; the chosen one is read back into local.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A POST is recorded as path?body. Any other request gets its own path as the body, so a
        // downloaded file's content shows which address was fetched, for example /trip.pdf.
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (exchange.getRequestMethod().equals("POST")) {
                posts.add(exchange.getRequestURI().getPath() + "?" + new String(body));
            } else {
                body = exchange.getRequestURI().getPath().getBytes();
            }
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        local = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
        // Only registrations are redirected to the local server; page loads still use the PORTAL
        // addresses.
        NotificationService.portalRoot = local + "/Android/";
        // A flip in an earlier test could leave this set, which would make onCreate reopen a saved
        // page instead of taking the login route.
        MainActivity.ignoreOnCreate = false;
    }

    @After
    public void stopPortal() {
        server.stop(0);
    }

    /**
     * The user is stored before setup so that onCreate already sees it, as it would after a
     * restart.
     */
    private static MainActivity start(User user) {
        if (user != null) {
            new UserRepository(RuntimeEnvironment.getApplication()).insertUpdateUser(user);
        }
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static WebView web(Activity activity) {
        // MainActivity sets the WebView as its content view, so it is the first child of
        // android.R.id.content.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static String shown(Activity activity) {
        return shadowOf(web(activity)).getLastLoadedUrl();
    }

    private static CustomWebViewClient client(Activity activity) {
        return (CustomWebViewClient) shadowOf(web(activity)).getWebViewClient();
    }

    private static void navigate(Activity activity, String url) {
        client(activity).shouldOverrideUrlLoading(web(activity), url);
        // Idles the main looper so that anything the client posted there runs before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pageFinished(Activity activity) {
        // Reports the current page as finished. The tests check orientation changes and follow-up
        // loads only after this call.
        client(activity).onPageFinished(web(activity), shown(activity));
    }

    private String registration() throws InterruptedException {
        // Waits up to ten seconds because NotificationService posts from its own thread; a timeout
        // fails the test instead of hanging it.
        String post = posts.poll(10, TimeUnit.SECONDS);
        assertNotNull("no registration reached the portal", post);
        return post;
    }

    @Test
    public void startWithoutUserOpensLoginAndRegistersDevice() throws Exception {
        MainActivity activity = start(null);
        assertTrue(web(activity).getSettings().getJavaScriptEnabled());
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertTrue(shadowOf(web(activity)).getWebChromeClient() instanceof FileChooserWebChromeClient);
        assertEquals(PORTAL + "/Login", shown(activity));
        // With no stored user the registration carries an empty Token.
        assertTrue(registration().matches("/Android/USAL/RegisterDevice\\?Token=&" + DEVICE));
    }

    @Test
    public void storedUserIsRoutedByType() throws Exception {
        MainActivity activity = start(new User("DRIVER", "T1"));
        assertEquals(PORTAL + "/Load/All?Token=T1", shown(activity));
        assertTrue(registration().matches(".*\\?Token=T1&" + DEVICE));

        // The stored type changes after start, and the error page then shows routing by the
        // current user: STORAGE goes to /Facility/ and turns landscape once the page finishes.
        activity.getUserRepo().insertUpdateUser(new User("STORAGE", "S1"));
        navigate(activity, PORTAL + "/Error?code=500");
        assertEquals(PORTAL + "/Facility/", shown(activity));
        pageFinished(activity);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
    }

    @Test
    public void loginFormStoresUserAcrossRestart() throws Exception {
        MainActivity activity = start(null);
        registration();
        // A login-form URL that carries Token and UserType loads unchanged, registers the new
        // token and stores the user, so the restarted activity opens /Facility/.
        String url = PORTAL + "/Home?FromLoginForm=True&Token=ab-12&x=1&UserType=STORAGE";
        navigate(activity, url);
        assertEquals(url, shown(activity));
        assertTrue(registration().matches(".*\\?Token=ab-12&" + DEVICE));
        pageFinished(activity);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

        MainActivity restarted = start(null);
        assertEquals(PORTAL + "/Facility/", shown(restarted));

        // The same form without a Token still loads, but leaves no stored user.
        activity.getUserRepo().removeUser();
        navigate(activity, PORTAL + "/Home?FromLoginForm=True&UserType=DRIVER");
        assertEquals(PORTAL + "/Home?FromLoginForm=True&UserType=DRIVER", shown(activity));
        assertNull(activity.getStoredToken());
    }

    @Test
    public void logoutClearsRegistrationAndUser() throws Exception {
        MainActivity activity = start(new User("DRIVER", "T1"));
        registration();
        navigate(activity, PORTAL + "/Logout");
        // Logout posts the old token with an empty DeviceToken, clearing the registration, and
        // removes the stored user.
        assertEquals("/Android/USAL/RegisterDevice?Token=T1&DeviceToken=", registration());
        assertNull(activity.getStoredToken());
        assertEquals(PORTAL + "/Logout", shown(activity));
        pageFinished(activity);
        assertEquals(PORTAL + "/Login", shown(activity));
    }

    @Test
    public void externalLinksStartTheirApps() {
        MainActivity activity = start(null);
        navigate(activity, "https://maps.google.com/?q=depot");
        Intent maps = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        assertEquals("https://maps.google.com/?q=depot", maps.getDataString());
        // A mailto link becomes an intent with bare mailto: data and the address in EXTRA_EMAIL.
        navigate(activity, "mailto:dispatch@portal.example");
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals("mailto:", mail.getDataString());
        assertNull(mail.getType());
        assertArrayEquals(new String[]{"dispatch@portal.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        navigate(activity, "tel:5551234");
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5551234", dial.getDataString());
    }

    @Test
    public void facilityPageFlipsAndRecreationReopensIt() {
        // A controller is kept so that recreate() can be called later; no user is stored.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        navigate(activity, PORTAL + "/Load/5");
        pageFinished(activity);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());

        // Navigating here saves the URL under SAVED_URL. Finishing the page sets ignoreOnCreate
        // and turns the screen landscape, and the recreation then reloads the saved URL and clears
        // the flag.
        String facility = PORTAL + "/Facility/Dock?Token=S1";
        navigate(activity, facility);
        assertEquals(facility, shown(activity));
        assertEquals(facility, PreferenceManager.getDefaultSharedPreferences(activity).getString("SAVED_URL", null));
        pageFinished(activity);
        assertTrue(MainActivity.ignoreOnCreate);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

        controller.recreate();
        assertEquals(facility, shown(controller.get()));
        assertFalse(MainActivity.ignoreOnCreate);
    }

    @Test
    public void errorsShowOfflinePageExceptWhereExempt() throws Exception {
        String offline = "file:///android_asset/NoInternet.html";
        MainActivity activity = start(null);
        // Opening the asset fails the test early if NoInternet.html is missing.
        activity.getAssets().open("NoInternet.html").close();
        // A host-lookup error for the login page leaves it shown. An HTTP error on that page loads
        // the offline asset and shows a toast containing TMS-300.
        client(activity).onReceivedError(web(activity), -2, "host lookup", PORTAL + "/Login");
        assertEquals(PORTAL + "/Login", shown(activity));
        client(activity).onReceivedHttpError(web(activity), null, null);
        assertEquals(offline, shown(activity));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("TMS-300"));

        // On a load page the rule is reversed: HTTP errors are ignored, while a host-lookup error
        // loads the offline page.
        navigate(activity, PORTAL + "/Load/5");
        client(activity).onReceivedHttpError(web(activity), null, null);
        assertEquals(PORTAL + "/Load/5", shown(activity));
        client(activity).onReceivedError(web(activity), -2, "host lookup", PORTAL + "/Load/5");
        assertEquals(offline, shown(activity));

        // A WebView other than the activity's gets the offline page even for the login URL.
        WebView first = new WebView(activity);
        client(activity).onReceivedError(first, -2, "host lookup", PORTAL + "/Login");
        assertEquals(offline, shadowOf(first).getLastLoadedUrl());
    }

    @Test
    public void chooserResultReachesPage() {
        MainActivity activity = start(null);
        FileChooserWebChromeClient chooser = (FileChooserWebChromeClient) shadowOf(web(activity)).getWebChromeClient();
        List<Uri[]> received = new ArrayList<>();
        Uri picked = Uri.parse("content://media/images/7");
        // Three rounds: OK with picked data, OK with no data, then a cancel.
        int[] results = {Activity.RESULT_OK, Activity.RESULT_OK, Activity.RESULT_CANCELED};
        Intent[] data = {new Intent().setData(picked), null, null};
        for (int i = 0; i < results.length; i++) {
            // Each round opens the chooser again, because every result uses up the pending
            // callback.
            assertTrue(chooser.onShowFileChooser(web(activity), received::add, null));
            Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_CHOOSER, request.getAction());
            shadowOf(activity).receiveResult(request, results[i], data[i]);
        }
        assertArrayEquals(new Uri[]{picked}, received.get(0));
        // With no returned data the page gets the prepared image URI, named IMG_ followed by
        // digits under EPOD Damages.
        assertTrue(received.get(1)[0].getPath().matches(".*/EPOD Damages/IMG_[0-9]+\\.jpg"));
        assertNull(received.get(2));
    }

    private Intent download(MainActivity activity, String name) throws InterruptedException {
        shadowOf(web(activity)).getDownloadListener().onDownloadStart(local + "/" + name, "", "", "", 0);
        // Polls up to 500 times at 20 ms each, about ten seconds, until the background copy
        // finishes and OpenFile starts a viewer or shows a toast.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null || ShadowToast.getLatestToast() != null) {
                return started;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("the download never opened");
    }

    @Test
    public void downloadedReportOpensInViewer() throws Exception {
        MainActivity activity = start(null);
        Intent pdf = download(activity, "trip.pdf");
        // The extension of trip.pdf is pdf, so the saved file is reportpdf.
        File saved = new File(Environment.getExternalStorageDirectory(), "reportpdf");
        assertEquals(Uri.fromFile(saved), pdf.getData());
        assertEquals("application/pdf", pdf.getType());
        // The server echoes the path, so the file's content shows that the copy came from
        // /trip.pdf.
        assertEquals("/trip.pdf", new String(Files.readAllBytes(saved.toPath())));
        assertEquals("application/vnd.ms-excel", download(activity, "loads.xls").getType());

        // From here startActivity fails when no activity resolves the intent, so opening the PDF
        // ends in the toast instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertNull(download(activity, "trip.pdf"));
        assertEquals("No Application Available to View the PDF", ShadowToast.getTextOfLatestToast());
    }
}
