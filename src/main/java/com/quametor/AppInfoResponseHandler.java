/*
 * Handles the app-info JSON download for an AppShowManager. A 200 reply is parsed and cached. Any
 * other status or a network failure closes the progress dialog, and a failure also tells the popup
 * listener of an error.
 */
package com.quametor;

import com.badlogic.gdx.Net.HttpResponse;
import com.badlogic.gdx.Net.HttpResponseListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

class AppInfoResponseHandler implements HttpResponseListener {
    final AppShowManager dialog;

    AppInfoResponseHandler(AppShowManager dialog) {
        this.dialog = dialog;
    }

    @Override
    public void handleHttpResponse(HttpResponse response) {
        int responseCode = response.getStatus().getStatusCode();
        AppLog.logDebug(dialog.tag, "getJson: statusCode: " + responseCode);
        if (responseCode == 200) {
            // The body is buffered once, so the same bytes feed both the parser and the cache file
            // named jsonName.
            ByteArrayOutputStream outputStream = dialog.readStream(response.getResultAsStream());
            dialog.parseAppInfo(new ByteArrayInputStream(outputStream.toByteArray()));
            dialog.writeToFile(
                    outputStream,
                    dialog.cachePath(
                            dialog.jsonName
                    )
            );
            // Returning here leaves progressDialog as it is on the success path.
            return;
        }

        dialog.dismissSafely(dialog.progressDialog);
    }

    @Override
    public void failed(Throwable e) {
        if (dialog.listener != null) {
            dialog.listener.onError();
        }

        dialog.dismissSafely(dialog.progressDialog);
    }

    @Override
    public void cancelled() {
    }
}
