/*
 * Fetches the picture for one chosen app: on status 200 it buffers the body, decodes it into the
 * app's drawable, caches it under picName and posts showPopup to the UI thread. Any other status,
 * an unreadable body or a transport failure closes the progress dialog, and a transport failure
 * also reports onError.
 */
package com.quametor;

import android.app.Activity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import com.badlogic.gdx.Net.HttpResponse;
import com.badlogic.gdx.Net.HttpResponseListener;

class AppPicCallback implements HttpResponseListener {
    final AppShowManager owner;
    final AppInfo info;
    final String picName;

    AppPicCallback(AppShowManager appShowManager, AppInfo appInfo, String picName) {
        this.owner = appShowManager;
        this.info = appInfo;
        this.picName = picName;
    }

    @Override
    public void handleHttpResponse(HttpResponse response) {
        int statusCode = response.getStatus().getStatusCode();
        AppLog.log(this.owner.tag, "getPic: statusCode: " + statusCode);
        if (statusCode == 200) {
            // readStream returns null for a null stream or a timed-out read, so there is nothing
            // to decode or cache.
            ByteArrayOutputStream outputStream = this.owner.readStream(response.getResultAsStream());
            if (outputStream == null) {
                this.owner.dismissSafely(this.owner.progressDialog);
                return;
            }
            this.info.drawable = this.owner.decodeDrawableFromStream(new ByteArrayInputStream(outputStream.toByteArray()));
            // Cached under picName so the next loadPicture for this package finds the file and
            // skips the download.
            this.owner.writeToFile(outputStream, this.owner.cachePath(this.picName));
            // showPopup builds dialogs, so it runs on the main thread and this thread returns.
            ((Activity) this.owner.context).runOnUiThread(() -> this.owner.showPopup(this.info));
            return;
        }
        this.owner.dismissSafely(this.owner.progressDialog);
    }

    @Override
    public void failed(Throwable error) {
        // Transport errors such as a timeout or an unreachable host arrive here instead of in
        // handleHttpResponse.
        if (this.owner.listener != null) {
            this.owner.listener.onError();
        }
        this.owner.dismissSafely(this.owner.progressDialog);
    }

    @Override
    public void cancelled() {
    }
}
