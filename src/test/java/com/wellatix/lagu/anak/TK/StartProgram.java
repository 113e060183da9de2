package com.wellatix.lagu.anak.TK;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

/**
 * Starts the program under Robolectric, the host that stands in for a device: the launcher
 * activity that the manifest names is built and shown, its texts are printed and a screenshot is
 * saved to target/. With -Dopen=TITLE the item of that title (a screen, or the settings menu item)
 * is opened and shown the same way. Run: mvn -q test -Dtest=StartProgram [-Dopen=TITLE]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgram {

  /** The device: runs the services that the program starts and binds. */
  private static Host host;

  @Test
  public void start() throws Exception {
    host = new Host();
    Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    Activity launcher = show(launch);
    String open = System.getProperty("open");
    if (open == null || open.isEmpty()) {
      return;
    }
    if (open.equals(launcher.getString(R.string.options_menu_preferences))) {
      launcher.onOptionsItemSelected(new RoboMenuItem(android.view.Menu.FIRST));
    } else {
      AdapterView<?> list = (AdapterView<?>) launcher.findViewById(R.id.screens);
      for (int i = 0; i < list.getCount(); i++) {
        if (open.equals(list.getItemAtPosition(i))) {
          list.performItemClick(null, i, i);
        }
      }
    }
    Intent next = shadowOf(launcher).getNextStartedActivity();
    if (next == null) {
      System.out.println("No item titled \"" + open + "\"");
      return;
    }
    show(next);
  }

  private static Activity show(Intent intent) throws Exception {
    Class<? extends Activity> type =
        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    Activity activity = Robolectric.buildActivity(type, intent).setup().get();
    host.run();
    View root = activity.getWindow().getDecorView();
    System.out.println("== " + type.getSimpleName() + " ==");
    printTexts(root);
    try {
      Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
      root.draw(new Canvas(bitmap));
      File file = new File("target", type.getSimpleName() + ".png");
      try (FileOutputStream out = new FileOutputStream(file)) {
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
      }
      System.out.println("Screenshot: " + file.getPath());
    } catch (RuntimeException | LinkageError e) {
      System.out.println("No screenshot: " + e);
    }
    return activity;
  }

  private static void printTexts(View view) {
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      System.out.println(((TextView) view).getText());
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        printTexts(((ViewGroup) view).getChildAt(i));
      }
    }
  }
}
