/*
 * Renders a WebView's content into a bitmap, writes it as a quality-80 JPEG under a receiptshare
 * folder in the public DCIM directory, then asks the media scanner to index it and opens a share
 * chooser for it. The bitmap height is capped at six screen heights, and the result reports
 * whether the JPEG was written.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.WebView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ScreenshotShare {
	

    public static void shareFileWithChooser(Context context, String folder, String chooserTitle) {
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/jpeg");
        // The folder argument receives the saved image's absolute path, not a directory.
        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///" + folder));
        context.startActivity(Intent.createChooser(intent, chooserTitle));
    }

    public static boolean saveWebViewScreenshot(Context context, WebView webView) {
        if (webView == null || context == null || !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return false;
        }

        int maxTextureHeight = getScreenHeight(context) * 6;
        // Content height is in CSS pixels, so it is scaled and rounded: 1000 at scale 2.0 gives
        // 2000.5, then 2000. With a 1920-pixel screen the cap is 11520, so 2000 is kept; taller
        // pages are cut at the cap.
        int contentHeight = (int) (webView.getContentHeight() * webView.getScale() + 0.5d);
        if (contentHeight > maxTextureHeight) {
            Log.d("xxxx", "screenHeight Very Big");
        } else {
            maxTextureHeight = contentHeight;
        }

        // RGB_565 uses 2 bytes per pixel, so a 1080 by 11520 capture needs about 24.9 MB.
        Bitmap saved_bitmap = Bitmap.createBitmap(webView.getWidth(), maxTextureHeight, Bitmap.Config.RGB_565);
        webView.draw(new Canvas(saved_bitmap));

        // A millisecond timestamp gives each save a new file name.
        String image_name = System.currentTimeMillis() + ".jpg";
        String pictures_dir_path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();

        File app_dir = new File(pictures_dir_path, "/receiptshare");
        if (!app_dir.exists()) {
            app_dir.mkdirs();
        }

        File pic_file = new File(app_dir, image_name);
        FileOutputStream fos = null;
        boolean saved = false;

        try {
            fos = new FileOutputStream(pic_file);
            saved = saved_bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);

            // Share before the bitmap is recycled and the stream closed
            if (saved && pic_file.exists()) {
                scanMediaFile(context, pic_file.getAbsolutePath());
                shareFileWithChooser(context, pic_file.getAbsolutePath(), "Share Struk Ke Media Sosial");
            }
        } catch (FileNotFoundException e) {
            // An unopenable file leaves saved false, so nothing is shared and false is returned.
            e.printStackTrace();
        } finally {
            if (!saved_bitmap.isRecycled()) {
                saved_bitmap.recycle();
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    // A close failure returns false even if the image was already written and
                    // shared.
                    return false;
                }
            }
        }

        return saved;
    }

    private static int getScreenHeight(Context context) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    private static void scanMediaFile(Context context, String path) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(Uri.fromFile(new File(path)));
        context.sendBroadcast(intent);
    }
}
