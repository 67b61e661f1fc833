/*
 * Picks one other app from a JSON list and promotes it in a popup dialog. The constructor shows a
 * progress dialog, then loadAppInfo either reads the list cached under the URL's last path segment
 * or requests it. parseAppInfo filters entries by package and SIM country, shuffles them and hands
 * one to loadPicture, which uses a cached picture or downloads it through AppPicCallback before
 * showPopup builds the dialog. The progress dialog doubles as the go-ahead: showPopup builds
 * nothing once it is gone, and the failure paths end by dismissing it.
 */
package com.quametor;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.telephony.TelephonyManager;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.SerializationException;
import com.kklivewallpaper.cat.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Timer;

import com.badlogic.gdx.Net.HttpRequest;
import com.badlogic.gdx.net.NetJavaImpl;

public class AppShowManager {
    /**
     * May be null; gets onShown once the popup is up and onError when a picture download fails or
     * times out.
     */
    PopupListener listener;
    String tag = "AppShow";
    private Activity activity;
    private String serverUrl = AppConfig.getAppListUrl();
    /**
     * Text after the last '/' of serverUrl, used as the list's cache file name; a URL ending in
     * "/list.json" caches to <cacheDir>/list.json.
     */
    String jsonName = "";
    private String packageName = "";
    /**
     * Applied to both the list and the picture request through setTimeOut, which libGDX reads as
     * milliseconds.
     */
    private int timeout = 3000;
    NetJavaImpl requester = new NetJavaImpl();
    Context context;
    ProgressDialog progressDialog;
    Dialog popupDialog;
    /**
     * Stays "code" unless detectCountry finds a non-empty SIM country; while it is "code",
     * parseAppInfo keeps apps of every country.
     */
    private String country = "code";

    interface PopupListener {
        void onShown();

        void onError();
    }

    /**
     * The progress dialog must be showing before loadAppInfo starts, because showPopup later
     * proceeds only while it is showing. If the activity is finishing or show throws
     * BadTokenException, the constructor returns before any file or network work.
     */
    AppShowManager(Context context, PopupListener listener) {
        activity = (Activity) context;
        this.context = context;
        this.listener = listener;
        packageName = context.getPackageName();
        String[] split = serverUrl.split("/");
        jsonName = split[split.length - 1];
        detectCountry();
        trackEvent("Country", country);
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(this.context.getText(R.string.please_wait));
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new ProgressCancelListener(this));
        if (AppLog.isActivityFinishing(activity)) {
            return;
        }
        try {
            progressDialog.show();
        } catch (WindowManager.BadTokenException e) {
            return;
        }
        AppLog.log(tag, "AppShow: jsonName: " + jsonName);
        loadAppInfo();
    }

    /**
     * Text after the last dot, e.g. "org.example.game" gives "game"; a name with no dot comes back
     * whole. loadPicture derives the picture cache name the same way.
     */
    final String lastSegment(String name) {
        String[] split = name.split("\\.");
        return split[split.length - 1];
    }

    private Drawable loadDrawable(String path) {
        return new BitmapDrawable(context.getResources(), path);
    }

    String cachePath(String name) {
        return context.getCacheDir().getPath() + "/" + name;
    }

    private void loadAppInfo() {
        File file = new File(cachePath(jsonName));
        // the cached list is reused for 12 hours
        if (!file.exists() || System.currentTimeMillis() - file.lastModified() >= 43200000) {
            HttpRequest request = new HttpRequest("GET");
            request.setUrl(serverUrl);
            request.setTimeOut(timeout);
            requester.sendHttpRequest(request, new AppInfoResponseHandler(this));
            return;
        }
        // A cache younger than 12 hours is parsed on the calling thread; if the file is gone by
        // now, openCacheStream yields null and parseAppInfo only dismisses the progress dialog.
        parseAppInfo(openCacheStream(jsonName));
    }

    /**
     * Builds the popup only while progressDialog is still showing, so a progress dialog that was
     * cancelled or dismissed first means the popup never appears.
     */
    void showPopup(AppInfo appInfo) {
        if (AppLog.isActivityFinishing(activity)) {
            return;
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            dismissSafely(progressDialog);
            popupDialog = new Dialog(context);
            popupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            popupDialog.setContentView(R.layout.app_show_popup);
            popupDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            trackEvent("Show", lastSegment(appInfo.pkg));
            TextView textView = (TextView) popupDialog.findViewById(R.id.txt_close);
            Button button = (Button) popupDialog.findViewById(R.id.btn_install);
            Button button2 = (Button) popupDialog.findViewById(R.id.btn_cancel);
            ((ImageView) popupDialog.findViewById(R.id.pkg_icon)).setImageDrawable(appInfo.drawable);
            textView.setOnClickListener(new CloseClickListener(this));
            button.setOnClickListener(new InstallClickListener(this, appInfo));
            button2.setOnClickListener(new CancelButtonListener(this));
            popupDialog.setOnCancelListener(new PopupCancelListener(this));
            // Checked again just before show; when the activity is finishing, the popup is built
            // but never shown and onShown is not called.
            if (AppLog.isActivityFinishing(activity)) {
                return;
            }
            popupDialog.show();
            if (listener != null) {
                listener.onShown();
            }
        }
    }

    /**
     * Expects a "market" string and an "app" array of AppInfo objects. Unparsable JSON or an
     * unparsable entry deletes the cached list so the next load downloads it again; a missing
     * "market" only dismisses the dialog.
     */
    void parseAppInfo(InputStream inputStream) {
        if (inputStream != null) {
            AppLog.log(tag, "readAppInfo ");
            JsonValue jsonData;
            try {
                jsonData = new JsonReader().parse(inputStream);
            } catch (SerializationException e) {
                deleteFile(cachePath(jsonName));
                dismissSafely(progressDialog);
                return;
            }
            String market;
            try {
                market = jsonData.get("market").asString();
            } catch (NullPointerException e) {
                dismissSafely(progressDialog);
                return;
            }
            ArrayList<AppInfo> appInfos = new ArrayList<>();
            Json json = new Json();
            Iterator<JsonValue> it = jsonData.get("app").iterator();
            while (it.hasNext()) {
                JsonValue next = it.next();
                AppInfo appInfo;
                try {
                    appInfo = json.fromJson(AppInfo.class, next.toString());
                } catch (SerializationException e) {
                    deleteFile(cachePath(jsonName));
                    dismissSafely(progressDialog);
                    return;
                } catch (RuntimeException e) {
                    deleteFile(cachePath(jsonName));
                    dismissSafely(progressDialog);
                    return;
                } catch (Exception e) {
                    dismissSafely(progressDialog);
                    return;
                }
                appInfo.market = market;
                AppLog.log(tag, "readAppInfo market: " + market + " pkg: " + appInfo.pkg);
                AppLog.log(tag, "readAppInfo country: " + appInfo.country + " local: " + country);
                // Own package is never offered. Otherwise an app is kept when no SIM country was
                // found, when its country list is null or holds "", or when it holds the local
                // code: local "fr" keeps ["fr","de"] but not ["us"].
                if (!appInfo.pkg.equals(packageName)) {
                    if (country.equals("code") || containsCountry(appInfo.country, "") || containsCountry(appInfo.country, country)) {
                        appInfos.add(appInfo);
                    }
                }
            }
            // no app matches the country, so any other app may be shown
            if (appInfos.size() == 0) {
                // Every entry already parsed in the first pass to get here, so the same strings
                // are parsed again with only the own-package rule applied.
                it = jsonData.get("app").iterator();
                while (it.hasNext()) {
                    AppInfo appInfo = json.fromJson(AppInfo.class, it.next().toString());
                    appInfo.market = market;
                    if (!appInfo.pkg.equals(packageName)) {
                        appInfos.add(appInfo);
                    }
                }
            }
            if (appInfos.size() > 0) {
                // Shuffle then index 0 picks one candidate at random; with three candidates each
                // has a one-in-three chance.
                Collections.shuffle(appInfos);
                loadPicture(appInfos.get(0));
                return;
            }
            // Only this app's own package was listed, or the list was empty.
            dismissSafely(progressDialog);
        } else {
            dismissSafely(progressDialog);
        }
    }

    /**
     * Either dialog may be null or already closed; dismissSafely handles both.
     */
    public void dismissAll() {
        dismissSafely(progressDialog);
        dismissSafely(popupDialog);
    }

    /**
     * A null list matches every code. Otherwise an exact, case-sensitive match is required, which
     * is why detectCountry lowercases the SIM code.
     */
    private boolean containsCountry(String[] countries, String code) {
        if (countries == null) {
            return true;
        }
        for (String entry : countries) {
            if (entry.equals(code)) {
                AppLog.log(tag, " country: " + entry);
                return true;
            }
        }
        return false;
    }

    private boolean deleteFile(String path) {
        File file = new File(path);
        if (file.exists()) {
            file.delete();
            return true;
        }
        return false;
    }

    /**
     * The picture file is named by the package's last dot segment, e.g. "com.example.puzzle" uses
     * <cacheDir>/puzzle. A cached picture is shown through a Timer after 1000 ms, on the Timer's
     * own thread; otherwise AppPicCallback downloads it, writes that same file and shows the
     * popup.
     */
    private void loadPicture(AppInfo appInfo) {
        String[] split = appInfo.pkg.split("\\.");
        String picName = split[split.length - 1];
        if (new File(cachePath(picName)).exists()) {
            AppLog.log(tag, "getPic: " + cachePath(picName));
            appInfo.drawable = loadDrawable(cachePath(picName));
            new Timer().schedule(new ShowPopupTask(this, appInfo), 1000);
            return;
        }
        HttpRequest request = new HttpRequest("GET");
        request.setUrl(appInfo.url);
        AppLog.log(tag, "getPic: picUrl: " + appInfo.url);
        request.setTimeOut(timeout);
        requester.sendHttpRequest(request, new AppPicCallback(this, appInfo, picName));
    }

    /**
     * Returns null instead of throwing when the file is absent; parseAppInfo treats null as
     * nothing to show.
     */
    private InputStream openCacheStream(String name) {
        InputStream inputStream;
        try {
            inputStream = new FileInputStream(cachePath(name));
        } catch (FileNotFoundException e) {
            inputStream = null;
        }
        return inputStream;
    }

    Drawable decodeDrawableFromStream(InputStream inputStream) {
        return new BitmapDrawable(context.getResources(), inputStream);
    }

    /**
     * Overwrites path with the whole buffer; a null buffer writes nothing. I/O errors are
     * swallowed, so the caller gets no signal whether the file was written.
     */
    void writeToFile(ByteArrayOutputStream byteArrayOutputStream, String path) {
        if (byteArrayOutputStream != null) {
            try {
                File file = new File(path);
                FileOutputStream fileOutputStream = null;
                try {
                    fileOutputStream = new FileOutputStream(file);
                    byteArrayOutputStream.writeTo(fileOutputStream);
                    fileOutputStream.flush();
                    try {
                        fileOutputStream.close();
                        byteArrayOutputStream.close();
                    } catch (IOException e) {
                    }
                } catch (FileNotFoundException e) {
                    if (fileOutputStream != null) {
                        fileOutputStream.close();
                    }
                    if (byteArrayOutputStream != null) {
                        try {
                            byteArrayOutputStream.close();
                        } catch (IOException e2) {
                        }
                    }
                } catch (IOException e) {
                    if (fileOutputStream != null) {
                        fileOutputStream.close();
                    }
                    if (byteArrayOutputStream != null) {
                        try {
                            byteArrayOutputStream.close();
                        } catch (IOException e2) {
                        }
                    }
                } catch (Throwable th) {
                    if (fileOutputStream != null) {
                        fileOutputStream.close();
                    }
                    if (byteArrayOutputStream != null) {
                        byteArrayOutputStream.close();
                    }
                    throw th;
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Copies the stream into memory in 1024-byte chunks until read returns -1, then closes it. A
     * null stream gives null, a socket timeout calls onError, and any other I/O error returns the
     * bytes read so far.
     */
    ByteArrayOutputStream readStream(InputStream inputStream) {
        ByteArrayOutputStream byteArrayOutputStream;
        if (inputStream != null) {
            byteArrayOutputStream = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[1024];
                while (true) {
                    int read = inputStream.read(buffer);
                    if (read > -1) {
                        byteArrayOutputStream.write(buffer, 0, read);
                    } else {
                        byteArrayOutputStream.flush();
                        try {
                            inputStream.close();
                            break;
                        } catch (IOException e) {
                            break;
                        }
                    }
                }
            } catch (SocketTimeoutException e) {
                if (listener != null) {
                    listener.onError();
                }
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException e2) {
                    return byteArrayOutputStream;
                }
                // a timed-out read yields no data
                return null;
            } catch (IOException e) {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e2) {
                    }
                }
            } catch (Throwable th) {
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    throw th;
                } catch (IOException e) {
                    return byteArrayOutputStream;
                }
            }
        } else {
            byteArrayOutputStream = null;
        }
        return byteArrayOutputStream;
    }

    void trackEvent(String event, String value) {
    }

    /**
     * Does nothing while the activity is finishing, and it swallows exceptions from dismiss, such
     * as a window already detached; Errors still propagate.
     */
    void dismissSafely(Dialog dialog) {
        if (AppLog.isActivityFinishing(activity)) {
            return;
        }
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
        } catch (Throwable th) {
            throw th;
        }
    }

    /**
     * Reads the SIM country ISO code from the phone service and lowercases it, so "FR" becomes
     * "fr"; an empty code or any exception leaves country at "code".
     */
    private void detectCountry() {
        try {
            String simCountryIso = ((TelephonyManager) activity.getSystemService("phone")).getSimCountryIso();
            if (!simCountryIso.equals("")) {
                country = simCountryIso.toLowerCase();
            }
        } catch (Exception e) {
        }
    }
}
