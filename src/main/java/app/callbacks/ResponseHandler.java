/*
 * Callback contract receiving a parsed JSON body together with an e4_2 response.
 */
package app.callbacks;

import com.onesignal.e4_2;

import org.json.JSONObject;

public interface ResponseHandler {
    void handleResponse(JSONObject json, e4_2 response);
}
