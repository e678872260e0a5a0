/*
 * Serves PDF manual thumbnails to Picasso. A request qualifies when its URI path contains the
 * thumbnail suffix. If a PNG already exists at that path and decodes, it is returned. Otherwise
 * the asset PDF named by the path is copied to a side file, page 0 is rendered with Pdfium at a
 * third of its point size, and the result is saved as PNG at the requested path and returned. A
 * null bitmap makes load throw IOException, so Picasso treats the request as failed.
 */
package app.firmware;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import app.io.StreamUtils;

import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PdfThumbnailHandler extends RequestHandler {

    /**
     * Appended to a PDF's path to form the thumbnail path. For example,
     * "/x/manual.pdf.-thumbnail.png" strips back to "/x/manual.pdf", the side copy is
     * "/x/manual.pdf-pdfview.pdf", and the asset read is "manual.pdf".
     */
    public static String THUMBNAIL_SUFFIX = ".-thumbnail.png";

    private final Activity activity;
    private final Context context;
    /**
     * Created on the first render and reused for later ones.
     */
    private PdfiumCore pdfiumCore;


    public PdfThumbnailHandler(Activity activity, Context context) {
        this.activity = activity;
        this.context = context;
    }

    private void saveBitmap(Bitmap bitmap, File file) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            Log.d("ManualInfo", "Error caching pdf thumbnail: " + e.getMessage());
        }
    }

    @Override
    public boolean canHandleRequest(Request data) {

        return data.uri.getPath().contains(THUMBNAIL_SUFFIX);
    }

    @Override
    public Result load(Request data, int retryCount)
            throws IOException {

        Bitmap bitmap = renderPdfThumbnail(data.uri, activity, context);

        if (bitmap == null) {
            throw new IOException();
        }
        return new Result(bitmap, Picasso.LoadedFrom.DISK);
    }


    Bitmap renderPdfThumbnail(Uri imageUri, Activity activity, Context context) {
        Bitmap bitmap = null;
        String pdfFilePath = imageUri.getPath();
        File thumbnailFile = new File(imageUri.getPath());

        if (thumbnailFile.exists()) {
            // A file that exists but does not decode yields null, and the code falls through to
            // render it again.
            bitmap = BitmapFactory.decodeFile(imageUri.getPath());
        }

        if (bitmap != null) {
            return bitmap;
        }

        if (context == null || activity == null) {
            return null;
        }

        if (pdfiumCore == null) {
            pdfiumCore = new PdfiumCore(context);
        }

        ParcelFileDescriptor fd = null;
        PdfDocument pdfDocument = null;
        try {
            String localPdfPath = pdfFilePath.substring(0, pdfFilePath.length() - THUMBNAIL_SUFFIX.length());
            File tempFileForPdf = new File(localPdfPath + "-pdfview.pdf");
            File tempFileForRenderer = new File(localPdfPath);

            // The asset is copied only once; later renders reuse the side file.
            if (tempFileForPdf.exists() == false) {
                StreamUtils.copyToFile(this.context.getAssets().open(tempFileForRenderer.getName()), tempFileForPdf);
            }

            fd = activity.getContentResolver().
                    openFileDescriptor(Uri.fromFile(tempFileForPdf), "r");

            pdfDocument = pdfiumCore.newDocument(fd);

            pdfiumCore.openPage(pdfDocument, 0);

            // Point sizes are divided by 3 using integer division; for example, a 612 by 792 page
            // gives a 204 by 264 bitmap.
            int width = pdfiumCore.getPageWidthPoint(pdfDocument, 0) / 3;
            int height = pdfiumCore.getPageHeightPoint(pdfDocument, 0) / 3;

            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            pdfiumCore.renderPageBitmap(pdfDocument, bitmap, 0, 0, 0, width, height);

            pdfiumCore.closeDocument(pdfDocument);
            // saveBitmap only logs a write failure, so the rendered bitmap is returned even when
            // caching fails.
            saveBitmap(bitmap, new File(pdfFilePath));
            return bitmap;
        } catch (Exception e) {
            Log.d("ManualInfo", "Exception creating pdf thumbnail: " + e.getMessage());
            if (pdfDocument != null) {
                pdfiumCore.closeDocument(pdfDocument);
            }
            if (fd != null) {
                try {
                    fd.close();
                } catch (IOException ignored) {
                }
            }
            return null;
        }

    }

}
