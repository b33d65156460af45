package rallatix.wallpaper.bubblenote;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: opens the app as the launcher does, prints each note bubble it shows and draws the
 * screen into target/screen.png. Run it with mvn -q test -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		BubbleEditActivity activity = Robolectric.buildActivity(BubbleEditActivity.class, launch).setup().get();
		for (int i = 0; i < activity.layoutTableBubble.getChildCount(); i++) {
			BubbleEditActivity.SingleBubbleLayout bubble =
					(BubbleEditActivity.SingleBubbleLayout) activity.layoutTableBubble.getChildAt(i);
			System.out.println("bubble " + bubble.getID() + ": " + bubble.text);
		}
		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen drawn into target/screen.png");
	}
}
