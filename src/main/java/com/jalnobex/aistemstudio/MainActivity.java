/*
 * Hosts the Capacitor web app in a WebView and adds three native features around it: saving files
 * the page builds in memory, handing ordinary http(s) downloads to the system download manager,
 * and a sign-in round trip through the device browser. After each page load, the injected script
 * sends blob and data download links to SaveBridge, which decodes the base64 bytes and writes them
 * to Downloads. Sign-in navigations are cancelled and replaced by a browser launch that carries a
 * random state, which is stored in private preferences. The deep link that comes back is checked
 * against that state before its code is loaded in the WebView. The lastUrl field carries the
 * previous page between onPageFinished calls, so history can be cleared once the app leaves an
 * auth page.
 */
package com.jalnobex.aistemstudio;

import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.SecureRandom;

public class MainActivity extends BridgeActivity {
    private static final String SITE = "https://app.studio-site.example";
    private static final String PREFS = "sign-in";
    /**
     * The previous finished page URL. It is empty before the first load and after a load reported
     * null, and only onPageFinished reads and writes it.
     */
    private String lastUrl = "";

    /**
     * Page script: catches blob and data downloads and hands their bytes to the native save
     * bridge, fetching the file when the blob was not remembered.
     */
    private static final String SAVE_SCRIPT =
            "(function(){if(window.__aistemSave)return;window.__aistemSave=true;" +
            "var blobs={};var make=URL.createObjectURL;URL.createObjectURL=function(o){var u=make.call(URL,o);try{if(o instanceof Blob)blobs[u]=o;}catch(e){}return u;};" +
            "function send(blob,name){var r=new FileReader();r.onload=function(){var s=String(r.result);AISTEMStudioAndroid.save(name||'download',blob.type||'application/octet-stream',s.slice(s.indexOf(',')+1));};r.readAsDataURL(blob);}" +
            "function save(href,name){var b=blobs[href];if(b){send(b,name);return;}fetch(href).then(function(x){return x.blob();}).then(function(b){send(b,name);}).catch(function(e){AISTEMStudioAndroid.failed(String(e));});}" +
            "var click=HTMLAnchorElement.prototype.click;HTMLAnchorElement.prototype.click=function(){var h=this.href||'';if(this.hasAttribute('download')&&/^(blob|data):/.test(h)){save(h,this.getAttribute('download'));return;}return click.call(this);};" +
            "document.addEventListener('click',function(e){var a=e.target&&e.target.closest&&e.target.closest('a[download]');if(a&&/^(blob|data):/.test(a.href)){e.preventDefault();save(a.href,a.getAttribute('download'));}},true);" +
            "})();";

    /**
     * Page script calls this object through the global name registered in onCreate. Its methods
     * run off the UI thread, which is why every toast goes through runOnUiThread.
     */
    private class SaveBridge {
        @JavascriptInterface
        public void save(String name, String mime, String base64) {
            // A null or blank name becomes "download", then backslash, slash, colon, star,
            // question mark, quote, angle brackets and pipe each become an underscore, so
            // "a/b:c.txt" turns into "a_b_c.txt" with no folder separator.
            String fileName = ((name == null || name.trim().isEmpty()) ? "download" : name)
                    .replaceAll("[\\\\/:*?\"<>|]", "_");
            try {
                // The script passes only the part after the comma of a data URL. A malformed
                // string makes decode throw, which lands in the failure toast.
                byte[] data = Base64.decode(base64, Base64.DEFAULT);
                // From Android 10 the bytes go into the shared Downloads collection through
                // MediaStore. Older releases write into this app's own external Downloads folder
                // instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Downloads.DISPLAY_NAME, fileName);
                    values.put(MediaStore.Downloads.MIME_TYPE, mime);
                    Uri uri = getContentResolver().insert(
                            MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                    // insert gives null when the provider refuses the row. Throwing sends that
                    // case to the same failure toast as any other error.
                    if (uri == null) {
                        throw new Exception("no place to save");
                    }
                    try (OutputStream stream = getContentResolver().openOutputStream(uri)) {
                        stream.write(data);
                    }
                } else {
                    File folder = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                    // FileOutputStream truncates, so an existing file with the same name in that
                    // folder is replaced.
                    try (FileOutputStream stream = new FileOutputStream(new File(folder, fileName))) {
                        stream.write(data);
                    }
                }
                runOnUiThread(() -> Toast.makeText(MainActivity.this,
                        "Saved to Downloads: " + fileName, Toast.LENGTH_LONG).show());
            } catch (Exception error) {
                // Any decode, insert or write failure is reported with the cleaned file name. The
                // exception itself is not shown.
                runOnUiThread(() -> Toast.makeText(MainActivity.this,
                        "Could not save " + fileName, Toast.LENGTH_LONG).show());
            }
        }

        /**
         * The script calls this when fetching a blob or data URL it had not recorded fails. The
         * message passed in is not displayed.
         */
        @JavascriptInterface
        public void failed(String message) {
            runOnUiThread(() -> Toast.makeText(MainActivity.this,
                    "The file could not be saved.", Toast.LENGTH_LONG).show());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WebView webView = this.bridge.getWebView();
        // This name must match the global that SAVE_SCRIPT calls.
        webView.addJavascriptInterface(new SaveBridge(), "AISTEMStudioAndroid");
        webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            download(url, userAgent, contentDisposition, mimeType);
        });

        // Both overrides call super, so the Capacitor client keeps its default handling for
        // everything not special-cased here.
        this.bridge.setWebViewClient(new BridgeWebViewClient(this.bridge) {
            // Google sign-in leaves the app for the device browser. Every other navigation
            // stays inside the app.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true cancels the WebView load, so the sign-in page never opens inside
                // the app.
                if (isGoogleSignIn(request.getUrl())) {
                    openBrowserSignIn();
                    return true;
                }

                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // The script is injected on every finished load because each new document loses
                // it. Its window flag stops double patching if one document finishes twice.
                view.evaluateJavascript(SAVE_SCRIPT, null);

                // Once the app moves from an /auth page to another page, the history is
                // cleared so back cannot return to sign-in.
                boolean leftAuthPage = isAuthPage(lastUrl)
                        && url != null && !isAuthPage(url);
                // Example: a previous path of /auth/app/complete followed by /home gives true and
                // clears history. /auth to /auth, or /home to /home, gives false.
                if (leftAuthPage) {
                    view.clearHistory();
                }

                // This update must come after the check above so the comparison uses the previous
                // page.
                lastUrl = url == null ? "" : url;
            }
        });

        // History inside the WebView; leaving the app only once there's nowhere to go back to.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                WebView webView = bridge.getWebView();
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    // Moving the task back instead of finishing keeps the activity and its WebView
                    // state for when the user returns.
                    moveTaskToBack(true);
                }
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The aistemstudio://auth return can arrive while the activity is already running. On a
        // cold start, BridgeActivity passes the launch intent here from within super.onCreate.
        handleSignInReturn(intent);
    }

    /**
     * Only the site host counts, with any path starting /auth: "/auth", "/auth/app" and "/authors"
     * all match. Other hosts, or null, give false.
     */
    private static boolean isAuthPage(String url) {
        if (url == null) return false;
        Uri uri = Uri.parse(url);
        return "app.studio-site.example".equals(uri.getHost())
                && uri.getPath() != null
                && uri.getPath().startsWith("/auth");
    }

    private static boolean isGoogleSignIn(Uri uri) {
        String host = uri.getHost();
        if (host == null) {
            return false;
        }

        if (host.equals("accounts.google.com")) {
            return true;
        }

        // Any path on the accounts host counts, but on the site only the exact path /auth/google
        // matches, not "/auth/google/".
        return host.equals("app.studio-site.example") && "/auth/google".equals(uri.getPath());
    }

    private void openBrowserSignIn() {
        // 24 random bytes become a 48-character lowercase hex state. %02x prints a byte as
        // unsigned, so -1 gives "ff" and every byte gives exactly two characters.
        byte[] buffer = new byte[24];
        new SecureRandom().nextBytes(buffer);
        StringBuilder hex = new StringBuilder();
        for (byte value : buffer) {
            hex.append(String.format("%02x", value));
        }
        String state = hex.toString();
        // Each call overwrites the previous state, so only the most recent sign-in attempt can be
        // completed.
        getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("state", state).apply();

        Uri uri = Uri.parse(SITE + "/auth/app")
                .buildUpon()
                .appendQueryParameter("state", state)
                .build();

        try {
            // Without a browser, startActivity throws and the toast explains why; the stored state
            // stays until the next return or attempt.
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (Exception error) {
            Toast.makeText(this, "No browser is available to sign in with Google.", Toast.LENGTH_LONG).show();
        }
    }

    private void handleSignInReturn(Intent intent) {
        if (intent == null) {
            return;
        }

        Uri data = intent.getData();
        // Only links with the custom scheme and host "auth" are handled, so a normal launcher
        // intent passes through untouched.
        if (data == null || !"aistemstudio".equals(data.getScheme()) || !"auth".equals(data.getHost())) {
            return;
        }

        // The one-time state ties the browser return to the sign-in this app started; it is
        // removed after a single use.
        SharedPreferences preferences = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String expected = preferences.getString("state", null);
        // The state is removed before validation, so a rejected or repeated link cannot be
        // completed later.
        preferences.edit().remove("state").apply();

        String returned = data.getQueryParameter("state");
        String code = data.getQueryParameter("code");

        // A missing state, missing code or mismatch rejects the link. The user has to start
        // sign-in again to get a new state.
        if (expected == null || returned == null || code == null || !expected.equals(returned)) {
            Toast.makeText(this, "That sign-in did not come from this app. Sign in again.", Toast.LENGTH_LONG).show();
            return;
        }

        // The site completes the sign-in with the returned code inside the WebView.
        String completeUrl = Uri.parse(SITE + "/auth/app/complete")
                .buildUpon()
                .appendQueryParameter("code", code)
                .build()
                .toString();

        WebView webView = bridge.getWebView();
        // The completion path starts with /auth, so the first non-auth page after it clears
        // history in onPageFinished. Posting queues the load on the WebView's message queue.
        webView.post(() -> webView.loadUrl(completeUrl));
    }

    private void download(String url, String userAgent, String contentDisposition, String mimeType) {
        // Blob and data links are handled by the page script instead; other schemes are ignored
        // without a message.
        if (url == null || !(url.startsWith("https://") || url.startsWith("http://"))) {
            return;
        }

        try {
            String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            // The download manager fetches outside the WebView, so the WebView's cookies are
            // copied to carry the signed-in session.
            String cookies = CookieManager.getInstance().getCookie(url);
            if (cookies != null) {
                request.addRequestHeader("cookie", cookies);
            }
            request.addRequestHeader("User-Agent", userAgent);
            request.setMimeType(mimeType);
            request.setTitle(fileName);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

            DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            // enqueue returns at once. Progress and completion appear in the system notification,
            // and the toast only confirms the request was queued.
            manager.enqueue(request);
            Toast.makeText(this, "Downloading " + fileName, Toast.LENGTH_SHORT).show();
        } catch (Exception error) {
            Toast.makeText(this, "The download could not start.", Toast.LENGTH_LONG).show();
        }
    }
}
