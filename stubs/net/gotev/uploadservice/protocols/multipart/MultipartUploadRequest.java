/*
 * Stand-in for the upload service 4.x (net.gotev:uploadservice), not served: only what APICtrl
 * calls. The parameters go as one multipart POST on a background thread; the answer, or the
 * failure (an HTTP error too), reaches the delegate on the main thread.
 */
package net.gotev.uploadservice.protocols.multipart;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.LifecycleOwner;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.gotev.uploadservice.observer.request.RequestObserverDelegate;

/**
 * Sends the parameters as one multipart POST on a bare thread, not in the library's upload
 * service.
 */
public class MultipartUploadRequest {

    private final String serverUrl;
    private final Map<String, String> parameters = new LinkedHashMap<>();

    public MultipartUploadRequest(Context context, String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public MultipartUploadRequest addParameter(String name, String value) {
        parameters.put(name, value);
        return this;
    }

    /**
     * Unlike the library, this ignores the lifecycle owner, so the delegate is still called after
     * it is destroyed.
     */
    public void subscribe(Context context, LifecycleOwner lifecycleOwner, RequestObserverDelegate delegate) {
        final Handler main = new Handler(Looper.getMainLooper());

        new Thread(() -> {
            try {
                final String response = upload();
                main.post(() -> delegate.onSuccess(context, response));
            } catch(IOException e) {
                main.post(() -> delegate.onError(context, e));
            }
        }).start();
    }

    private String upload() throws IOException {
        final String boundary = UUID.randomUUID().toString();
        final StringBuilder body = new StringBuilder();

        for(Map.Entry<String, String> parameter : parameters.entrySet()) {
            body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"")
                    .append(parameter.getKey()).append("\"\r\n\r\n").append(parameter.getValue()).append("\r\n");
        }
        body.append("--").append(boundary).append("--\r\n");

        final HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try(OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }

        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
