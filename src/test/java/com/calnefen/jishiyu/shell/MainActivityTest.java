/*
 * Starts MainActivity through Robolectric as Android would, then checks what its WebView loaded,
 * how the back key and link clicks are routed, and what the JishiyuShell bridge returns. The
 * helpers build the activity from a plain launch intent or from an NDEF_DISCOVERED intent carrying
 * a tag URL. They then find the WebView as the first child of the content frame and read its last
 * loaded URL and registered bridge object from its shadow. addCamera registers cameras with the
 * shadow CameraManager and is also used by RulesTest.
 */
package com.calnefen.jishiyu.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;

/** One test a job of the app, each through MainActivity as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * setup() takes the activity through create, start and resume, so onCreate has already loaded
     * its first URL when get() returns.
     */
    private static MainActivity start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static MainActivity start() {
        return start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    /**
     * The tag URL goes in as the intent data, which onCreate reads with getDataString and passes
     * to NfcEntry.
     */
    private static MainActivity nfc(String url) {
        return start(new Intent("android.nfc.action.NDEF_DISCOVERED", Uri.parse(url)));
    }

    /**
     * onCreate hands the inflated WebView itself to setContentView, so it sits at index 0 of the
     * content frame; wrapping it in another view would break this cast.
     */
    private static WebView webOf(MainActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (WebView) content.getChildAt(0);
    }

    private static String loaded(MainActivity activity) {
        return shadowOf(webOf(activity)).getLastLoadedUrl();
    }

    /**
     * onCreate registers the activity itself as the bridge, so calling the returned object runs
     * the same methods the page reaches through window.JishiyuShell.
     */
    private static MainActivity shell(MainActivity activity) {
        return (MainActivity) shadowOf(webOf(activity)).getJavascriptInterface("JishiyuShell");
    }

    @Test
    public void startShowsTheHomePage() {
        MainActivity activity = start();
        assertEquals(activity.getString(R.string.app_name), activity.getTitle().toString());
        // The launch intent has no data, so no path comes from NfcEntry and the site root loads.
        assertEquals("https://business-one.example/", loaded(activity));
        assertTrue(webOf(activity).getSettings().getJavaScriptEnabled());
        // Nothing has granted CAMERA at this point, so onCreate's permission request is the last
        // one recorded.
        assertEquals(Manifest.permission.CAMERA,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void nfcTagOpensItsPageAndARejectedUrlOpensHome() {
        // A tag URL on the second business host is rebased onto SITE with its path and tag query
        // kept, while the same kind of URL with an x query is rejected and Home loads.
        assertEquals("https://business-one.example/m/device/D1?tag=TAG12345678",
                loaded(nfc("https://business-two.example/m/device/D1?tag=TAG12345678")));
        assertEquals("https://business-one.example/",
                loaded(nfc("https://business-one.example/m/device/D1?x=1")));
    }

    @Test
    public void backClimbsToTheParentAndLeavesFromHome() {
        // The deeper repairs page is loaded by hand so that web.getUrl reports it; back must then
        // load its parent on SITE and leave the activity running.
        MainActivity activity = nfc("https://business-one.example/m/device/D1");
        webOf(activity).loadUrl("https://business-one.example/m/device/D1/repairs/7");
        activity.onBackPressed();
        assertEquals("https://business-one.example/m/device/D1/repairs", loaded(activity));
        assertFalse(activity.isFinishing());

        // The home page has no parent, so onBackPressed falls through to the default and the
        // activity finishes.
        MainActivity home = start();
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void foreignLinkGoesOutAndAppPageStays() {
        MainActivity activity = start();
        WebView view = webOf(activity);
        WebViewClient client = shadowOf(view).getWebViewClient();
        // Clearing earlier starts means the null check below sees only what the client itself
        // starts.
        shadowOf(activity).clearNextStartedActivities();
        // An app-owned page returns false, so the WebView loads it in place and no activity is
        // started.
        assertFalse(client.shouldOverrideUrlLoading(view, "https://business-one.example/user/orders"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A URL with no owner returns true and leaves as an ACTION_VIEW intent carrying the same
        // URL.
        assertTrue(client.shouldOverrideUrlLoading(view, "https://elsewhere.example/a"));
        Intent out = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://elsewhere.example/a", out.getDataString());
    }

    @Test
    public void scanCameraProfileNeedsThePermissionAndPicksTheRearCamera() throws Exception {
        // Without the camera permission the profile is an empty JSON object.
        assertEquals("{}", shell(start()).scanCameraProfile());

        Application app = RuntimeEnvironment.getApplication();
        // After the grant, with a front camera "0" and a rear camera "1", the rear one is primary,
        // with id "1" at index 1 of the two-entry cameras array.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        addCamera("0", CameraCharacteristics.LENS_FACING_FRONT);
        addCamera("1", CameraCharacteristics.LENS_FACING_BACK);
        JSONObject profile = new JSONObject(shell(start()).scanCameraProfile());
        assertEquals(2, profile.getJSONArray("cameras").length());
        assertEquals("1", profile.getString("primaryCameraId"));
        assertEquals(1, profile.getInt("primaryCameraIndex"));
        assertEquals("android-primary-rear", profile.getString("source"));
    }

    @Test
    public void validNfcUrlTakesABareTagUrlOnly() {
        MainActivity shell = shell(start());
        // A bare tag URL is valid, and the same URL with a query is not.
        assertTrue(shell.validNfcUrl("https://business-one.example/m/t/TAG12345678"));
        assertFalse(shell.validNfcUrl("https://business-one.example/m/t/TAG12345678?x=1"));
    }

    /**
     * The shadow characteristics are returned so a caller can set more keys after the camera is
     * added, as RulesTest does with the colour filter arrangement.
     */
    static ShadowCameraCharacteristics addCamera(String id, int facing) {
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(c).set(CameraCharacteristics.LENS_FACING, facing);
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CAMERA_SERVICE);
        shadowOf(manager).addCamera(id, c);
        return shadowOf(c);
    }
}
