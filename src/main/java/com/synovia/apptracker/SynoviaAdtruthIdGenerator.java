/*
 * Produces a fingerprint identifier by running a browser script in an off-screen WebView and then
 * sending its output to a server URL, blocking the calling thread until that exchange ends or
 * times out. getAdtruthFingerprintId posts the WebView setup to the main thread. There the
 * embedded script gathers browser properties and hands them back through the Payload bridge into
 * mPayload. When that page finishes, the WebViewClient builds a return URL carrying the device
 * name, Android ID and payload, then loads it with the payload also in an FPDATA header. Pages can
 * fill mFingerprintId and mTdl through the GenerateFingerprint bridge, and a CountDownLatch shared
 * with the waiting caller signals the end.
 */
package com.synovia.apptracker;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class SynoviaAdtruthIdGenerator {
    private static final SynoviaLogger log = SynoviaLogger.getLogger();
    /**
     * Upper bound on how long the calling thread waits on the latch before reading whatever
     * results the bridges have stored.
     */
    private static final int ADTRUTH_TIMEOUT = 30; // seconds
    /**
     * Used as the base URL of the script page, so onPageFinished sees a URL containing this marker
     * for the first stage and can tell it apart from the return URL.
     */
    private static final String ADTRUTH_PAYLOAD_MARKER = "myapp://fingerprint.example/";
    /**
     * Request header name under which the payload is sent a second time, alongside the payload
     * query parameter, when the return URL is loaded.
     */
    private static final String ADTRUTH_FINGERPRINT_HEADER = "FPDATA";
    /**
     * JavaScript-visible name of RetreiveIdScriptInterface, so a page calls
     * GenerateFingerprint.publishFingerprintId and GenerateFingerprint.publishTDL.
     */
    private static final String FINGERPRINT_ID_JAVASCRIPT_INTERFACE = "GenerateFingerprint";
    private static final String PAYLOAD_JAVASCRIPT_INTERFACE = "Payload";
    private static final String PAYLOAD_SCRIPT = "<HTML>" +
            "<script type=\"text/javascript\">" +
            "(function(){" +
            "function c(b){try{if(navigator.plugins&&navigator.plugins.length)for(var d=0;d<navigator.plugins.length;d++){var a=navigator.plugins[d];" +
            "if(0<=a.name.indexOf(b))return a.name+(a.description?\"|\"+a.description:\"\")}}catch(c){}return\"\"}function p(){" +
            "for(var b=new Date,d=new Date,a=[function(){return\"TF1\"},function(){return\"015\"},function(){return ScriptEngineMajorVersion()}," +
            "function(){return ScriptEngineMinorVersion()},function(){return ScriptEngineBuildVersion()}," +
            "function(){return e(\"{7790769C-0471-11D2-AF11-00C04FA35D02}\")},function(){return e(\"{89820200-ECBD-11CF-8B85-00AA005B4340}\")}," +
            "function(){return e(\"{283807B5-2C60-11D0-A31D-00AA00B92C03}\")},function(){return e(\"{4F216970-C90C-11D1-B5C7-0000F8051515}\")}," +
            "function(){return e(\"{44BBA848-CC51-11CF-AAFA-00AA00B6015C}\")},function(){return e(\"{9381D8F2-0288-11D0-9501-00AA00B911A5}\")}," +
            "function(){return e(\"{4F216970-C90C-11D1-B5C7-0000F8051515}\")},function(){return e(\"{5A8D6EE0-3E18-11D0-821E-444553540000}\")}," +
            "function(){return e(\"{89820200-ECBD-11CF-8B85-00AA005B4383}\")},function(){return e(\"{08B0E5C0-4FCB-11CF-AAA5-00401C608555}\")}," +
            "function(){return e(\"{45EA75A0-A269-11D1-B5BF-0000F8051515}\")},function(){return e(\"{DE5AED00-A4BF-11D1-9948-00C04F98BBC9}\")}," +
            "function(){return e(\"{22D6F312-B0F6-11D0-94AB-0080C74C7E95}\")},function(){return e(\"{44BBA842-CC51-11CF-AAFA-00AA00B6015B}\")}," +
            "function(){return e(\"{3AF36230-A269-11D1-B5BF-0000F8051515}\")},function(){return e(\"{44BBA840-CC51-11CF-AAFA-00AA00B6015C}\")}," +
            "function(){return e(\"{CC2A9BA0-3BDD-11D0-821E-444553540000}\")},function(){return e(\"{08B0E5C0-4FCB-11CF-AAA5-00401C608500}\")}," +
            "function(){return eval(\"navigator.appCodeName\")},function(){return eval(\"navigator.appName\")}," +
            "function(){return eval(\"navigator.appVersion\")},function(){return q([\"navigator.productSub\",\"navigator.appMinorVersion\"])}," +
            "function(){return eval(\"navigator.browserLanguage\")},function(){return eval(\"navigator.cookieEnabled\")}," +
            "function(){return q([\"navigator.oscpu\",\"navigator.cpuClass\"])},function(){return eval(\"navigator.onLine\")}," +
            "function(){return eval(\"navigator.platform\")},function(){return eval(\"navigator.systemLanguage\")}," +
            "function(){return eval(\"navigator.userAgent\")},function(){return q([\"navigator.language\",\"navigator.userLanguage\"])}," +
            "function(){return eval(\"document.defaultCharset\")},function(){return eval(\"document.domain\")}," +
            "function(){return eval(\"screen.deviceXDPI\")},function(){return eval(\"screen.deviceYDPI\")}," +
            "function(){return eval(\"screen.fontSmoothingEnabled\")},function(){return eval(\"screen.updateInterval\")}," +
            "function(){return 0!==Math.abs(k-m)},function(){return t(b)},function(){return\"@UTC@\"},function(){var a=0,a=0;t(b)&&(a=Math.abs(k-m));" +
            "return a=-(b.getTimezoneOffset()+a)/60},function(){return(new Date(2005,5,7,21,33,44,888)).toLocaleString()}," +
            "function(){return eval(\"screen.width\")},function(){return eval(\"screen.height\")}," +
            "function(){return h.Acrobat},function(){return h.Flash},function(){return h.QuickTime}," +
            "function(){return h[\"Java Plug-in\"]},function(){return h.Director},function(){return h.Office}," +
            "function(){return(new Date).getTime()-d.getTime()},function(){return k},function(){return m}," +
            "function(){return b.toLocaleString()},function(){return eval(\"screen.colorDepth\")}," +
            "function(){return eval(\"window.screen.availWidth\")},function(){return eval(\"window.screen.availHeight\")}," +
            "function(){return eval(\"window.screen.availLeft\")},function(){return eval(\"window.screen.availTop\")}," +
            "function(){return c(\"Acrobat\")},function(){return c(\"Adobe SVG\")},function(){return c(\"Authorware\")}," +
            "function(){return c(\"Citrix ICA\")},function(){return c(\"Director\")},function(){return c(\"Flash\")}," +
            "function(){return c(\"MapGuide\")},function(){return c(\"MetaStream\")},function(){return c(\"PDFViewer\")}," +
            "function(){return c(\"QuickTime\")},function(){return c(\"RealOne\")},function(){return c(\"RealPlayer Enterprise\")}," +
            "function(){return c(\"RealPlayer Plugin\")},function(){return c(\"Seagate Software Report\")},function(){return c(\"Silverlight\")}," +
            "function(){return c(\"Windows Media\")},function(){return c(\"iPIX\")},function(){return c(\"nppdf.so\")}," +
            "function(){var a=document.createElement(\"span\");a.innerHTML=\"&nbsp;\";a.style.position=\"absolute\";a.style.left=\"-9999px\";" +
            "document.body.appendChild(a);var b=a.offsetHeight;document.body.removeChild(a);return b}]," +
            "i=\"Acrobat;Flash;QuickTime;Java Plug-in;Director;Office\".split(\";\"),j=0;j<i.length;j++){var l=i[j],f=h," +
            "v=l,g=l,l=\"\";try{if(navigator.plugins&&navigator.plugins.length)for(var u=RegExp(g+\".* ([0-9._]+)\"),g=0;g<navigator.plugins.length;g++)" +
            "{var o=u.exec(navigator.plugins[g].name);null===o&&(o=u.exec(navigator.plugins[g].description));o&&(l=o[1])}" +
            "else if(window.ActiveXObject&&r[g])try{var p=new ActiveXObject(r[g][0]),l=r[g][1](p)}catch(x){l=\"\"}}catch(w){l=w.message}f[v]=l}i=\"\";" +
            "for(j=0;j<a.length;j++){var n;try{n=a[j](this)}catch(y){n=\"\"}i+=escape(n);i+=\";\"}var a=i,s;n=escape(\"@UTC@\");i=(new Date).getTime();" +
            "\"boolean\"!==typeof s&&(s=!1);for(j=!0;0<=(f=a.indexOf(n))&&(s||j);)a=a.substr(0,f)+i+a.substr(f+n.length),j=!1;return a}" +
            "function t(b){var d=Math.min(k,m);return 0!==Math.abs(k-m)&&b.getTimezoneOffset()===d}" +
            "function q(b){for(var d=0;d<b.length;d++)try{var a=eval(b[d]);if(a)return a}catch(c){}return\"\"}" +
            "function e(b){var d=\"\";try{\"undefined\"!==typeof f.a.getComponentVersion&&(d=f.a.getComponentVersion(b,\"ComponentID\"))}" +
            "catch(a){b=a.message.length,d=escape(a.message.substr(0,40<b?40:b))}return d}" +
            "var f={},k=(new Date(2005,0,15)).getTimezoneOffset(),m=(new Date(2005,6,15)).getTimezoneOffset(),h=[]," +
            "r={Flash:[\"ShockwaveFlash.ShockwaveFlash\",function(b){return b.getVariable(\"$version\")}],Director:[\"SWCtl.SWCtl\"," +
            "function(b){return b.ShockwaveVersion(\"\")}]};try{f.a=document.createElement(\"span\"),\"undefined\"!==typeof f.a.addBehavior&&" +
            "f.a.addBehavior(\"#default#clientCaps\")}catch(x){}" +
            "h={};f.collect=function(b){try{if(!b)return p();var d;a:{var a;try{a=document.getElementById(b)}catch(c){}if(null===a||\"undefined\"===typeof a)" +
            "try{a=document.getElementsByName(b)[0]}catch(e){}if(null===a||\"undefined\"===typeof a)for(var f=0;f<document.forms.length;f++)for(var h=document.forms[f]," +
            "k=0;k<h.elements.length;k++){var g=h[k];if(g.name===b||g.id===b){d=g;break a}}d=a}if(null!==d)try{d.value=p()}catch(m){d.value=escape(m.message)}}" +
            "catch(o){}};" +
            "window.fortyone=f})();" +
            "</script>" +
            "<BODY>" +
            "  <script type=\"text/javascript\">" +
            "function returnPayload(payload) {" +
            PAYLOAD_JAVASCRIPT_INTERFACE + ".publishPayload(payload);" +
            "}" +
            "</script>" +
            "<script>" +
            "var payload = fortyone.collect();" +
            "returnPayload(payload);" +
            "</script>" +
            "<BODY>" +
            "</HTML>";
    /**
     * Full return URL built in the first stage. onPageFinished recognizes the second stage by
     * checking that the finished URL contains this exact string.
     */
    private String mAppTrackerReturnPayloadUrl;
    /**
     * Written by the Payload bridge on the WebView's JavaScript thread and read on the main thread
     * in onPageFinished. Fields are not reset between calls, so a later call on the same instance
     * starts with values from an earlier one.
     */
    private String mPayload;
    private String mFingerprintId;
    private String mTdl;

    // Capitalize
    private String capitalize(String s) {
        // Null and empty input both give an empty string, so the caller never has to check for
        // null.
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            // Only the first character changes, for example "acme" becomes "Acme" and the rest of
            // the string is kept as is.
            return Character.toUpperCase(first) + s.substring(1);
        }
    } // End of capitalize

    // Get Device Name
    private String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The prefix match is case-sensitive. With manufacturer "acme", model "acme X1" is
        // returned unchanged, while model "X1" gives "Acme X1".
        if (model.startsWith(manufacturer)) {
            return model;
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    } // End of getDeviceName

    // Get completed AppTracker Device ID url for making the final call that returns the payload
    private String getAdtruthScriptTestUrl(final Context ctx, final String returnUrl) {
        // Stays empty if encoding fails. The caller treats an empty URL as a fingerprint failure
        // and releases the latch.
        String url = "";
        try {
            // Append device name for adtruth testing
            StringBuilder urlSb = new StringBuilder()
                    .append(returnUrl)
                    .append("?")
                    .append("deviceName=").append(URLEncoder.encode(getDeviceName(), "UTF-8"))
                    .append("&androidID=").append(URLEncoder.encode( // Append device id for adtruth testing
                            Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID),
                            "UTF-8"))
                    .append("&payload=").append(URLEncoder.encode(mPayload, "UTF-8"));
                // Result has the form returnUrl?deviceName=...&androidID=...&payload=..., with
                // each value form-encoded, so "Acme X1" is sent as "Acme+X1". mPayload must
                // already be set by the Payload bridge before this runs.
                url = urlSb.toString();
        } catch (UnsupportedEncodingException e) {  }

        return url;
    } // End of getAdtruthScriptTestUrl

    // Blocking webview fingerprint id retrieval call
    @TargetApi(Build.VERSION_CODES.FROYO )
    @SuppressLint("SetJavaScriptEnabled")
    public Map<String, String> getAdtruthFingerprintId(final Context ctx, final String apptrackerAdtruthUrl)
            throws IllegalStateException {
        // Stays null on bad arguments or when no fingerprint id arrives before the timeout, so
        // callers must handle a null map.
        Map<String, String> results = null;
        if (ctx == null || TextUtils.isEmpty(apptrackerAdtruthUrl)) {
            log.e(SynoviaAppTracker.TAG, "Adtruth fingerprinting init fail");
        } else {
            // WebView objects must be created and used on the main thread, so all WebView work is
            // posted there while this thread only waits. Calling this method from the main thread
            // would keep the posted work from running until the wait ends.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            // Single count: whichever onPageFinished branch finishes the flow, success or abort,
            // releases the waiting caller.
            final CountDownLatch latch = new CountDownLatch(1);
            // Requires API level 8 or later
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                // Launch webview and load script which will callback to javascript receiver
                        final WebView webView = new WebView(ctx);

                        webView.getSettings().setJavaScriptEnabled(true);
                        // Both bridges are registered before any page loads, so the script page
                        // and the later return page can each reach their interface.
                        webView.addJavascriptInterface(new PayloadScriptInterface(), PAYLOAD_JAVASCRIPT_INTERFACE);
                        webView.addJavascriptInterface(new RetreiveIdScriptInterface(), FINGERPRINT_ID_JAVASCRIPT_INTERFACE);
                        webView.setWebViewClient(new WebViewClient() {
                            @Override
                            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                log.d(SynoviaAppTracker.TAG, "shouldOverrideUrlLoading: " + url);
                                // Returning false lets the WebView follow navigations itself, so
                                // redirects stay inside this WebView and keep reaching
                                // onPageFinished.
                                return false;
                            }

                            // At end of page, either use shim returned from fingerprint call to get final payload
                            // or use payload to complete fingerprint call
                            @Override
                            public void onPageFinished(WebView view, String url) {
                                log.d(SynoviaAppTracker.TAG, "onPageFinished: " + url);
                                super.onPageFinished(view, url);
                                // First stage: the script page has finished and its payload has
                                // arrived. If the script page finishes before publishPayload runs,
                                // mPayload is empty and control falls to the abort branch.
                                if (url.contains(ADTRUTH_PAYLOAD_MARKER) && !TextUtils.isEmpty(mPayload)) {
                                    // Last step is to make url call containing payload shim to receive final tracker id
                                    mAppTrackerReturnPayloadUrl = getAdtruthScriptTestUrl(ctx, apptrackerAdtruthUrl);
                                    if (!TextUtils.isEmpty(mAppTrackerReturnPayloadUrl)) {
                                        log.d(SynoviaAppTracker.TAG, "onPageFinished: Returning to: " + mAppTrackerReturnPayloadUrl);

                                        Map<String, String> fpDataHeader = new HashMap<String, String>();
                                        fpDataHeader.put(ADTRUTH_FINGERPRINT_HEADER, mPayload);
                                        // Second stage: the return page loads in the same WebView,
                                        // and the GenerateFingerprint bridge stays available to it
                                        // for publishing the id and TDL.
                                        webView.loadUrl(mAppTrackerReturnPayloadUrl, fpDataHeader);
                                    } else {
                                        log.e(SynoviaAppTracker.TAG, "Adtruth: Fingerprint failure");
                                        latch.countDown();
                                    }
                                } else if (!TextUtils.isEmpty(mAppTrackerReturnPayloadUrl) &&
                                    url.contains(mAppTrackerReturnPayloadUrl) &&
                                        !TextUtils.isEmpty(mFingerprintId)) {
                                    // Done
                                    log.d(SynoviaAppTracker.TAG, "Adtruth: Completed");
                                    latch.countDown();
                                } else {
                                    log.e(SynoviaAppTracker.TAG,
                                            "Adtruth: Fingerprint payload abort");
                                    latch.countDown();
                                }
                            } //onPageFinished
                        });
                        // Load the fingerprint script with the payload marker as base URL
                        webView.loadDataWithBaseURL(ADTRUTH_PAYLOAD_MARKER, PAYLOAD_SCRIPT, "text/html", "utf-8", null);
                    }
                };
                //start on main thread
                mainHandler.post(myRunnable);

                try { // Wait for the webview flow to finish or time out
                    // The boolean result is not checked, so a timeout and a completed flow both
                    // continue to the result check below.
                    latch.await(ADTRUTH_TIMEOUT, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    log.e(SynoviaAppTracker.TAG, "Adtruth: Timeout");
                }
                // Success is judged only by mFingerprintId. mTdl is put in the map as published,
                // and it may be null if publishTDL was never called.
                if (!TextUtils.isEmpty(mFingerprintId)) {
                    results = new HashMap<String, String>();
                    results.put(SynoviaEvent.EventFields.FINGERPRINT.field(), mFingerprintId);
                    results.put(SynoviaEvent.EventFields.TDL.field(), mTdl);
                }
            } else {
                // Reached only on platform versions below API level 8.
                throw new IllegalStateException("SDK version not supported");
            } //sdk version
        } //valid init params

        return results;
    } // End of getAdtruthFingerprintId

    // Use to capture the payload produced by the script
    private class PayloadScriptInterface {
        /**
         * From API level 17, only methods marked with this annotation can be called from page
         * JavaScript. The call runs on a WebView background thread, not the main thread.
         */
        @JavascriptInterface
        public void publishPayload(String payload) {
            log.d(SynoviaAppTracker.TAG, "Payload: " + payload);
            // Overwrites any earlier value. The last publish before onPageFinished is the one sent
            // to the return URL.
            mPayload = payload;
        }

    } // End of PayloadScriptInterface

    // Use to capture the script results and store it for app tracker usage
    class RetreiveIdScriptInterface {
        @JavascriptInterface
        public void publishFingerprintId(String fingerprintId) {
            log.d(SynoviaAppTracker.TAG, "FingerprintId: " + fingerprintId);
            // Read by onPageFinished to decide success and by the waiting caller to build the
            // result map.
            mFingerprintId = fingerprintId;
        }

        @JavascriptInterface
        public void publishTDL(String tdl) {
            log.d(SynoviaAppTracker.TAG, "FingerprintTDL: " + tdl);
            // Stored separately from the id. It is returned under the TDL field but does not
            // affect whether the flow counts as complete.
            mTdl = tdl;
        }
    } // End of RetreiveIdScriptInterface

} // End of SynoviaAdtruthIdGenerator
