/*
 * Renders app screens to the console and to PNG files under Robolectric's native graphics mode. A
 * fixed 360 by 640 dp xhdpi screen makes the activity capture 720 by 1280 pixels. start() captures
 * the launcher screen first, then optionally logs in and captures whatever answers the login.
 */
package ch.solvitra.android;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (see README): the host's part only. Starts the cloud service stand-in and the
 * app's launcher activity, prints the texts of the screen reached and writes it to
 * target/screen.png. With -Dlogin=username:password it then logs in and does the same for the
 * screen that the login reaches (target/screen-login.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends AppHarness {

    @Test
    public void start() throws IOException {
        startApp();
        show(activity.getWindow().getDecorView(), "target/screen.png");
        String login = System.getProperty("login");
        // The property is split at its first colon, so the password may contain colons: a:b:c logs
        // in a with password b:c. A value without a colon skips the login.
        if (login != null && login.contains(":")) {
            enterLogin(login.substring(0, login.indexOf(':')), login.substring(login.indexOf(':') + 1));
            // Done when the submit button is gone, meaning the login screen was left, or when the
            // latest dialog is something other than a progress dialog.
            waitFor("the login's answer", () -> view(R.id.submit) == null || ShadowDialog.getLatestDialog() != null
                    && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
            Dialog dialog = ShadowDialog.getLatestDialog();
            // If a dialog is present, it is captured instead of the activity behind it.
            show(dialog != null ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView(),
                    "target/screen-login.png");
        }
    }

    private static void show(View root, String png) throws IOException {
        System.out.println("---- screen (" + png + ")");
        printTexts(root);
        // createBitmap rejects a zero width or height, so a view not yet laid out still yields a 1
        // by 1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The file's directory must already exist, because FileOutputStream does not create it.
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Walks the view tree depth first and skips a view that is not visible together with all its
     * children. An empty text prints its hint in brackets, or [null] when there is no hint.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println(text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
