/*
 * Callback for a command result, with the JSON response on success.
 */
package com.tortador.cameraboard.listener;

import org.json.JSONObject;

public interface CmdResultListener {
    void onSuccess(JSONObject response);
    void onFailed();
}
