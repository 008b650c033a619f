/*
 * Exposes static entry points, called through Unity, that show a QR code scanner or a player-ID QR
 * code in a square frame over the current Unity activity. Each show call first runs
 * f_InitializeView, which lays a new full-screen translucent mainLayout over the content, then
 * adds its own view to that layout. State lives in static fields shared by all calls, so each
 * call's views replace the earlier ones in the fields. Close calls remove a view's whole
 * mainLayout through f_RemoveLayout, and all view work runs on the UI thread.
 */
package jp.fentetra.mori;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.unity3d.player.UnityPlayer;

public class QrCodePlugin extends Activity
{
	/**
	 * Set only by f_InitializeView, so every other entry point needs a show call to have run
	 * first, or it throws on a null activity.
	 */
	private static Activity activity;

	private static String playerId;
	private static String gameObjectName;

	private static View qrCodeGeneratorView;
	private static View qrCodeScanerView;

	private static RelativeLayout mainLayout;
	private static RelativeLayout childLayout;

	/**
	 * Frame size and offset in screen pixels, scaled from caller units in which the screen height
	 * is 1280.
	 */
	private static float frameSize;
	private static float frameX;
	private static float frameY;

	private static WindowManager.LayoutParams layoutParams;

	private static final int REQUEST_CODE = 1;

	public static void f_InitializeView(float _size, float _x, float _y)
	{
		activity = UnityPlayer.currentActivity;

		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Display display = activity.getWindowManager().getDefaultDisplay();
				Point size      = new Point();
				display.getSize(size);

				// Scales by the display height over 1280: with a 1920 px tall display, a _size of
				// 640 gives 640 / (1280 / 1920) = 960 px.
				frameSize = _size / (1280f / size.y);
				frameX    = _x    / (1280f / size.y);
				frameY    = _y    / (1280f / size.y);

				mainLayout = new RelativeLayout(activity);
				mainLayout.setMotionEventSplittingEnabled(false);
				mainLayout.setX((int)frameX);
				mainLayout.setY((int)frameY);
				mainLayout.setGravity(Gravity.CENTER);

				layoutParams = new WindowManager.LayoutParams();
				layoutParams.width  = WindowManager.LayoutParams.MATCH_PARENT;
				layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
				layoutParams.flags  = WindowManager.LayoutParams.FLAG_FULLSCREEN;
				layoutParams.format = PixelFormat.TRANSLUCENT;

				// Each call adds another mainLayout to the content; the field keeps only the
				// newest.
				activity.addContentView(mainLayout, layoutParams);
			}
		});
	}

	public static void f_ScanNyaCode(String _gameObjectName, float _size, float _x, float _y)
	{
		gameObjectName = _gameObjectName;
		f_InitializeView(_size, _x, _y);

		// runOnUiThread runs at once on the UI thread or queues behind the Runnable posted in
		// f_InitializeView, so mainLayout is set before this runs.
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				int permissionCheck = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);

				if (permissionCheck != PackageManager.PERMISSION_GRANTED)
				{
					// Without the permission, a request is made, and no scanner view is added on
					// this call.
					ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, REQUEST_CODE);
				}
				else
				{
					// The scanner gets the frame size and fills a childLayout of that size.
					// Closing the scanner removes the mainLayout that holds the childLayout.
					qrCodeScanerView = new QrCodeScaner(activity, gameObjectName, (int)frameSize, activity);
					qrCodeScanerView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
					childLayout = new RelativeLayout(activity);
					// The childLayout is a frameSize square, and QrCodeScaner sizes and places the
					// camera view inside it.
					childLayout.setLayoutParams(new FrameLayout.LayoutParams((int)frameSize, (int)frameSize));
					childLayout.addView(qrCodeScanerView);
					mainLayout.addView(childLayout);
				}
			}
		});
	}

	public static void f_GenerateNyaCode(String _playerId, float _size, float _x, float _y)
	{
		f_InitializeView(_size, _x, _y);
		// Stored before posting, so the Runnable reads this call's ID.
		playerId = _playerId;

		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				qrCodeGeneratorView = new QrCodeGenerator(activity, playerId, (int)frameSize);
				WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams();
				windowParams.width  = (int)frameSize;
				windowParams.height = (int)frameSize;
				mainLayout.addView(qrCodeGeneratorView, windowParams);
			}
		});
	}

	public static void f_CloseScanNyaCode()
	{
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if(childLayout != null)
				{
					f_RemoveLayout(childLayout);
					childLayout = null;
				}
				mainLayout = null;
			}
		});
	}

	public static void f_CloseGenerateNyaCode()
	{
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (qrCodeGeneratorView != null)
				{
					f_RemoveLayout(qrCodeGeneratorView);
					qrCodeGeneratorView = null;
				}
				mainLayout = null;
			}
		});
	}

	public static void f_AllClose()
	{
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Each removal takes out the mainLayout that holds that view, so a scanner and a
				// generator shown by separate calls both go.
				if(childLayout != null) f_RemoveLayout(childLayout);
				if(qrCodeGeneratorView != null) f_RemoveLayout(qrCodeGeneratorView);
				childLayout = null;
				qrCodeGeneratorView = null;
				mainLayout = null;
			}
		});
	}

	/**
	 * Removes the mainLayout that holds _view from the content. A later call may have laid a
	 * newer mainLayout over it, so the field may no longer name it.
	 */
	private static void f_RemoveLayout(View _view)
	{
		// Both close paths pass a direct child of a mainLayout, so _layout is that mainLayout and
		// its parent is the activity's content frame.
		View _layout = (View) _view.getParent();
		((ViewGroup) _layout.getParent()).removeView(_layout);
	}
}
