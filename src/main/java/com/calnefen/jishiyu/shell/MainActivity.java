package com.calnefen.jishiyu.shell;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The app's start: shows the business site in a WebView and joins it to NFC tags, the back key,
 * links and the page calls of window.JishiyuShell.
 */
public class MainActivity extends Activity {
    static final String SITE = "https://business-one.example";
    private WebView web;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        web = (WebView) getLayoutInflater().inflate(R.layout.activity_main, null);
        setContentView(web);
        web.getSettings().setJavaScriptEnabled(true);
        web.addJavascriptInterface(this, "JishiyuShell");
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!AppPageOwners.owner(url).isEmpty()) return false;
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return true;
            }
        });
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] {Manifest.permission.CAMERA}, 0);
        }
        // An NFC tag's URL opens the path that NfcEntry gives; a missing or rejected URL opens Home.
        String path = NfcEntry.path(getIntent().getDataString());
        web.loadUrl(SITE + (path.isEmpty() ? "/" : path));
    }

    @Override
    public void onBackPressed() {
        String parent = PageHierarchy.parent(web.getUrl());
        if (parent == null) super.onBackPressed();
        else web.loadUrl(SITE + parent);
    }

    @JavascriptInterface
    public String scanCameraProfile() {
        return ScanCameraProfile.read(this);
    }

    @JavascriptInterface
    public boolean validNfcUrl(String value) {
        return SiteDomains.validNfcUrl(value);
    }
}
