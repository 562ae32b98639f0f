/*
 * Stand-in for the upload service 4.x (net.gotev:uploadservice), not served: the callbacks that
 * MultipartUploadRequest makes, on the main thread, with the body of the answer.
 */
package net.gotev.uploadservice.observer.request;

import android.content.Context;

public interface RequestObserverDelegate {

    void onSuccess(Context context, String serverResponse);

    void onError(Context context, Throwable exception);
}
