// The start: runs the content server stand-in and the app from its launcher under Robolectric,
// through the terms, the update check, the package and config download, the splash screen and the
// tutorial, to the first module screen; then opens each link of -Dlinks="..." in turn. Every
// screen is printed (its visible text) and drawn to target/screens/NN.png.
//   mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false -Dlinks="url1 url2"
// Links: evrorex:// (and module://) action URLs are handed over as a notification hands its link
// (HandleNotificationService, then ABActivity.onNewIntent, which passes it to ActionHandler as a
// web page's ABWebViewClient does); other links (deep links) as a web page hands a link to an app:
// an ACTION_VIEW intent that the manifest's filters route.
package com.evrorex.host;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evrorex.HandleNotificationService;
import com.evrorex.R;
import com.evrorex.service.util.MeatloafUtil;
import com.evrorex.ui.activities.ABActivity;
import com.evrorex.ui.tutorial.TutorialActivity;

import org.jsoup.Jsoup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi", shadows = HostMediaPlayer.class)
public class AppStart {

    private static int screens = 0;
    private static int toastsSeen = 0;

    @Test
    public void start() throws Exception {
        ContentServer server = startServer();
        try {
            final Launcher host = new Launcher();
            assertTrue("the first module screen did not show", toFirstScreen(host));
            for (String link : System.getProperty("links", "").trim().split("\\s+")) {
                if (!link.isEmpty()) {
                    System.out.println("== opening " + link);
                    if (!open(host, link)) {
                        System.out.println("no activity of the app takes " + link);
                    }
                    host.runUntil(new Launcher.Condition() {
                        @Override
                        public boolean met() {
                            return resumed(host, ABActivity.class) || dialogShown();
                        }
                    }, 60000);
                    host.settle(1500, 30000);
                    screen(host, "after " + link);
                }
            }
        } finally {
            server.stop();
        }
    }

    /** The server on 127.0.0.1:18080, with the zip password the app's ConfigService derives. */
    public static ContentServer startServer() throws IOException {
        String pwd = RuntimeEnvironment.getApplication().getString(R.string.server_config_pwd);
        ContentServer server = new ContentServer(ContentServer.contentRoot(), MeatloafUtil.dZipPwd(pwd));
        server.start(ContentServer.PORT);
        return server;
    }

    /**
     * Starts the app and does what a user does on the way: accepts the terms (the accept button)
     * and skips the tutorial. True once ABActivity shows its first screen; false when the app
     * stops on another screen (e.g. an error dialog), which is then printed.
     */
    public static boolean toFirstScreen(final Launcher host) {
        HostMediaPlayer.install();
        host.launch();
        boolean termsDone = false;
        boolean tutorialDone = false;
        while (true) {
            final boolean t = termsDone, u = tutorialDone;
            boolean moved = host.runUntil(new Launcher.Condition() {
                @Override
                public boolean met() {
                    return (!t && acceptButton() != null) || (!u && resumed(host, TutorialActivity.class))
                            || resumed(host, ABActivity.class) || (acceptButton() == null && dialogShown());
                }
            }, 60000);
            if (!moved || (acceptButton() == null && dialogShown())) {
                host.settle(1000, 5000);
                screen(host, "stopped");
                return false;
            }
            if (!termsDone && acceptButton() != null) {
                screen(host, "terms");
                acceptButton().performClick();
                termsDone = true;
            } else if (!tutorialDone && resumed(host, TutorialActivity.class)) {
                host.settle(500, 5000);
                screen(host, "tutorial");
                host.current().findViewById(R.id.text_skip).performClick();
                tutorialDone = true;
            } else {
                host.settle(1500, 30000);
                screen(host, "first screen");
                return host.current() instanceof ABActivity;
            }
        }
    }

    /** Hands a link to the app as a notification (action URLs) or a web page (other links) does. */
    public static boolean open(Launcher host, String link) {
        String scheme = Uri.parse(link).getScheme();
        if ("evrorex".equalsIgnoreCase(scheme) || "module".equalsIgnoreCase(scheme)) {
            Intent push = new Intent(RuntimeEnvironment.getApplication(), HandleNotificationService.class);
            push.putExtra("link", link);
            host.startService(push);
            return true;
        }
        return host.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link))
                .addCategory(Intent.CATEGORY_BROWSABLE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    static boolean resumed(Launcher host, Class<? extends Activity> cls) {
        Activity a = host.current();
        return cls.isInstance(a) && !a.isFinishing();
    }

    private static boolean dialogShown() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                return true;
            }
        }
        return false;
    }

    private static View acceptButton() {
        return dialogView(R.id.acceptButton);
    }

    /** The view with the id in a dialog on screen, where it shows; else null. */
    public static View dialogView(int id) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.getWindow() != null) {
                View b = d.getWindow().getDecorView().findViewById(id);
                if (b != null && b.isShown()) {
                    return b;
                }
            }
        }
        return null;
    }

    /** Prints the visible text of the screen (activity and dialogs over it) and draws it to a PNG. */
    public static String screen(Launcher host, String title) {
        Activity activity = host.current();
        StringBuilder text = new StringBuilder();
        View root = activity == null ? null : activity.getWindow().getDecorView();
        if (root != null) {
            collect(root, text);
        }
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.getWindow() != null) {
                text.append("-- dialog --\n");
                collect(d.getWindow().getDecorView(), text);
            }
        }
        int toasts = ShadowToast.shownToastCount();
        if (toasts > toastsSeen) {
            text.append("(toast) ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        toastsSeen = toasts;
        File dir = new File(System.getProperty("user.dir"), "target/screens");
        if (screens == 0 && dir.listFiles() != null) {
            for (File old : dir.listFiles()) {
                old.delete();
            }
        }
        File png = new File(dir, String.format("%02d.png", ++screens));
        System.out.println("== screen " + screens + " (" + title + "): "
                + (activity == null ? "no activity" : activity.getClass().getSimpleName()) + ", " + png.getPath());
        System.out.print(text);
        if (root != null) {
            try {
                draw(root, png);
            } catch (IOException e) {
                System.out.println("screenshot failed: " + e);
            }
        }
        return text.toString();
    }

    private static void collect(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof EditText) {
            EditText e = (EditText) v;
            out.append("<").append(e.getText().length() > 0 ? e.getText() : e.getHint() == null ? "" : e.getHint()).append(">\n");
        } else if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.toString().trim().length() > 0) {
                out.append(v instanceof Button ? "[" + t + "]" : t.toString().trim()).append('\n');
            }
        } else if (v instanceof WebView) {
            ShadowWebView w = shadowOf((WebView) v);
            if (w.getLastLoadDataWithBaseURL() != null) {
                out.append("(web) ").append(Jsoup.parse(w.getLastLoadDataWithBaseURL().data).text()).append('\n');
            } else if (w.getLastLoadedUrl() != null) {
                out.append("(web page ").append(w.getLastLoadedUrl()).append(")\n");
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }

    /** Draws the activity window and the dialogs over it. */
    private static void draw(View root, File png) throws IOException {
        int w = root.getWidth(), h = root.getHeight();
        if (w == 0 || h == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.getWindow() != null) {
                View decor = d.getWindow().getDecorView();
                canvas.drawColor(0x80000000);
                canvas.save();
                canvas.translate(Math.max(0, (w - decor.getWidth()) / 2), Math.max(0, (h - decor.getHeight()) / 2));
                decor.draw(canvas);
                canvas.restore();
            }
        }
        png.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }
}
