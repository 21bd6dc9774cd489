/*
 * Hosts a WebView that shows a fixed discover page with JavaScript enabled. Links open inside the
 * view, and downloads are handed to another app through ACTION_VIEW. A bridge named Android lets
 * the page's script show toasts. onCreateView must assign the WebView before onStart sets it up,
 * and every onResume loads the page again.
 */
package com.callevel.android.ui;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.callevel.android.MyApplication;

public class DiscoverFragment extends Fragment {
    private WebView webview;

    @Override
    public void onStart() {
        super.onStart();
        webview.getSettings().setJavaScriptEnabled(true);

        webview.setWebViewClient(new WebViewClient());
        webview.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });
        // Page script calls this as Android; only methods marked @JavascriptInterface can be
        // reached from it.
        webview.addJavascriptInterface(new WebAppInterface(getActivity()), "Android");
    }
    @Override
    public void onResume(){
        super.onResume();
        try {
            MyApplication app = (MyApplication) getActivity().getApplication();
            // Errors here are ignored, so the page still loads.
            app.getContentUrls();
        }catch(Exception e){

        }
        webview.loadUrl("http://discover.example/page");
    }
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View ret = inflater.inflate(R.layout.discover_fragment, null);
        webview = ret.findViewById(R.id.webview);
        return ret;
    }
    static class WebAppInterface {
        Context mContext;

        /** Instantiate the interface and set the context */
        WebAppInterface(Context c) {
            // Holds the activity passed in onStart, which the toast uses as its context.
            mContext = c;
        }
        /** Shows the page's text as a toast */
        @JavascriptInterface
        public void showToast(String toast) {
            Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Steps back through the page history, and does nothing when there is none.
     */
    public void back() {
        if (webview.canGoBack())
            webview.goBack();
    }
}
