/*
 * Stand-in for the Facebook Android SDK's GraphRequest (a sign-in service). Facebook's Graph API is
 * played by the answers below: the JSON body given for a path, or no body where none is set.
 */
package com.facebook;

import android.os.Bundle;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class GraphRequest {
    /** Facebook's side: the Graph API's answer for each path. */
    public static final Map<String, JSONObject> answers = new ConcurrentHashMap<String, JSONObject>();

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final String graphPath;
    private final Callback callback;

    /**
     * The token, parameters and method are ignored, so the answer depends only on the path; the
     * real request sends all of them to the Graph API.
     */
    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.graphPath = graphPath;
        this.callback = callback;
    }

    void complete() {
        callback.onCompleted(new GraphResponse(answers.get(graphPath)));
    }
}
