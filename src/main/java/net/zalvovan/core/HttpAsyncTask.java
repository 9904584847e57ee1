/*
 * Runs one JSON POST per instance. execute submits it to the session's pool, and run opens the
 * connection, writes the body, then reads the reply only for status 200. The pool is null before
 * createSession, so execute then throws NullPointerException.
 */
package net.zalvovan.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import net.zalvovan.Configuration;
import net.zalvovan.Log;
import net.zalvovan.Result;
import net.zalvovan.impl.SessionImpl;

import org.json.JSONObject;

/**
 * POSTs a JSON body to the auth or log server on the session thread pool, and hands the listener
 * the response body, or an error Result: 65537 when the server cannot be reached, 65538 for an
 * HTTP status other than 200. The listener is called on a pool thread.
 */
public class HttpAsyncTask implements Runnable {
    private static final String TAG = HttpAsyncTask.class.getName();

    public interface HttpAsyncTaskListener {
        void onReceive(Result result, String response);
    }

    private final String url;
    private final Map<String, Object> body;
    private final HttpAsyncTaskListener listener;

    public HttpAsyncTask(String url, Map<String, Object> body, HttpAsyncTaskListener listener) {
        this.url = url;
        this.body = body;
        this.listener = listener;
    }

    public void execute() {
        SessionImpl.getInstance().getThreadPool().execute(this);
    }

    @Override
    public void run() {
        Result result;
        String response = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Seconds become milliseconds for both timeouts: the default 30 gives 30000 ms to
            // connect and 30000 ms for each read.
            int timeOut = Configuration.getHttpTimeOutSec() * 1000;
            connection.setConnectTimeout(timeOut);
            connection.setReadTimeout(timeOut);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // Closing the stream ends the body before getResponseCode asks for the status.
            try (OutputStream outputStream = connection.getOutputStream()) {
                outputStream.write(new JSONObject(body).toString().getBytes(StandardCharsets.UTF_8));
            }
            // getResponseCode waits for the reply; an unreachable server throws IOException here.
            int status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_OK) {
                try (InputStream inputStream = connection.getInputStream()) {
                    // Reads the whole body as UTF-8.
                    response = new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
                }
                result = new Result(0, "Success");
            } else {
                // A non-200 body is not read, so response stays null.
                result = new Result(65538, "http error. status : " + status + ", url : " + url);
            }
        } catch (IOException e) {
            // This also covers connect and read timeouts and a malformed or null url, since those
            // throw IOException subclasses.
            result = new Result(65537, "network error : " + e + ", url : " + url);
        } finally {
            // Runs on every path; the connection is null only when the URL could not be built or
            // opened.
            if (connection != null) {
                connection.disconnect();
            }
        }
        // The listener runs here on the pool thread, after the connection is closed.
        Log.v(TAG, url + " : " + result + " " + response);
        listener.onReceive(result, response);
    }
}
