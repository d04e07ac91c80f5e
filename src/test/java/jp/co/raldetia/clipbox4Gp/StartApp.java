/*
 * Finds the launcher activity by querying the package manager with a MAIN/LAUNCHER intent limited
 * to this package, rather than naming a class. It then builds that activity through Robolectric's
 * setup so it is created, started and resumed. The rows laid out in main_list are printed from
 * three text views each. The whole decor view is then drawn into a bitmap at the configured screen
 * size.
 */
package jp.co.raldetia.clipbox4Gp;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as Android would: the manifest's MAIN/LAUNCHER activity, created by Robolectric.
 * Prints the screen's title and rows and writes target/start-screen.png. Not part of the normal
 * test run: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
	@Test
	public void start() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(launcher, 0).get(0);
		Class<? extends Activity> main = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
		// The launcher intent is given the resolved component, so the activity starts with the
		// same intent Android would deliver.
		Activity activity = Robolectric.buildActivity(main, launcher.setClassName(
				info.activityInfo.packageName, info.activityInfo.name)).setup().get();

		System.out.println("Screen: " + activity.getTitle() + " (" + main.getSimpleName() + ")");
		ListView list = (ListView) activity.findViewById(R.id.main_list);
		// getChildCount counts only the row views laid out on screen, not every adapter item.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			System.out.println("  row " + i + ": "
					+ ((TextView) row.findViewById(R.id.top_list_text)).getText() + " | "
					+ ((TextView) row.findViewById(R.id.top_topics_main)).getText() + " | "
					+ ((TextView) row.findViewById(R.id.top_topics_sub)).getText());
		}

		View decor = activity.getWindow().getDecorView();
		// The size comes from the laid-out decor view; a zero width or height would make
		// createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// The path is relative to the working directory, so the target folder must already exist
		// when the file is opened.
		File png = new File("target/start-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality value 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: " + png.getAbsolutePath());
	}
}
