/*
 * Shows a live camera preview in a SurfaceView and decodes QR codes from it with ZXing.
 * surfaceCreated opens camera 0, picks a preview size, sizes the view inside its frame, sets the
 * display rotation and starts a refocus timer; surfaceChanged then starts the preview and arms a
 * one-shot preview callback. Each frame is decoded and the callback re-armed, so frames are read
 * one at a time; a decoded text goes to the Unity object's f_ScanResult and stops the preview.
 * surfaceDestroyed cancels the timer and releases the camera.
 */
package jp.fentetra.mori;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.unity3d.player.UnityPlayer;

import java.util.Timer;
import java.util.TimerTask;

public class QrCodeScaner extends SurfaceView implements SurfaceHolder.Callback
{
	private String gameObjectName;
	private int frameSize;
	private Activity activity;
	private SurfaceHolder holder;
	/**
	 * Null before surfaceCreated opens it and after surfaceDestroyed releases it; the preview
	 * callback and f_Refocus check for that.
	 */
	private Camera mCamera;
	private Timer timer;

	public QrCodeScaner(Context context, String _gameObjectName, int _frameSize, Activity _activity)
	{
		super(context);
		this.gameObjectName = _gameObjectName;
		this.frameSize = _frameSize;
		this.activity = _activity;

		// A tap on the preview forces a new autofocus at once instead of waiting for the timer.
		this.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v)
			{
				f_Refocus();
			}
		});

		this.holder = getHolder();
		this.holder.addCallback(this);
		getHolder().setFormat(PixelFormat.TRANSLUCENT);
		// Puts the surface above the window, so the preview shows over the Unity view beneath it.
		setZOrderOnTop(true);
	}

	private int getOrientation()
	{
		return getResources().getConfiguration().orientation;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		try
		{
			mCamera = Camera.open(0);
		}
		catch(RuntimeException e)
		{
			// Another app holds the camera: the scanner stays empty.
			return;
		}

		Camera.Parameters cameraParams = mCamera.getParameters();
		Camera.Size selectedSize;
		// Takes the fourth size the camera lists when it lists at least four, else the first; the
		// list order is the camera's own.
		if(cameraParams.getSupportedPreviewSizes().size() >= 4 ) { selectedSize = cameraParams.getSupportedPreviewSizes().get(3); }
		else { selectedSize = cameraParams.getSupportedPreviewSizes().get(0); }
		setSurfaceSize(selectedSize.width, selectedSize.height);
		cameraParams.setPreviewSize(selectedSize.width,selectedSize.height);
		// Zooms to the max zoom over 2.5, truncated: a max of 60 gives 24, a max of 0 gives 0.
		cameraParams.setZoom((int)(cameraParams.getMaxZoom() / 2.5));

		if (cameraParams.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO))
		{
			cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
		}

		try
		{
			mCamera.setParameters(cameraParams);
		}
		catch (Exception e)
		{
			// If the camera rejects the set, its current parameters are read back and the chosen
			// size, zoom and focus are dropped.
			cameraParams = mCamera.getParameters();
		}

		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo( 0, info );
		int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
		int degrees  = 0;
		switch( rotation )
		{
			case Surface.ROTATION_0:   degrees = 0; break;
			case Surface.ROTATION_90:  degrees = 90; break;
			case Surface.ROTATION_180: degrees = 180; break;
			case Surface.ROTATION_270: degrees = 270; break;
		}
		// Rotation that undoes the display rotation: a sensor at 90 with the display at 0 gives
		// 90, and at 270 gives (90 - 270 + 360) % 360 = 180.
		int p = (info.orientation - degrees + 360) % 360;
		// Only portrait uses the computed rotation; landscape shows the sensor image unrotated.
		if(getOrientation() == Configuration.ORIENTATION_PORTRAIT) { mCamera.setDisplayOrientation(p); }
		else { mCamera.setDisplayOrientation(0); }

		try
		{
			mCamera.setPreviewDisplay(holder);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		timer = new Timer();
		// Refocuses every 3000 ms on the timer thread, starting at once. surfaceDestroyed cancels
		// the timer, but a tick may still be running.
		timer.scheduleAtFixedRate(new TimerTask()
		{
			@Override
			public void run()
			{
				f_Refocus();
			}
		}, 0, 3000);
	}

	/**
	 * Cancels any autofocus in progress and starts a new one. It reads the camera once, as the
	 * timer thread calls it too, and skips a camera that is gone, released or not previewing
	 * (as after a decoded code), where autofocus throws.
	 */
	private void f_Refocus()
	{
		Camera _camera = mCamera;
		if(_camera == null) return;
		try
		{
			_camera.cancelAutoFocus();
			_camera.autoFocus(autoFocusListener_);
		}
		catch(RuntimeException e)
		{
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		try
		{
			// When Camera.open failed, mCamera is null and the exception is caught here, so no
			// preview starts.
			mCamera.startPreview();
			mCamera.autoFocus(autoFocusListener_);
			mCamera.setOneShotPreviewCallback(previewListener_);
		}
		catch(Exception e)
		{
		}
	}

	private void setSurfaceSize(int previewW, int previewH)
	{
		// Fits the preview inside the frame, then swaps width and height for the view: a 960 frame
		// with a 640x480 preview gives scale 1.5 and 960x720, so the view is 720 wide, 960 tall,
		// 120 in from the left and 0 from the top.
		float rateW = (float) frameSize / previewW;
		float rateH = (float) frameSize / previewH;
		float viewSizeRate = Math.min(rateW, rateH);
		int viewTargetW = Math.round(previewW * viewSizeRate);
		int viewTargetH = Math.round(previewH * viewSizeRate);
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.getLayoutParams();
		layoutParams.width  = viewTargetH;
		layoutParams.height = viewTargetW;
		layoutParams.leftMargin = (frameSize - layoutParams.width) / 2;
		layoutParams.topMargin  = frameSize - layoutParams.height;
		this.setLayoutParams(layoutParams);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		if(timer != null) timer.cancel();
		if(mCamera != null)
		{
			mCamera.cancelAutoFocus();
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	private Camera.PreviewCallback previewListener_ = new Camera.PreviewCallback()
	{
		public void onPreviewFrame(byte[] data, Camera camera)
		{
			// Returns without re-arming once the camera is released, which ends the frame loop.
			if(mCamera == null) return;
			Camera.Parameters params = camera.getParameters();
			Camera.Size size = params.getPreviewSize();
			// Reads the luminance plane of the whole frame, uncropped and unmirrored.
			PlanarYUVLuminanceSource lum = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false);
			if(lum != null)
			{
				BinaryBitmap bmp = new BinaryBitmap(new HybridBinarizer(lum));
				MultiFormatReader reader = new MultiFormatReader();
				try
				{
					Result result = reader.decode(bmp);
					UnityPlayer.UnitySendMessage(gameObjectName, "f_ScanResult", result.getText());
					// Stopping the preview stops the frames, so the callback re-armed below waits
					// until a preview starts again.
					mCamera.stopPreview();
				}
				catch (ReaderException e)
				{
					// A frame with no readable code lands here, and the next frame is tried.
					e.printStackTrace();
				}
			}
			mCamera.setOneShotPreviewCallback(previewListener_);
		}
	};

	private Camera.AutoFocusCallback autoFocusListener_ = new Camera.AutoFocusCallback()
	{
		// autoFocus needs a callback; the focus result is not used.
		public void onAutoFocus(boolean success, Camera camera)
		{
		}
	};
}
