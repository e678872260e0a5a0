package stubs.help;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.ParcelFileDescriptor;

import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;
import com.shockwave.pdfium.util.Size;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * TEST STAND-IN, not product code. It plays pdfium's native side of PdfiumCore (the PDF viewer's
 * and the manual thumbnails' renderer), whose native libraries do not run here: it reads the PDF
 * the app opens, walks its page tree from the trailer's /Root for the real pages and their
 * MediaBox sizes (uncompressed PDFs, as the bundled manuals are), and renders each page as a
 * plain white sheet. A Robolectric shadow: @Config(shadows = ShadowPdfium.class).
 */
@Implements(PdfiumCore.class)
public class ShadowPdfium {
    private static final Pattern OBJECT = Pattern.compile("(\\d+) \\d+ obj(.*?)endobj", Pattern.DOTALL);
    private static final Pattern REF = Pattern.compile("(\\d+) \\d+ R");
    private static final Pattern BOX = Pattern.compile("/MediaBox\\s*\\[\\s*([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)");
    private static final AtomicLong handles = new AtomicLong();
    /** Open documents: each page's width and height in points. */
    private static final Map<Long, List<float[]>> documents = new ConcurrentHashMap<>();
    private static final Map<Long, float[]> pages = new ConcurrentHashMap<>();

    @Implementation
    protected PdfDocument newDocument(ParcelFileDescriptor fd, String password) throws IOException {
        // The descriptor stays open: the document owns it and closes it in closeDocument.
        byte[] pdf = new FileInputStream(fd.getFileDescriptor()).readAllBytes();
        long handle = handles.incrementAndGet();
        documents.put(handle, pageTree(new String(pdf, StandardCharsets.ISO_8859_1)));
        PdfDocument document = ReflectionHelpers.callConstructor(PdfDocument.class);
        ReflectionHelpers.setField(document, "parcelFileDescriptor", fd);
        ReflectionHelpers.setField(document, "mNativeDocPtr", handle);
        return document;
    }

    private static List<float[]> pageTree(String pdf) throws IOException {
        Map<String, String> objects = new HashMap<>();
        for (Matcher object = OBJECT.matcher(pdf); object.find(); ) {
            objects.put(object.group(1), object.group(2));
        }
        Matcher root = Pattern.compile("/Root\\s+(\\d+) \\d+ R").matcher(pdf);
        String catalog = null;
        while (root.find()) {
            catalog = objects.get(root.group(1));
        }
        Matcher tree = catalog == null ? null : Pattern.compile("/Pages\\s+(\\d+) \\d+ R").matcher(catalog);
        if (tree == null || !tree.find()) {
            throw new IOException("No page tree");
        }
        List<float[]> found = new ArrayList<>();
        walk(objects, tree.group(1), new float[] {612, 792}, found);
        return found;
    }

    /** Adds the leaf pages under the node, in order; a node's MediaBox passes down to its kids. */
    private static void walk(Map<String, String> objects, String id, float[] size, List<float[]> found) throws IOException {
        String node = objects.get(id);
        if (node == null) {
            throw new IOException("Missing object " + id);
        }
        Matcher box = BOX.matcher(node);
        if (box.find()) {
            size = new float[] {Float.parseFloat(box.group(3)) - Float.parseFloat(box.group(1)),
                    Float.parseFloat(box.group(4)) - Float.parseFloat(box.group(2))};
        }
        int kids = node.indexOf("/Kids");
        if (kids < 0) {
            found.add(size);
            return;
        }
        for (Matcher kid = REF.matcher(node.substring(node.indexOf('[', kids), node.indexOf(']', kids))); kid.find(); ) {
            walk(objects, kid.group(1), size, found);
        }
    }

    @Implementation
    protected int nativeGetPageCount(long document) {
        return documents.get(document).size();
    }

    @Implementation
    protected long nativeLoadPage(long document, int index) {
        long page = handles.incrementAndGet();
        pages.put(page, documents.get(document).get(index));
        return page;
    }

    @Implementation
    protected int nativeGetPageWidthPoint(long page) {
        return (int) pages.get(page)[0];
    }

    @Implementation
    protected int nativeGetPageHeightPoint(long page) {
        return (int) pages.get(page)[1];
    }

    @Implementation
    protected Size nativeGetPageSizeByIndex(long document, int index, int dpi) {
        float[] size = documents.get(document).get(index);
        return new Size((int) (size[0] * dpi / 72), (int) (size[1] * dpi / 72));
    }

    @Implementation
    protected void nativeRenderPageBitmap(long page, Bitmap bitmap, int dpi, int startX, int startY, int width, int height, boolean annotations) {
        bitmap.eraseColor(Color.WHITE);
    }

    /** The stand-in reads no link annotations. */
    @Implementation
    protected long[] nativeGetPageLinks(long page) {
        return new long[0];
    }

    @Implementation
    protected void nativeClosePage(long page) {
        pages.remove(page);
    }

    @Implementation
    protected void nativeCloseDocument(long document) {
        documents.remove(document);
    }
}
