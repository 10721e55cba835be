package com.tortador.cameraboard.controller;

import com.ralretia.TachApplication;
import com.tortador.cameraboard.listener.CmdResultListener;
import com.tortador.cameraboard.listener.OnReceiveDataListener;
import com.tortador.cameraboard.model.AwlinkVersionInfo;
import com.tortador.cameraboard.model.CameraInfo;
import com.tortador.cameraboard.model.ImageTransferCmd;
import com.tortador.common.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Process-wide singleton that sends the board's commands through TcpController and hands each
 * reply to the listener of its command. A request is {"cmd": ordinal, "param": {...}}; a reply
 * is {"cmd": same, "result": 0, ...}, where a non-zero result means the board refused.
 * Listeners are called on the TCP reader thread (reply) or a timer thread (no reply in time);
 * a failed send calls onFailed on the caller's thread. A null listener is allowed.
 */
public class CmdController implements OnReceiveDataListener {
    private static final String TAG = "CmdController";
    private static final CmdController instance = new CmdController();

    /**
     * A request with no reply after this many milliseconds fails, e.g. when the link was lost.
     */
    private static final long REPLY_TIMEOUT = 3000;

    /**
     * Requests waiting for a reply, oldest first for each command code.
     */
    private final Map<Integer, LinkedList<Request>> pending = new HashMap<>();
    private final Timer timer = new Timer("CmdController", true);

    private CmdController() {
    }

    public static CmdController getInstance() {
        return instance;
    }

    /**
     * The reply carries the camera info and the version strings. Both are stored in
     * TachApplication before the listener hears of the success.
     */
    public void syncWithDevice(final CmdResultListener listener) {
        send(ImageTransferCmd.CMD_REQ_SYNC_WITH_DEVICE, new JSONObject(), new CmdResultListener() {
            @Override
            public void onSuccess(JSONObject response) {
                TachApplication app = TachApplication.getInstance();
                app.setCameraInfo(new CameraInfo(response.optString("wifiName"),
                        response.optString("wifiPassword"),
                        response.optString("version"),
                        response.optInt("brightness"),
                        response.optInt("contrast"),
                        response.optInt("exposure"),
                        response.optInt("whiteBalance")));
                AwlinkVersionInfo versionInfo = new AwlinkVersionInfo();
                versionInfo.setFlyControlVersion(response.optString("flyControlVersion"));
                versionInfo.setFlyControlProtocalVersion(response.optString("flyControlProtocalVersion"));
                versionInfo.setOpticalFlowVersion(response.optString("opticalFlowVersion"));
                app.setVersionInfo(versionInfo);
                if (listener != null) {
                    listener.onSuccess(response);
                }
            }

            @Override
            public void onFailed() {
                if (listener != null) {
                    listener.onFailed();
                }
            }
        });
    }

    public void startRecord(CmdResultListener listener) {
        send(ImageTransferCmd.CMD_REQ_VID_ENC_START, new JSONObject(), listener);
    }

    public void stopRecord(CmdResultListener listener) {
        send(ImageTransferCmd.CMD_REQ_VID_ENC_STOP, new JSONObject(), listener);
    }

    /**
     * count pictures, interval seconds apart.
     */
    public void takePic(int count, int interval, CmdResultListener listener) {
        send(ImageTransferCmd.CMD_REQ_VID_ENC_CAPTURE, param("count", count, "interval", interval), listener);
    }

    public void changePreviewResolution(int width, int height, CmdResultListener listener) {
        send(ImageTransferCmd.CMD_REQ_CHANGE_PREVIEW_RESOLUTION, param("width", width, "height", height), listener);
    }

    /**
     * 1 high definition, 0 standard definition.
     */
    public void changePreviewBitRate(int bitRate, CmdResultListener listener) {
        send(ImageTransferCmd.CMD_REQ_CHANGE_PREVIEW_BIT_RATE, param("bitRate", bitRate), listener);
    }

    public void resetCamera(CmdResultListener listener) {
        send(ImageTransferCmd.CMD_REQ_FACTORY_RESTORE_SET, new JSONObject(), listener);
    }

    public void setBrightness(int value, CmdResultListener listener) {
        send(ImageTransferCmd.CMD_REQ_SET_BRIGHTNESS, param("value", value), listener);
    }

    public void setContrast(int value, CmdResultListener listener) {
        send(ImageTransferCmd.CMD_REQ_SET_CONTRAST, param("value", value), listener);
    }

    public void setExposure(int value, CmdResultListener listener) {
        send(ImageTransferCmd.CMD_REQ_SET_EXPOSURE, param("value", value), listener);
    }

    public void setWhiteBalance(int value, CmdResultListener listener) {
        send(ImageTransferCmd.CMD_REQ_SET_WHITE_BALANCE, param("value", value), listener);
    }

    /**
     * Fire and forget: nothing waits for the reply.
     */
    public static void changeWifiChannel(int cmd, int channel) {
        TcpController.getInstance().sendCmd(request(cmd, param("channel", channel)));
    }

    /**
     * Hands the reply to the oldest request waiting with the same command code. A reply nobody
     * waits for is dropped.
     */
    @Override
    public void onReceiveData(String data) {
        JSONObject reply;
        int cmd;
        try {
            reply = new JSONObject(data);
            cmd = reply.getInt("cmd");
        } catch (JSONException e) {
            Log.e(TAG, "bad reply: " + data);
            return;
        }
        Request request;
        synchronized (pending) {
            LinkedList<Request> requests = pending.get(cmd);
            request = requests == null ? null : requests.poll();
        }
        if (request == null) {
            Log.d(TAG, "no request waits for: " + data);
            return;
        }
        request.cancel();
        if (reply.optInt("result", -1) == 0) {
            request.succeed(reply);
        } else {
            request.fail();
        }
    }

    private void send(ImageTransferCmd cmd, JSONObject param, CmdResultListener listener) {
        final Request request = new Request(cmd.ordinal(), listener);
        // Registered before sending, so a quick reply finds it.
        synchronized (pending) {
            LinkedList<Request> requests = pending.get(request.cmd);
            if (requests == null) {
                requests = new LinkedList<>();
                pending.put(request.cmd, requests);
            }
            requests.add(request);
        }
        timer.schedule(request, REPLY_TIMEOUT);
        if (!TcpController.getInstance().sendCmd(request(request.cmd, param))) {
            Log.e(TAG, "send failed: " + cmd);
            request.cancel();
            if (remove(request)) {
                request.fail();
            }
        }
    }

    /**
     * True if the request was still waiting, so exactly one of reply, timeout or failed send
     * reports it.
     */
    private boolean remove(Request request) {
        synchronized (pending) {
            LinkedList<Request> requests = pending.get(request.cmd);
            return requests != null && requests.remove(request);
        }
    }

    private static String request(int cmd, JSONObject param) {
        JSONObject json = new JSONObject();
        try {
            json.put("cmd", cmd);
            json.put("param", param);
        } catch (JSONException e) {
            Log.e(TAG, "request: " + e.getMessage());
        }
        return json.toString();
    }

    private static JSONObject param(Object... keysAndValues) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                json.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            Log.e(TAG, "param: " + e.getMessage());
        }
        return json;
    }

    /**
     * A request waiting for its reply; as a TimerTask it fails the request when the time is up.
     */
    private class Request extends TimerTask {
        final int cmd;
        private final CmdResultListener listener;

        Request(int cmd, CmdResultListener listener) {
            this.cmd = cmd;
            this.listener = listener;
        }

        @Override
        public void run() {
            if (remove(this)) {
                Log.e(TAG, "no reply to cmd " + cmd);
                fail();
            }
        }

        void succeed(JSONObject reply) {
            if (listener != null) {
                listener.onSuccess(reply);
            }
        }

        void fail() {
            if (listener != null) {
                listener.onFailed();
            }
        }
    }
}
