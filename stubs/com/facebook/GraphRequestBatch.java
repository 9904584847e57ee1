/*
 * Stand-in for the Facebook Android SDK's GraphRequestBatch (a sign-in service): its requests
 * complete on the main looper, as the real ones do.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class GraphRequestBatch {
    private final List<GraphRequest> requests = new ArrayList<GraphRequest>();
    /** The stand-in answers at once, so it has no time-out to keep. */
    public void setTimeout(int timeoutInMilliseconds) {
    }

    public boolean add(GraphRequest request) {
        return requests.add(request);
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (GraphRequest request : requests) {
                    request.complete();
                }
            }
        });
    }
}
