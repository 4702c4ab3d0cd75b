/*
 * Takes one screenshot through screen capture on API 21 and later. onCreate asks for capture
 * consent with request code 1, and on approval onActivityResult mirrors the display into an
 * ImageReader through a virtual display. The reader's listener skips the first two frames, saves
 * the third as a PNG, registers it with the media scanner, and posts a notification that opens it
 * along with a toast showing its path. A successful save, a failed write and a refusal all end by
 * sending the local screenshot_finish broadcast and finishing, and onDestroy then stops the
 * projection and closes the reader. Below API 21, onCreate starts no capture.
 */
package wq.myhomebutton;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.UUID;

public class FloatingActivity extends Activity
{

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK)
        {
            if (requestCode == 1)
            {
                if (Build.VERSION.SDK_INT >= 21)
                {
                    try
                    {
                        // Blocks the main thread for 100 ms before the capture is set up. An
                        // interrupt only prints its trace, and setup goes on.
                        Thread.sleep(100);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                    Display mDisplay = getWindowManager().getDefaultDisplay();
                    DisplayMetrics mMetrics = new DisplayMetrics();
                    mDisplay.getMetrics(mMetrics);
                    // The reader is sized to the display in pixels and uses 4 bytes per pixel, the
                    // layout the ARGB_8888 bitmap below copies from. Up to three images can be
                    // held at once.
                    imageReader = ImageReader.newInstance(mDisplay.getWidth(), mDisplay.getHeight(), PixelFormat.RGBA_8888, 3);
                    mediaProjection = projectionManager.getMediaProjection(resultCode, data);
                    // AUTO_MIRROR makes the virtual display show the default display's content, so
                    // frames land on the reader's surface. No callback or handler is given.
                    mediaProjection.createVirtualDisplay("screenshot", mDisplay.getWidth(), mDisplay.getHeight(), mMetrics.densityDpi,
                            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.getSurface(), null, null);
                    // With a null handler, the listener runs on this thread's looper, which is the
                    // main thread here.
                    imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener()
                    {
                        private int imageCount;

                        @Override
                        public void onImageAvailable(ImageReader reader)
                        {
                            if (Build.VERSION.SDK_INT >= 21)
                            {
                                // Frames that arrive after the third, before the activity is gone,
                                // are ignored without being acquired.
                                if (imageCount >= 3)
                                {
                                    return;
                                }
                                Image image = FloatingActivity.this.imageReader.acquireLatestImage();
                                if (image != null)
                                {
                                    // only the third frame is saved, earlier ones are dropped
                                    imageCount++;
                                    if (imageCount != 3)
                                    {
                                        image.close();
                                    }
                                    else
                                    {
                                        int width = image.getWidth();
                                        int height = image.getHeight();

                                        Image.Plane[] planes = image.getPlanes();
                                        ByteBuffer buffer = planes[0].getBuffer();

                                        int pixelStride = planes[0].getPixelStride();
                                        int rowStride = planes[0].getRowStride();
                                        // Rows may be padded beyond the visible width. With width
                                        // 1080, pixelStride 4 and rowStride 4352, rowPadding is 32
                                        // bytes, so the bitmap is 1080 + 8 = 1088 pixels wide to
                                        // match the buffer row by row, and the next step crops it
                                        // back to 1080.
                                        int rowPadding = rowStride - pixelStride * width;

                                        Bitmap bitmap = Bitmap.createBitmap(width + rowPadding / pixelStride, height, Bitmap.Config.ARGB_8888);
                                        bitmap.copyPixelsFromBuffer(buffer);
                                        Bitmap fixedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height);
                                        // The image is closed only after its pixels have been
                                        // copied, which frees its slot in the reader.
                                        image.close();

                                        if (fixedBitmap != null)
                                        {
                                            File screenshotDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                                                    .getAbsolutePath() + "/MyHomeButton");
                                            try
                                            {
                                                if (!screenshotDir.exists())
                                                {
                                                    screenshotDir.mkdirs();
                                                }

                                                // A random UUID name keeps each screenshot from
                                                // overwriting an earlier one.
                                                File file = new File(screenshotDir, UUID.randomUUID().toString() + ".png");
                                                FileOutputStream outputStream = new FileOutputStream(file);
                                                fixedBitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                                                outputStream.flush();
                                                outputStream.close();
                                                // Asks the media scanner to index the new file so
                                                // gallery apps list it.
                                                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                                intent.setData(Uri.fromFile(file));
                                                sendBroadcast(intent);

                                                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                                Notification notification = new Notification(R.drawable.ic_screenshot_status, getString(R.string.screenshot_success),
                                                        System.currentTimeMillis());
                                                // Auto-cancel removes the notification when it is
                                                // tapped; the tap opens the PNG through the
                                                // ACTION_VIEW intent below.
                                                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                                                Intent i = new Intent(Intent.ACTION_VIEW);
                                                i.setDataAndType(Uri.fromFile(file), "image/png");
                                                notification.setLatestEventInfo(FloatingActivity.this, getString(R.string.screenshot_success),
                                                        getString(R.string.screenshot_path, file.getAbsolutePath()),
                                                        PendingIntent.getActivity(FloatingActivity.this, 0, i, 0));

                                                // The id changes with the current time, so each
                                                // screenshot usually gets its own notification
                                                // rather than replacing the previous one.
                                                notificationManager.notify((int) (2130837568L + System.currentTimeMillis()), notification);
                                                Toast.makeText(FloatingActivity.this, FloatingActivity.this.getString(R.string.screenshot_path, file.getAbsolutePath()),
                                                        Toast.LENGTH_SHORT).show();
                                            }
                                            catch (IOException e)
                                            {
                                                // Any write failure, including a file that cannot be
                                                // opened, only shows a failure toast, and the finish
                                                // broadcast below is still sent.
                                                e.printStackTrace();
                                                Toast.makeText(FloatingActivity.this, R.string.screenshot_failed, Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                        // This is sent after a save and after a write failure
                                        // alike, and finish then leads to the release in
                                        // onDestroy.
                                        LocalBroadcastManager.getInstance(FloatingActivity.this).sendBroadcast(new Intent("wq.myhomebutton.screenshot_finish"));
                                        FloatingActivity.this.finish();
                                    }
                                }
                            }
                        }
                    }, null);
                }
            }
        }
        else
        {
            // A refused capture is toasted, then ends like a finished one, so the overlay shows
            // again.
            Toast.makeText(this, R.string.reject_screenshot, Toast.LENGTH_SHORT).show();
            // Uses the same action as the capture listener, so receivers handle refusal and
            // completion in one place.
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("wq.myhomebutton.screenshot_finish"));
            finish();
        }
    }

    /**
     * projectionManager is set in onCreate and used in onActivityResult. The reader and the
     * projection are created only after approval, so onDestroy checks them for null before
     * releasing them.
     */
    private MediaProjectionManager projectionManager;
    private ImageReader imageReader;
    private MediaProjection mediaProjection;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= 21)
        {
            projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            startActivityForResult(projectionManager.createScreenCaptureIntent(), 1);
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (Build.VERSION.SDK_INT >= 21 && mediaProjection != null)
        {
            mediaProjection.stop();
            mediaProjection = null;
        }
        if (Build.VERSION.SDK_INT >= 21 && imageReader != null)
        {
            imageReader.close();
            imageReader = null;
        }
    }
}
