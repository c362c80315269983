package com.evrorex.ui.helpers;

import android.view.Window;

import com.evrorex.R;

import java.lang.ref.WeakReference;

/**
 * This helper stores a weak reference to a Dialog's window and allows you to enable or disable
 * animating that window (dialog).
 */
public class DialogAnimationHelper {
    /**
     * Held weakly so this static field does not keep a dismissed dialog's window alive.
     */
    private static WeakReference<Window> currentDialogWindow = null;

    private DialogAnimationHelper() {
    }

    public static void setdialogWindow(Window dialogWindow) {
        currentDialogWindow = new WeakReference<>(dialogWindow);
    }

    /**
     * Does nothing if no window was set or it has already been collected.
     */
    public static void enableDialogAnimation() {
        if (currentDialogWindow != null) {
            Window dialogWindow = currentDialogWindow.get();
            if (dialogWindow != null) {
                dialogWindow.setWindowAnimations(R.style.DialogAnimation);
            }
        }
    }

    public static void disableDialogAnimation() {
        if (currentDialogWindow != null) {
            Window dialogWindow = currentDialogWindow.get();
            if (dialogWindow != null) {
                // 0 clears the animation style, so the window shows and hides without animation.
                dialogWindow.setWindowAnimations(0);
            }
        }
    }
}
