/*
 * Robolectric tests drive MainActivity through its WebView: the site load, the JavaScript save
 * bridge writing into MediaStore Downloads, HTTP downloads handed to DownloadManager, sign-in
 * links sent to the browser with a state kept in the "sign-in" preferences, return links checked
 * against that state, script injection and history clearing when pages finish, and back handling.
 * Every test calls start, and one seeds the preferences before it. The helpers deliver later
 * links, invoke bridge methods by reflection, read saved files back from Downloads, and build fake
 * page requests.
 */
package com.jalnobex.aistemstudio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The address the activity loads at start, and the base of every sign-in address the tests
     * expect.
     */
    private static final String SITE = "https://app.studio-site.example";
    /**
     * Toast text expected for a return link whose state is wrong or missing, that has no code, or
     * that replays a state already used.
     */
    private static final String REJECTED = "That sign-in did not come from this app. Sign in again.";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;

    /** Launches MainActivity as Android does, on a host that has a WebView package. */
    private void start(Intent intent) {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // setup() takes the activity through create, start and resume; the intent is null in every
        // test except the one that starts the app from a return link.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        // The WebView comes from the activity's bridge, so the shadow assertions inspect the same
        // view the activity drives.
        webView = activity.getBridge().getWebView();
        // Runs work posted to the main looper, such as the first page load, before any test
        // asserts.
        ShadowLooper.idleMainLooper();
    }

    /**
     * The store where the sign-in state lives under the key "state"; tests both seed and read it.
     */
    private static SharedPreferences signInPrefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("sign-in", Context.MODE_PRIVATE);
    }

    /** Delivers a link to the running activity, as Android does for a singleTask activity. */
    private void deliver(String link) {
        // newIntent reaches the live activity's onNewIntent instead of building a new one, and
        // idling lets any posted handling finish.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        ShadowLooper.idleMainLooper();
    }

    /**
     * The parameter types are built from the argument count, all String: save takes a name, a MIME
     * type and Base64 data, and failed takes one message. Exceptions thrown by the bridge arrive
     * wrapped in InvocationTargetException.
     */
    private void callSaveBridge(String method, String... args) throws Exception {
        Object bridge = shadowOf(webView).getJavascriptInterface("AISTEMStudioAndroid");
        Class<?>[] types = new Class<?>[args.length];
        java.util.Arrays.fill(types, String.class);
        Method call = bridge.getClass().getMethod(method, types);
        call.setAccessible(true);
        call.invoke(bridge, (Object[]) args);
    }

    /** The bytes of the Downloads row with this name, or null when there is none. */
    private byte[] savedDownload(String name) throws Exception {
        Uri downloads = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
        // Only the first row matching the display name is read; its _ID is appended to the
        // Downloads URI to open the stored bytes.
        try (Cursor row = activity.getContentResolver().query(downloads, new String[] {MediaStore.Downloads._ID},
                MediaStore.Downloads.DISPLAY_NAME + " = ?", new String[] {name}, null)) {
            if (row == null || !row.moveToFirst()) {
                return null;
            }
            try (InputStream in = activity.getContentResolver().openInputStream(
                    ContentUris.withAppendedId(downloads, row.getLong(0)))) {
                return in.readAllBytes();
            }
        }
    }

    private static WebResourceRequest request(String url) {
        // Only getUrl is answered and every other method returns null, so the client under test
        // must decide from the URL alone; a call to a method returning a primitive would throw a
        // NullPointerException on unboxing.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : null);
    }

    @Test
    public void startLoadsTheSiteWithTheSaveBridgeAndTheAppsClient() {
        start(null);

        System.out.println("MainActivity loaded " + shadowOf(webView).getLastLoadedUrl());
        assertEquals(SITE, shadowOf(webView).getLastLoadedUrl());
        assertNotNull(shadowOf(webView).getJavascriptInterface("AISTEMStudioAndroid"));
        // The client must be a class nested in MainActivity, checked through its enclosing class
        // rather than by name.
        assertEquals(MainActivity.class, shadowOf(webView).getWebViewClient().getClass().getEnclosingClass());
    }

    @Test
    public void savedFilesLandInDownloadsUnderACleanName() throws Exception {
        start(null);
        byte[] text = "first line\nsecond line\n".getBytes(StandardCharsets.UTF_8);

        // ':', '/' and '?' each become '_', so "plan:v2/notes?.txt" is stored as
        // "plan_v2_notes_.txt".
        callSaveBridge("save", "plan:v2/notes?.txt", "text/plain", Base64.encodeToString(text, Base64.NO_WRAP));
        assertArrayEquals(text, savedDownload("plan_v2_notes_.txt"));
        assertEquals("Saved to Downloads: plan_v2_notes_.txt", ShadowToast.getTextOfLatestToast());

        // A name of only whitespace falls back to "download", which the toast shows as is.
        callSaveBridge("save", " ", "text/plain", Base64.encodeToString(text, Base64.NO_WRAP));
        // MediaStore adds the extension of the type to a name that has none.
        assertArrayEquals(text, savedDownload("download.txt"));
        assertEquals("Saved to Downloads: download", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedSavesShowWhyAndWriteNothing() throws Exception {
        start(null);

        // Data that is not valid Base64 gives a toast naming the file and leaves no row in
        // Downloads.
        callSaveBridge("save", "x.bin", "application/octet-stream", "not*base64!");
        assertEquals("Could not save x.bin", ShadowToast.getTextOfLatestToast());
        assertNull(savedDownload("x.bin"));

        // The page's error text is not shown; the toast is a fixed message.
        callSaveBridge("failed", "TypeError: Failed to fetch");
        assertEquals("The file could not be saved.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void httpDownloadsAreQueuedWithTheSessionAndOtherLinksAreLeft() {
        start(null);
        String url = SITE + "/files/42";
        // The cookie is set for the download URL so the queued request can be checked for it as a
        // "cookie" header.
        CookieManager.getInstance().setCookie(url, "session=s1");

        DownloadListener listener = shadowOf(webView).getDownloadListener();
        // The title comes from the filename in the Content-Disposition header, and the page's user
        // agent is passed on as a header.
        listener.onDownloadStart(url, "StudioTest/1",
                "attachment; filename=\"report.pdf\"", "application/pdf", 100);
        ShadowDownloadManager manager = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, manager.getRequestCount());
        DownloadManager.Request request = manager.getRequest(0);
        assertEquals("report.pdf", shadowOf(request).getTitle());
        assertTrue(shadowOf(request).getRequestHeaders().contains(new Pair<>("cookie", "session=s1")));
        assertTrue(shadowOf(request).getRequestHeaders().contains(new Pair<>("User-Agent", "StudioTest/1")));
        assertEquals("Downloading report.pdf", ShadowToast.getTextOfLatestToast());

        // blob: and data: URLs are not queued and show no toast, so both counts stay at 1 from the
        // HTTP download.
        listener.onDownloadStart("blob:" + SITE + "/1f2e", "StudioTest/1", null, "text/plain", 5);
        listener.onDownloadStart("data:text/plain;base64,aGk=", "StudioTest/1", null, "text/plain", 2);
        assertEquals(1, manager.getRequestCount());
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void signInPagesOpenTheBrowserWithAFreshStateAndOtherPagesStay() {
        start(null);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // A Google sign-in page is not loaded in the WebView; the browser opens the site's
        // /auth/app page with a state of 48 lowercase hex characters saved first.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://accounts.google.com/o/oauth2/v2/auth")));
        String first = signInPrefs().getString("state", null);
        assertTrue(first.matches("[0-9a-f]{48}"));
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(SITE + "/auth/app?state=" + first, browser.getDataString());

        // The site's own /auth/google path is intercepted too, and each interception saves a new
        // state.
        assertTrue(client.shouldOverrideUrlLoading(webView, request(SITE + "/auth/google")));
        String second = signInPrefs().getString("state", null);
        assertNotEquals(first, second);
        assertEquals(SITE + "/auth/app?state=" + second,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

        // The path is matched exactly, so a trailing slash or any other page stays in the WebView
        // and starts nothing.
        assertFalse(client.shouldOverrideUrlLoading(webView, request(SITE + "/auth/google/")));
        assertFalse(client.shouldOverrideUrlLoading(webView, request(SITE + "/home")));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void signInReturnCompletesOnlyOnceAndOnlyWithTheSavedState() {
        start(null);

        // Seeding the state directly lets each return link be checked against a known value.
        signInPrefs().edit().putString("state", "s1").commit();
        // A link with another scheme, or an aistemstudio link whose host is not auth, is ignored
        // and leaves the saved state untouched.
        deliver("https://auth?state=s1&code=C7");
        deliver("aistemstudio://home?state=s1&code=C7");
        assertEquals("s1", signInPrefs().getString("state", null));

        // A mismatched state and a missing code are both rejected, and the WebView stays on the
        // site.
        for (String link : new String[] {"aistemstudio://auth?state=s2&code=C7", "aistemstudio://auth?state=s1"}) {
            // The state is seeded again before each link so that every case is checked against s1.
            signInPrefs().edit().putString("state", "s1").commit();
            deliver(link);
            assertEquals(REJECTED, ShadowToast.getTextOfLatestToast());
            assertEquals(SITE, shadowOf(webView).getLastLoadedUrl());
        }

        signInPrefs().edit().putString("state", "s1").commit();
        // Clearing toasts first lets a count of zero show that success shows none.
        ShadowToast.reset();
        deliver("aistemstudio://auth?state=s1&code=C7");
        // Only the code is passed on to /auth/app/complete, and the saved state is removed.
        assertEquals(SITE + "/auth/app/complete?code=C7", shadowOf(webView).getLastLoadedUrl());
        assertNull(signInPrefs().getString("state", null));
        assertEquals(0, ShadowToast.shownToastCount());

        // With the state gone, replaying the same link is rejected.
        deliver("aistemstudio://auth?state=s1&code=C7");
        assertEquals(REJECTED, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void signInReturnThatStartsTheAppCompletesWithoutARejection() {
        // Seeded before start so the launching intent's state matches; the link is handled during
        // creation with no rejection toast.
        signInPrefs().edit().putString("state", "ab12").commit();

        start(new Intent(Intent.ACTION_VIEW, Uri.parse("aistemstudio://auth?state=ab12&code=K3")));

        assertEquals(SITE + "/auth/app/complete?code=K3", shadowOf(webView).getLastLoadedUrl());
        assertEquals(0, ShadowToast.shownToastCount());
        assertNull(signInPrefs().getString("state", null));
    }

    @Test
    public void finishedPagesGetTheSaveScriptAndLeavingAuthClearsHistory() {
        start(null);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // Every finished page gets the script that calls AISTEMStudioAndroid.save.
        client.onPageFinished(webView, SITE + "/home");
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("AISTEMStudioAndroid.save"));
        client.onPageFinished(webView, SITE + "/home");
        // Finishing /auth pages does not clear history, nor does /home before any of them.
        client.onPageFinished(webView, SITE + "/auth/app");
        client.onPageFinished(webView, SITE + "/auth/app/complete");
        assertFalse(shadowOf(webView).wasClearHistoryCalled());

        // The first non-auth page after the auth pages clears history, so back cannot return into
        // sign-in.
        client.onPageFinished(webView, SITE + "/home");
        assertTrue(shadowOf(webView).wasClearHistoryCalled());
    }

    @Test
    public void backGoesBackInTheWebViewElseMovesTheTaskBack() {
        start(null);

        // With history, back goes back in the WebView and leaves the task in place.
        shadowOf(webView).setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(shadowOf(activity).isTaskMovedToBack());

        // Without history, back moves the task to the background instead of finishing the
        // activity.
        shadowOf(webView).setCanGoBack(false);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
    }
}
