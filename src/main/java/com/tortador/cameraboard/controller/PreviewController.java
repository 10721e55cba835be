/*
 * Singleton that receives the camera preview stream from PreviewJNI and routes its frames to the
 * screen. Building the instance registers it as the native preview listener, and startPreview
 * connects to the router address. onSPSFrame stores the frame size and picks the hardware or
 * software path, and onPPSFrame stores the second parameter set and reveals the view. Each onFrame
 * then either queues a start-code-prefixed frame into NativeDecoder, created on first use, or
 * passes it straight to the GL renderer. startPreview and onFrame lock the instance, and a Handler
 * reports the results of resolution and bit-rate commands.
 */
package com.tortador.cameraboard.controller;

import android.app.Activity;
import android.media.MediaCodecInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import com.tortador.cameraboard.business.NativeDecoder;
import com.tortador.cameraboard.jni.PreviewJNI;
import com.tortador.cameraboard.listener.CmdResultListener;
import com.tortador.cameraboard.listener.NativeDecoderListener;
import com.tortador.cameraboard.listener.PreviewListener;
import com.tortador.cameraboard.listener.TakePictureListener;
import com.tortador.cameraboard.model.PreviewResolutionMode;
import com.tortador.cameraboard.view.GLFrameRenderer;
import com.tortador.cameraboard.view.GLFrameSurface;
import com.tortador.common.utils.ConverterUtil;
import com.tortador.common.utils.Log;
import com.tortador.common.utils.WiFiUtil;
import com.ralretia.TachApplication;
import com.ralretia.gd145.MainActivity;
import com.ralretia.gd145.R;

import java.nio.ByteBuffer;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class PreviewController implements PreviewListener {
	private static final String TAG = "PreviewController";
	/**
	 * Created eagerly at class load, so the constructor's registration with PreviewJNI happens on
	 * first use of the class.
	 */
	private static final PreviewController ourInstance = new PreviewController();
	/**
	 * Fallback parameter sets, each already starting with 0, 0, 1, used by onFrame when no SPS or
	 * PPS has arrived yet.
	 */
	private static final byte[] SPS = { 0, 0, 1, 103, 77, 0, 31, (byte) 0xE5, 64, 40, 2, (byte) 0xD8, (byte) 0x80 };
	private static final byte[] PPS = { 0, 0, 1, 104, (byte) 0xEE, 0x31, 0x12 };
	private SurfaceView mSurfaceView;

	// 当前预览帧的宽高
	private int width = 0;
	private int height = 0;
	/**
	 * Copies of the latest SPS and PPS with a 0, 0, 1 start code in front; null until the first
	 * callback of each kind.
	 */
	private byte[] spsBuffer = null;
	private byte[] ppsBuffer = null;

	private boolean isUseSoftwareDecodeFrame = false;

	private Activity activity;
	private GLFrameSurface frameSurface;
	private GLFrameRenderer renderer;

	MainActivity.TachHandler tachHandler;

	/**
	 * Called on the decoder thread when NativeDecoder hands over a decoded buffer; draws it at the
	 * last size seen from an SPS.
	 */
	private NativeDecoderListener listener = new NativeDecoderListener() {
		@Override
		public void onDataDecoded(ByteBuffer data, int format) {
			Log.d(TAG, "onDataDecoded of format: " + format);
			renderer.update(data, width, height, format);
			Log.d(TAG, "onDataDecoded after.");
		}
	};

	public static PreviewController getInstance() {
		return ourInstance;
	}

	private PreviewController() {
		PreviewJNI.setPreviewListener(this);
	}

	public void setSurface(Activity activity, GLFrameSurface frameSurface) {
		this.activity = activity;
		this.frameSurface = frameSurface;

		if (this.frameSurface.hasRenderer()) {
			this.renderer = this.frameSurface.getRenderer();
		} else {
			this.renderer = new GLFrameRenderer(this.frameSurface);
			this.frameSurface.setRenderer(this.renderer);
		}
		// A size that arrived from an SPS before the surface was set is applied now.
		if (width > 0 && height > 0) {
			renderer.update(width, height);
		}
	}

	/**
	 * onFrame configures the codec with this view; while it is null, createCodec fails and is
	 * tried again on the next frame, since no codec is left behind.
	 */
	public void setSurfaceView(Activity activity, SurfaceView surfaceView) {
		this.activity = activity;
		this.mSurfaceView = surfaceView;
	}

	private boolean isPreviewing = false;
	private NativeDecoder decoder = new NativeDecoder();

	public boolean isPreviewing() {
		return isPreviewing;
	}

	public void startPreview() {
		Log.e(TAG, "startPreview...");
		synchronized (ourInstance) {
			// Decoding is marked open even when a preview is already running; only the native
			// connection is guarded by isPreviewing.
			openDecode();
			if (!isPreviewing) {
				isPreviewing = true;
				String host = WiFiUtil.getRouterIP(activity);
				Log.d(TAG, "start preview of ip : " + host);
				PreviewJNI.init(host);
			} else {
				Log.e(TAG, "connect not null");
			}
		}
	}

	public void stopPreview() {
		// Acts only while previewing. The flag drops first so onFrame stops queuing, then the
		// native stream is shut down and the decoder destroyed; the next onFrame builds a fresh
		// codec.
		if (isPreviewing) {
			Log.d(TAG, "SDL stop recording");
			isPreviewing = false;
			PreviewJNI.shutDown();
			Log.d(TAG, "SDL top end");
			destoryDecode();
			setSurfaceViewVisible(false);
		}
	}

	public void destoryDecode() {
		if (decoder != null) {
			decoder.destroyCodec();
		}
	}

	public void openDecode() {
		decoder.isDecodeOpen = true;
	}

	public void takePicture(final String takePicPath, final TakePictureListener listener) {
		if (takePicPath == null) {
			if (listener != null) {
				listener.onFailed();
			}
			return;
		}
		// Waits on a background thread, polling every 300 ms while a capture is still running,
		// then takes the picture; the listener is called on that thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				while (PreviewJNI.isTakingPicture()) {
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				if (PreviewJNI.takePicture(takePicPath)) {
					if (listener != null) {
						listener.onSuccess();

					}
				} else {
					if (listener != null) {
						listener.onFailed();
					}
				}
			}
		}).start();
	}

	public void startRecord(String filePath) {
		PreviewJNI.recordStart(filePath);
	}

	public void stopRecord() {
		PreviewJNI.recordStop();
	}

	// -----------------------------------------回调------------------------------------------------
	@Override
	public void onSPSFrame(byte[] data, int width, int height) {
		// Stored for the renderer and for the next codec creation; a codec already built keeps its
		// old size.
		this.width = width;
		this.height = height;

		// Size is the playing video frame size
		if (renderer != null) {
			renderer.update(width, height);
		}
		// 当宽高为720P时使用硬解，其他情况使用软解
		if (height == 720) {
			TachApplication.getInstance().setPreviewResolutionMode(PreviewResolutionMode.R_720P);
			isUseSoftwareDecodeFrame = false;
		} else {
			TachApplication.getInstance().setPreviewResolutionMode(PreviewResolutionMode.R_VGA);
			isUseSoftwareDecodeFrame = true;
		}
		PreviewJNI.setDecodeFrame(isUseSoftwareDecodeFrame);
		// The raw unit gets a 0, 0, 1 start code in front: a 10-byte SPS becomes a 13-byte buffer
		// with the data from index 3.
		spsBuffer = new byte[data.length + 3];
		spsBuffer[0] = 0;
		spsBuffer[1] = 0;
		spsBuffer[2] = 1;
		System.arraycopy(data, 0, spsBuffer, 3, data.length);
	}

	@Override
	public void onPPSFrame(byte[] data) {
		ppsBuffer = new byte[data.length + 3];
		ppsBuffer[0] = 0;
		ppsBuffer[1] = 0;
		ppsBuffer[2] = 1;
		System.arraycopy(data, 0, ppsBuffer, 3, data.length);
		// 当收到SPS、PPS帧的时候，即收到预览数据的前两帧数据，可以进行播放
		setSurfaceViewVisible(true);
	}

	@Override
	public void onFrame(byte[] data) {
		synchronized (ourInstance) {
			// The codec is created before the previewing check, so it is built on the first frame
			// even when not previewing.
			if (!decoder.isCodecCreated()) {
				Log.d(TAG, "onFrame, create codec of sps : " + ConverterUtil.bytes2Hex(spsBuffer));
				// Without an SPS yet, the built-in parameter sets and 1280×720 are used; otherwise
				// the stored ones and the size from onSPSFrame.
				decoder.createCodec(listener, mSurfaceView, spsBuffer == null ? SPS : spsBuffer,
						ppsBuffer == null ? PPS : ppsBuffer,
						spsBuffer == null ? 1280 : width,
						spsBuffer == null ? 720 : height);
			}
			if (isPreviewing) {
				Log.d(TAG, "onFrame, add data frame, isUseSoftwareDecodeFrame is " + isUseSoftwareDecodeFrame);
				if (isUseSoftwareDecodeFrame) {
					// 软解后的帧直接交给GL渲染
                    if (renderer != null) {
                        // Copies the frame into a new heap buffer and passes it as planar YUV420
                        // at the current size.
                        ByteBuffer frame = ByteBuffer.allocate(data.length);
                        frame.put(data);
                        renderer.update(frame, width, height, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
                    }
				} else {

					// Same start-code prefix as the parameter sets; addData may drop the oldest
					// queued frame to make room.
					byte[] fullData = new byte[data.length + 3];
					fullData[0] = 0;
					fullData[1] = 0;
					fullData[2] = 1;
					System.arraycopy(data, 0, fullData, 3, data.length);
					decoder.addData(fullData);
				}
			} else {
				Log.e(TAG, "onFrame, is not previewing.");
			}
		}
	}

	@Override
	public void playResult(int errorCode) {
		Log.d(TAG, "playResult:" + errorCode);
		if (errorCode != 0) {
			stopPreview();
		}
	}

	// ----------------------------------------------------------------------------------------------------

	private void setSurfaceVisible(final boolean isVisible) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (frameSurface != null) {
					frameSurface.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
					frameSurface.setAlpha(isVisible ? 1.0f : 0.0f);
				}
			}
		});
	}

    /**
     * Visibility changes are posted to the UI thread because this can be reached from stream
     * callbacks; activity must be set first.
     */
    private void setSurfaceViewVisible(final boolean isVisible) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mSurfaceView != null) {
                    mSurfaceView.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
                    mSurfaceView.setAlpha(isVisible ? 1.0f : 0.0f);
                }
            }
        });
    }

    // ----------------------------------------------------------------------------------------------------------------

	int normalFrameNum;
	int lowFrameNum;
	/**
	 * Shared by both frame-rate timers, so only one of them runs until closeAdaptiveSwitchBitRate
	 * clears it.
	 */
	public Timer calculateFrameRateTimer;
	int frameNum;

	// 对当前码流帧率进行计算，并调整分辨率
	private void doAdaptiveSwitchPreview() {
		if (calculateFrameRateTimer == null && openFrameRate) {// 如果未开启
			calculateFrameRateTimer = new Timer();
			// Runs only when openFrameRate is set. Every second, after a first delay of one
			// second, a rate under 26 counts as a low second and resets the normal count;
			// otherwise the reverse happens. Both counts stop at 100.
			calculateFrameRateTimer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					Log.e(TAG, "FrameRate: " + frameNum + "ps");
					if (frameNum < 26) {
						if (lowFrameNum < 100) {
							lowFrameNum++;
						}
						normalFrameNum = 0;
					} else {
						lowFrameNum = 0;
						if (normalFrameNum < 100) {
							normalFrameNum++;
						}
					}
					// 比较大于阈值，调整分辨率
					if (lowFrameNum > 0) {
						// One low second in mode value 0 switches to 640×480. In another mode,
						// more than three normal seconds in a row switch back: rates 27, 28, 30,
						// 31 give normalFrameNum 4 and a switch to 1280×720.
						if (TachApplication.getInstance().getPreviewResolutionMode().getValue() == 0) {
							Log.e(TAG, "frame 切换到VGA");
							setPreviewResolution(640, 480);
						}
					} else if (TachApplication.getInstance().getPreviewResolutionMode().getValue() != 0
							&& normalFrameNum > 3) {
						Log.e(TAG, "frame 切换到720P");
						setPreviewResolution(1280, 720);
					}
					frameNum = 0;
				}
			}, 1000, 1000);
		}
	}

	boolean openFrameRate = false;

	/**
	 * Sets openFrameRate and starts the one-second timer if none runs; each tick posts the rate
	 * under the key framerate and updates the counters with a threshold of 25.
	 */
	private void doAdaptiveSwitchBitRate() {
		openFrameRate = true;
		if (calculateFrameRateTimer == null && openFrameRate) {// 如果未开启
			calculateFrameRateTimer = new Timer();
			calculateFrameRateTimer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					Log.e(TAG, "frameRate: " + frameNum + "ps");
					Message message = new Message();
					Bundle bundle = new Bundle();
					bundle.putString("framerate", "" + frameNum);
					message.setData(bundle);
					message.what = MainActivity.MSG_UPDATE_FRAME_RATE_VIEW;
					MainActivity.tachHandler.sendMessage(message);
					if (frameNum < 25) {
						if (lowFrameNum < 100) {
							lowFrameNum++;
						}
						normalFrameNum = 0;
					} else {
						lowFrameNum = 0;
						if (normalFrameNum < 100) {
							normalFrameNum++;
						}
					}
					if (lowFrameNum > 2) {
					}
						frameNum = 0;
				}
			}, 1000, 1000);
		}
	}

	/**
	 * Cancels the shared timer and clears openFrameRate, so either adaptive method can start a new
	 * one.
	 */
	private void closeAdaptiveSwitchBitRate() {
		if (calculateFrameRateTimer != null) {
			calculateFrameRateTimer.cancel();
			calculateFrameRateTimer = null;
			openFrameRate = false;
		}
	}

	// ---------------------------------------------------------------------

	private void sendMessageToTachHander(int msgId, String key, String value) {
		Message message = new Message();
		Bundle bundle = new Bundle();
		bundle.putString(key, value);
		message.setData(bundle);
		message.what = msgId;
		MainActivity.tachHandler.sendMessage(message);
	}

	public static final int MSG_SET_PREVIEW_BIT_RATE_SUCCESS = 0x02;
	public static final int MSG_SET_PREVIEW_BIT_RATE_FAIL = 0x03;

	/**
	 * Built with the no-argument constructor, so it uses the looper of the thread that loads the
	 * class. Messages 0 and 1 report a resolution change, and 0 also restarts the preview.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					Log.d(TAG, "Switch Preview");
					Toast.makeText(activity.getApplicationContext(), R.string.set_preview_success,
							Toast.LENGTH_SHORT).show();
					PreviewController.getInstance().startPreview();
					break;
				case 1:
					Toast.makeText(activity.getApplicationContext(), R.string.set_preview_failed, Toast.LENGTH_SHORT)
							.show();
					break;
				case MSG_SET_PREVIEW_BIT_RATE_SUCCESS:
					// On success the stored low-bit-rate flag is flipped rather than set from the
					// requested rate, and the toast reports the new value.
					TachApplication
							.getInstance()
							.setLowBitRate(
									!(TachApplication.getInstance().getLowBitRate()) == true);
					if (TachApplication.getInstance().getLowBitRate()) {
						Toast.makeText(activity.getApplicationContext(), "set to Low bit rate success",
								Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(activity.getApplicationContext(), "set to High bit rate success",
								Toast.LENGTH_LONG).show();
					}
					break;
				case MSG_SET_PREVIEW_BIT_RATE_FAIL:
					Toast.makeText(activity.getApplicationContext(), "set bit rate failed", Toast.LENGTH_LONG).show();
					break;
			}
		}
	};

	private void setPreviewResolution(final int width, final int height) {
		// The preview stops before the command is sent 50 ms later; on failure it stays stopped,
		// while success restarts it through message 0.
		PreviewController.getInstance().stopPreview();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				CmdController.getInstance().changePreviewResolution(width, height, new CmdResultListener() {
					@Override
					public void onSuccess(JSONObject jsonObject) {
						handler.sendEmptyMessage(0);
					}

					@Override
					public void onFailed() {
						handler.sendEmptyMessage(1);
					}
				});
			}
		}, 50);
	}

	private void setPreviewBitRate(final int bitRate) {
		// Unlike the resolution change, the preview keeps running while this command is sent.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				CmdController.getInstance().changePreviewBitRate(bitRate, new CmdResultListener() {
					@Override
					public void onSuccess(JSONObject jsonObject) {
						handler.sendEmptyMessage(MSG_SET_PREVIEW_BIT_RATE_SUCCESS);
					}

					@Override
					public void onFailed() {
						handler.sendEmptyMessage(MSG_SET_PREVIEW_BIT_RATE_FAIL);
					}
				});
			}
		}, 50);
	}
}
