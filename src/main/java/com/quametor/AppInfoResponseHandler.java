package com.quametor;

import net.http.client.request.Response;
import net.http.client.request.ResponseCallback;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * Handles the app-info request result.
 */
class AppInfoResponseHandler implements ResponseCallback {
    final AppDetailsDialog dialog;

    AppInfoResponseHandler(AppDetailsDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onResponse(Response response) {
        int responseCode = response.getStatus().getCode();
        AppLog.logDebug(dialog.TAG, "getJson: statusCode: " + responseCode);
        // On 200 the body is buffered once, then parsed from a copy of those bytes and written to
        // the cache under jsonName. This path leaves progressDialog open.
        if (responseCode == 200) {
            ByteArrayOutputStream outputStream = AppDetailsDialog.readStream(dialog, response.getBody());
            AppDetailsDialog.parseAppInfo(dialog, new ByteArrayInputStream(outputStream.toByteArray()));
            AppDetailsDialog.writeToFile(
                    dialog,
                    outputStream,
                    AppDetailsDialog.cachePath(
                            dialog,
                            dialog.jsonName
                    )
            );
            return;
        }

        // Any other status closes the progress dialog without calling listener.onError.
        AppDetailsDialog.dismissSafely(dialog, dialog.progressDialog);
    }

    @Override
    public void onFailure(Throwable e) {
        // Only a transport failure notifies the listener, before the dialog is closed.
        if (dialog.listener != null) {
            dialog.listener.onError();
        }

        AppDetailsDialog.dismissSafely(dialog, dialog.progressDialog);
    }
}
