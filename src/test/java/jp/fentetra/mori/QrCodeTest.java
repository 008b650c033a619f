/*
 * Robolectric tests of QrCodePlugin, with real pixels from native graphics. Generating draws a
 * code for a text into an ImageView inside a layout laid over the content, and the test checks its
 * position, size and 180-degree turn. Scanning opens a QrCodeScaner that reads camera preview
 * frames and sends the decoded text to Unity, but only with camera permission; without it the
 * permission is requested instead. The close calls remove the generated layout, the scanner
 * layout, or both.
 */
package jp.fentetra.mori;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.unity3d.player.SentMessages;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import jp.ixdedor.moriactivity.MoriActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)   // real pixels for the code's bitmap
public class QrCodeTest {
    /**
     * A fresh MoriActivity for each test; the plugin calls act on it.
     */
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MoriActivity.class).setup().get();
    }

    /** The layout that the last call laid over the content. */
    private ViewGroup mainLayout() {
        ViewGroup _content = activity.findViewById(android.R.id.content);
        // Each generate or scan call adds its layout as the content's last child.
        return (ViewGroup) _content.getChildAt(_content.getChildCount() - 1);
    }

    private static int[] pixels(Bitmap _bitmap) {
        int[] _pixels = new int[_bitmap.getWidth() * _bitmap.getHeight()];
        _bitmap.getPixels(_pixels, 0, _bitmap.getWidth(), 0, 0, _bitmap.getWidth(), _bitmap.getHeight());
        return _pixels;
    }

    @Test
    public void generatedCodeShowsThePlayerIdTurned180Degrees() throws Exception {
        QrCodePlugin.f_GenerateNyaCode("player-42", 640, 100, 200);
        // Requested sizes and positions are divided by 1280 over the display height. For example,
        // a 640 px tall display gives scale 2, so x 50, y 100 and side 320.
        float _scale = 1280f / activity.getWindowManager().getDefaultDisplay().getHeight();
        ViewGroup _main = mainLayout();
        assertEquals((int) (100 / _scale), (int) _main.getX());
        assertEquals((int) (200 / _scale), (int) _main.getY());
        // The ImageView sits inside the first child group of the overlaid layout.
        Bitmap _shown = ((BitmapDrawable) ((ImageView) ((ViewGroup) _main.getChildAt(0)).getChildAt(0)).getDrawable()).getBitmap();
        int _size = (int) (640 / _scale);
        assertEquals(_size, _shown.getWidth());

        int[] _pixels = pixels(_shown);
        int[] _upright = new int[_pixels.length];
        for (int i = 0; i < _pixels.length; i++) {
            // Reversing a row-major pixel array turns the image by 180 degrees, so the result
            // should equal the generator's upright output at the same size.
            _upright[_pixels.length - 1 - i] = _pixels[i];
        }
        assertArrayEquals(pixels(QrCodeGenerator.createQRCodeByZxing("player-42", _size)), _upright);
        BinaryBitmap _image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(_size, _size, _upright)));
        // PURE_BARCODE lets the reader take the whole image as the code with no search, which fits
        // this plain rendering.
        assertEquals("player-42", new QRCodeReader().decode(_image, Map.of(DecodeHintType.PURE_BARCODE, true)).getText());
    }

    @Test
    public void scannerSendsTheTextOfAPreviewFrameHoldingACode() throws Exception {
        // Camera 0 is registered with orientation 90, and permission is granted so the scanner
        // opens.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo _info = new Camera.CameraInfo();
        _info.orientation = 90;
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, _info);
        QrCodePlugin.f_ScanNyaCode("Scanner", 640, 0, 0);
        QrCodeScaner _scanner = (QrCodeScaner) ((ViewGroup) mainLayout().getChildAt(0)).getChildAt(0);
        // No real surface exists, so the holder callbacks are called by hand to open the camera
        // and start the preview.
        _scanner.surfaceCreated(_scanner.getHolder());
        _scanner.surfaceChanged(_scanner.getHolder(), 0, 100, 100);

        Field _field = QrCodeScaner.class.getDeclaredField("mCamera");
        _field.setAccessible(true);
        // The scanner keeps its Camera in the private field mCamera.
        Camera _camera = (Camera) _field.get(_scanner);
        Camera.Size _preview = _camera.getParameters().getPreviewSize();
        // A preview frame holds a luminance plane of width*height bytes followed by half as many
        // chroma bytes, which stay zero here.
        byte[] _frame = new byte[_preview.width * _preview.height * 3 / 2];
        // The code's side is half the preview height, drawn at the top-left: dark modules become
        // luminance 0 and every other pixel 255.
        BitMatrix _code = new QRCodeWriter().encode("player-7", BarcodeFormat.QR_CODE, _preview.height / 2, _preview.height / 2);
        for (int y = 0; y < _preview.height; y++) {
            for (int x = 0; x < _preview.width; x++) {
                boolean _dark = x < _code.getWidth() && y < _code.getHeight() && _code.get(x, y);
                _frame[y * _preview.width + x] = (byte) (_dark ? 0 : 255);
            }
        }
        shadowOf(_camera).invokePreviewCallback(_frame);
        _scanner.surfaceDestroyed(_scanner.getHolder());
        // The decoded text reaches Unity as f_ScanResult on the object named in f_ScanNyaCode.
        assertEquals("Scanner.f_ScanResult: player-7", SentMessages.last());
    }

    @Test
    public void withoutCameraPermissionNoScannerOpensAndTheCameraIsRequested() {
        QrCodePlugin.f_ScanNyaCode("Scanner", 640, 0, 0);
        // Without camera permission the layout is still added but stays empty, and CAMERA alone is
        // requested.
        assertEquals(0, mainLayout().getChildCount());
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void closeRemovesWhatItNamesWhileTheOtherStays() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ViewGroup _content = activity.findViewById(android.R.id.content);
        int _before = _content.getChildCount();
        QrCodePlugin.f_GenerateNyaCode("player-42", 640, 0, 0);
        QrCodePlugin.f_ScanNyaCode("Scanner", 640, 0, 0);
        QrCodePlugin.f_CloseGenerateNyaCode();
        // Closing the generated code leaves the scanner layout as the only addition.
        assertEquals(_before + 1, _content.getChildCount());
        assertTrue(((ViewGroup) mainLayout().getChildAt(0)).getChildAt(0) instanceof QrCodeScaner);
        QrCodePlugin.f_CloseScanNyaCode();
        assertEquals(_before, _content.getChildCount());
        QrCodePlugin.f_GenerateNyaCode("player-42", 640, 0, 0);
        QrCodePlugin.f_ScanNyaCode("Scanner", 640, 0, 0);
        // f_AllClose removes both layouts at once.
        QrCodePlugin.f_AllClose();
        assertEquals(_before, _content.getChildCount());
    }
}
