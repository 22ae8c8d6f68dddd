package io.syletia;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import io.syletia.activities.MainActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's host here: Robolectric starts the tracking server stand-in and the launcher activity,
 * prints what the screen shows and writes it to target/screen-*.png. With -Dlogin and -Dpassword it
 * signs in from there and shows the device list too. Run: mvn -q test -Dtest=AppHost
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
public class AppHost {

    @Test
    public void start() throws Exception {
        TestServer.start();
        Activity screen = Robot.launch();
        show(screen, "start");
        String login = System.getProperty("login");
        if (login != null) {
            Robot.allowPermissions();
            Robot.signIn(screen, login, System.getProperty("password", ""));
            MainActivity main = Robot.next(screen, MainActivity.class);
            Robot.waitFor(() -> ((ListView) main.findViewById(R.id.listView)).getCount() > 0);
            show(main, "main");
        }
    }

    /** Prints each shown text of the screen and writes the screen to target/screen-NAME.png. */
    public static void show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Robot.waitFor(() -> root.getWidth() > 0);
        System.out.println("== " + activity.getClass().getSimpleName());
        print(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screen-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== written " + file);
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().length() > 0 || !(view instanceof EditText)
                    ? text.getText().toString() : "[" + text.getHint() + "]";
            if (!shown.trim().isEmpty()) {
                System.out.println("  " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
