/*
 * Shows one page in a WebView built in code, with no layout file: the intent's "url" extra is
 * appended to the gateway's base address.
 */
package com.norridex.NorriDexDoctor.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

/**
 * 网页：显示 url 所指的页面
 */
public class WebActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl("https://gateway.example/" + getIntent().getStringExtra("url"));
    }
}
