// Stand-in for the barcodescanner library's ZBarScannerView: the real view loads a native library
// in its static initialiser, which cannot load on the JVM, and it reads a camera, a device that is
// not here. The barcode that reaches this camera is the text of the file the system property
// "evrorex.scanner.input" names: it is read when the camera starts or its preview resumes and,
// when there is one, handed to the ResultHandler on the main thread. As with the real view, one
// result is delivered per start or resume.
package me.dm7.barcodescanner.zbar;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class ZBarScannerView extends FrameLayout {

    private static final String INPUT_PROPERTY = "evrorex.scanner.input";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ResultHandler resultHandler;
    private boolean cameraStarted;
    private boolean flash;
    private boolean autoFocus = true;

    public ZBarScannerView(Context context) {
        super(context);
    }

    public void setResultHandler(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    public void startCamera(int cameraId) {
        cameraStarted = true;
        scan();
    }

    public void stopCamera() {
        cameraStarted = false;
    }

    public void resumeCameraPreview(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
        scan();
    }

    public void setFlash(boolean flash) {
        this.flash = flash;
    }

    public boolean getFlash() {
        return flash;
    }

    public void toggleFlash() {
        flash = !flash;
    }

    public void setAutoFocus(boolean autoFocus) {
        this.autoFocus = autoFocus;
    }

    private void scan() {
        String path = System.getProperty(INPUT_PROPERTY);
        if (path == null || !cameraStarted) {
            return;
        }
        String text;
        try {
            text = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            return;
        }
        if (text.isEmpty()) {
            return;
        }
        final Result result = new Result();
        result.setContents(text);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ResultHandler handler = resultHandler;
                if (cameraStarted && handler != null) {
                    resultHandler = null;
                    handler.handleResult(result);
                }
            }
        });
    }

    public interface ResultHandler {

        void handleResult(Result result);
    }
}
