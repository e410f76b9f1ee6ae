/*
 * Calls the static rule classes directly, without an activity, with one test method for each of
 * PageHierarchy.parent, AppPageOwners.owner, NfcEntry.path, SiteDomains and
 * ScanCameraProfile.read. Expected parents are site-relative paths, which MainActivity appends to
 * SITE before loading. Camera cases register devices through MainActivityTest.addCamera and read
 * the profile from the application context.
 */
package com.calnefen.jishiyu.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraMetadata;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that the jobs rest on, a group of related cases a method. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Same host as MainActivity.SITE, so the URLs here are the ones the shell itself loads.
     */
    private static final String ONE = "https://business-one.example";

    @Test
    public void parentTakesTheFirstMatchingRuleWithItsQueryAndGroups() {
        // The parent depends on the query as well as the path: demands with action=publish climbs
        // to /user/demands but action=edit climbs to /user, card with action=new stays at
        // /user/card but an empty action climbs to /user, and report id 5 carries into the
        // applications parent.
        assertEquals("/user/messages/thread/demand", PageHierarchy.parent(ONE + "/user/demand-support/desk"));
        // An unrelated parameter ahead of action does not stop the action rule from matching.
        assertEquals("/user/demands", PageHierarchy.parent(ONE + "/user/demands?x=1&action=publish"));
        assertEquals("/user", PageHierarchy.parent(ONE + "/user/demands?action=edit"));
        assertEquals("/user/card", PageHierarchy.parent(ONE + "/user/card?action=new"));
        assertEquals("/user", PageHierarchy.parent(ONE + "/user/card?action="));
        assertEquals("/ai-pilot/applications/5", PageHierarchy.parent(ONE + "/ai-pilot/report/5"));
    }

    @Test
    public void parentIsNullForTopLevelForeignAndBadUrls() {
        // Null covers the root, the bare host, top-level /user, a foreign host, a URL with user
        // info, a non-default port and an invalid percent escape in the query.
        for (String url : new String[] {ONE + "/", ONE, ONE + "/user", "https://other.example/user/orders",
                "https://u@business-one.example/user/orders", ONE + ":8443/user/orders",
                ONE + "/user/demands?action=%zz"}) {
            assertNull(url, PageHierarchy.parent(url));
        }
        // An explicit :443 is accepted as the https default, unlike :8443 above.
        assertEquals("/user", PageHierarchy.parent(ONE + ":443/user/orders"));
    }

    @Test
    public void parentTrimsTrailingSlashes() {
        // After trimming, /user/ is top level and gives null, /user/orders// climbs to /user, and
        // a bare double slash gives "/" rather than null like the root.
        assertNull(PageHierarchy.parent(ONE + "/user/"));
        assertEquals("/user", PageHierarchy.parent(ONE + "/user/orders//"));
        assertEquals("/", PageHierarchy.parent(ONE + "//"));
    }

    @Test
    public void ownerNamesTheAppOfEachPage() {
        // owner accepts a bare path or a full URL on either business host; ops member pages belong
        // to ops while ops work-order pages belong to platform.
        assertEquals("platform", AppPageOwners.owner("/user/orders"));
        assertEquals("platform", AppPageOwners.owner("https://business-two.example/user/"));
        assertEquals("platform", AppPageOwners.owner(ONE));
        assertEquals("shared", AppPageOwners.owner(ONE + "/wechat/callback"));
        assertEquals("ops", AppPageOwners.owner(ONE + "/ops/member/3"));
        assertEquals("platform", AppPageOwners.owner(ONE + "/ops/work-order/3"));
        assertEquals("platform", AppPageOwners.owner(ONE + ":443/m/t/TAG12345678"));
        // An empty owner means no app owns the page, which MainActivity's WebViewClient turns into
        // an external ACTION_VIEW. That covers unknown sections, foreign hosts, port 8443, user
        // info, percent-encoded separators or dot segments, and a raw space.
        for (String url : new String[] {ONE + "/admin/dashboard", ONE + "/ops/unknown", "https://other.example/",
                ONE + ":8443/user", "https://u@business-one.example/user",
                ONE + "/user%2Forders", ONE + "/m/device/a%5Cb", ONE + "/user/%2e%2e/admin", ONE + "/a b"}) {
            assertEquals(url, "", AppPageOwners.owner(url));
        }
    }

    @Test
    public void nfcEntryKeepsTagAndDevicePathsOnly() {
        // Only tag and device paths survive, and an empty trailing query is dropped; extra
        // parameters, a fragment, a foreign host or a tag of a different form give an empty path.
        assertEquals("/m/t/TAG12345678", NfcEntry.path(ONE + "/m/t/TAG12345678"));
        assertEquals("/m/device/D-1", NfcEntry.path(ONE + "/m/device/D-1"));
        assertEquals("/m/device/D-1", NfcEntry.path(ONE + "/m/device/D-1?"));
        for (String url : new String[] {ONE + "/m/device/D1?tag=TAG12345678&x=1", ONE + "/m/t/TAG12345678#a",
                "https://other.example/m/t/TAG12345678", ONE + "/m/t/TAGabc12345"}) {
            assertEquals(url, "", NfcEntry.path(url));
        }
    }

    @Test
    public void siteDomainsMatchExactHostsAndBareTagUrls() {
        // Host matching ignores case but not subdomains and is false for null, while validNfcUrl
        // rejects an upper-case scheme and a fragment.
        assertTrue(SiteDomains.isBusinessHost("BUSINESS-Two.example"));
        assertFalse(SiteDomains.isBusinessHost("www.business-one.example"));
        assertFalse(SiteDomains.isBusinessHost(null));
        assertTrue(SiteDomains.validNfcUrl("https://business-two.example/m/t/TAG12345678"));
        assertFalse(SiteDomains.validNfcUrl("HTTPS://business-one.example/m/t/TAG12345678"));
        assertFalse(SiteDomains.validNfcUrl(ONE + "/m/t/TAG12345678#a"));
    }

    @Test
    public void scanCameraPrimaryIsTheLowestNumericRearId() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The rear camera's id "rear" is not numeric, so no primary is chosen and the profile
        // omits both primary keys while still listing two cameras.
        MainActivityTest.addCamera("front", CameraCharacteristics.LENS_FACING_FRONT);
        MainActivityTest.addCamera("rear", CameraCharacteristics.LENS_FACING_BACK);
        JSONObject none = new JSONObject(ScanCameraProfile.read(RuntimeEnvironment.getApplication()));
        assertEquals(2, none.getJSONArray("cameras").length());
        assertFalse(none.has("primaryCameraId") || none.has("primaryCameraIndex"));

        // Of the new rear ids, "1" is near-infrared and skipped; comparing "10" and "9"
        // numerically gives 9, whereas a string comparison would have picked "10".
        MainActivityTest.addCamera("10", CameraCharacteristics.LENS_FACING_BACK);
        MainActivityTest.addCamera("9", CameraCharacteristics.LENS_FACING_BACK);
        MainActivityTest.addCamera("1", CameraCharacteristics.LENS_FACING_BACK).set(
                CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT,
                CameraMetadata.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_NIR);
        JSONObject profile = new JSONObject(ScanCameraProfile.read(RuntimeEnvironment.getApplication()));
        assertEquals("9", profile.getString("primaryCameraId"));
        JSONArray cameras = profile.getJSONArray("cameras");
        // primaryCameraIndex points into the cameras array at the entry whose id is the primary
        // id.
        assertEquals("9", cameras.getJSONObject(profile.getInt("primaryCameraIndex")).getString("id"));
    }
}
