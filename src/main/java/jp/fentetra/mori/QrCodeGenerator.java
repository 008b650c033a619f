package jp.fentetra.mori;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;
import com.google.zxing.qrcode.encoder.QRCode;

public class QrCodeGenerator extends FrameLayout
{
	private static ImageView imageView;
	private static Bitmap flippedBmp;
	private static Bitmap bitmap;

	public QrCodeGenerator(Context context, String playerId, int frameSize)
	{
		super(context);
		imageView = new ImageView(context);
		try
		{
			Matrix flip = new Matrix();
			// Rotating 180 degrees turns the code both upside down and left to right.
			flip.postRotate(180f); // 上下反対にする
			bitmap = createQRCodeByZxing(playerId, frameSize);
			flippedBmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), flip, false);
			imageView.setImageBitmap(flippedBmp);
		}
		catch(WriterException ex)
		{
			ex.printStackTrace();
		}
		addView(imageView);
	}

	/**
	 * Encodes text at error level L with one pixel per module, then scales it to a frameSize
	 * square. Scaling is unfiltered so module edges stay hard. A 21-module code scaled to 300 px
	 * gives about 14.3 px per module, so modules can differ by a pixel. This also overwrites the
	 * static bitmap field.
	 */
	public static Bitmap createQRCodeByZxing(String text, int frameSize) throws WriterException
	{
		// エラー訂正レベル
		ErrorCorrectionLevel level = ErrorCorrectionLevel.L;
		// エンコード
		QRCode code = Encoder.encode(text, level);
		ByteMatrix matrix = code.getMatrix();

		bitmap = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
		// 黒と白の部分を色付け
		for(int x = 0;x < matrix.getWidth();x++)
		{
			for(int y = 0;y < matrix.getHeight();y++)
			{
				byte b = matrix.get(x, y);

				// A module value of 1 becomes opaque black. Any other value becomes opaque white.
				bitmap.setPixel(x, y, b == 1 ? Color.BLACK : Color.WHITE);
			}
		}
		// 生成するSize
		bitmap = Bitmap.createScaledBitmap(bitmap, frameSize, frameSize, false);
		return bitmap;
	}
}
