// Stand-in for com.shockwave.pdfium.PdfiumCore (pdfium-android): the served AAR's PDFium natives
// only load on Android, so the app's calls fail on the JVM. Written from the app's callers: it
// reads the page count from the file itself and renders pages as plain white pages.
package com.shockwave.pdfium;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class PdfiumCore {
    /** A page object's dictionary entry; "/Type /Pages" (a node of the page tree) does not match. */
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
    /** A compressed object stream (PDF 1.5 on), which may hold the page objects. */
    private static final Pattern OBJECT_STREAM = Pattern.compile("/Type\\s*/ObjStm(?![A-Za-z])");
    private static final Charset LATIN1 = Charset.forName("ISO-8859-1");

    /** Width and height in points of the plain pages (A4). */
    private static final int PAGE_WIDTH_POINTS = 595;
    private static final int PAGE_HEIGHT_POINTS = 842;

    public PdfiumCore(Context context) {
    }

    /**
     * Reads the whole file and counts its page objects, both the plain ones and those packed into
     * compressed object streams. A file without a PDF header throws.
     */
    public PdfDocument newDocument(ParcelFileDescriptor fd) throws IOException {
        InputStream in = new FileInputStream(fd.getFileDescriptor());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        String text = new String(out.toByteArray(), LATIN1);
        int header = text.indexOf("%PDF-");
        if (header < 0 || header > 1024) {
            throw new IOException("File is not a PDF");
        }
        return new PdfDocument(fd, countPages(text));
    }

    public int getPageCount(PdfDocument doc) {
        return doc.pageCount;
    }

    static int countPages(String text) {
        int count = count(PAGE, text);
        Matcher objectStream = OBJECT_STREAM.matcher(text);
        while (objectStream.find()) {
            int start = text.indexOf("stream", objectStream.end());
            if (start < 0) {
                break;
            }
            start += "stream".length();
            if (text.startsWith("\r", start)) start++;
            if (text.startsWith("\n", start)) start++;
            int end = text.indexOf("endstream", start);
            if (end < 0) {
                break;
            }
            count += count(PAGE, inflate(text.substring(start, end)));
        }
        return count;
    }

    private static int count(Pattern pattern, String text) {
        int count = 0;
        Matcher matcher = pattern.matcher(text);
        while (matcher.find()) {
            count++;
        }
        return count;
    }

    /** Object streams are Flate-compressed; one that is not inflates to nothing. */
    private static String inflate(String data) {
        Inflater inflater = new Inflater();
        inflater.setInput(data.getBytes(LATIN1));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try {
            while (!inflater.finished()) {
                int n = inflater.inflate(buffer);
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    break;
                }
                out.write(buffer, 0, n);
            }
        } catch (DataFormatException e) {
            return "";
        } finally {
            inflater.end();
        }
        return new String(out.toByteArray(), LATIN1);
    }

    public void openPage(PdfDocument doc, int pageIndex) {
    }

    public int getPageWidthPoint(PdfDocument doc, int index) {
        return PAGE_WIDTH_POINTS;
    }

    public int getPageHeightPoint(PdfDocument doc, int index) {
        return PAGE_HEIGHT_POINTS;
    }

    /** Paints the page's area of the bitmap white. */
    public void renderPageBitmap(PdfDocument doc, Bitmap bitmap, int pageIndex, int startX, int startY, int drawSizeX, int drawSizeY) {
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        new Canvas(bitmap).drawRect(startX, startY, startX + drawSizeX, startY + drawSizeY, paint);
    }

    public void closeDocument(PdfDocument doc) {
        try {
            doc.parcelFileDescriptor.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
