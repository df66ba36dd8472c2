/*
 * Web view for networked apps that sends page-load failures to the hosting NetMobileActivity and
 * loads HTML pages bundled in assets. initialize() installs a WadeWebViewClient whose event object
 * forwards loadingError by casting wademobile to NetMobileActivity and the view to NetWebView, so
 * this view must be hosted by that activity. loadAssetHtml checks that the asset exists before
 * loading its file URL.
 */
package com.sylaza.mobile.frame.net;

import android.webkit.WebView;

import com.sylaza.mobile.common.MobileException;
import com.sylaza.mobile.frame.IWadeMobile;
import com.sylaza.mobile.frame.WadeWebView;
import com.sylaza.mobile.frame.activity.NetMobileActivity;
import com.sylaza.mobile.frame.client.WadeWebViewClient;
import com.sylaza.mobile.frame.event.impl.NetWebViewEvent;

import java.io.InputStream;

/**
 * 联网应用webview
 */
public class NetWebView extends WadeWebView {

    /**
     * 构造函数
     * @param wademobile
     */
    public NetWebView(IWadeMobile wademobile) {
        super(wademobile);
    }

    @Override
    protected void initialize() {
        WadeWebViewClient webViewClient = new WadeWebViewClient(wademobile, new NetWebViewEvent(wademobile) {
            @Override
            public void loadingError(WebView webView, int errorCode, String description,
                    String failingUrl) {
                ((NetMobileActivity) wademobile).loadingError(((NetWebView) webView), errorCode, description,
                        failingUrl);
            }
        });
        setWebViewClient(webViewClient);
    }

    /**
     * 加载assets html
     * @param assetHtml
     */
    public void loadAssetHtml(String assetHtml) {
        // Opening and closing the stream only tests that the asset exists; on failure an inline
        // error page naming the file is shown and a MobileException is thrown, so loadUrl is never
        // reached.
        try {
            InputStream temp = context.getAssets().open(assetHtml);
            temp.close();
        } catch (Exception e) {
            // Setting UTF-8 as default encoding lets the inline error page's Chinese text render
            // correctly.
            getSettings().setDefaultTextEncodingName("UTF-8");
            loadData("<h1>文件" + assetHtml + "不存在</h1>", "text/html; charset=UTF-8", "UTF-8");
            throw new MobileException(assetHtml + "不存在");
        }
        final String htmlPath = "file:///android_asset/" + assetHtml;
        loadUrl(htmlPath);
    }
}
