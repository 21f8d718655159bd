package jp.ne.obnonia.csv.viewer;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: each app's launcher activity as the launcher starts it, its title, folder and rows,
 * and a PNG of its screen in target/ (with -Ddir=FOLDER, started by ACTION_VIEW on FOLDER, the
 * way a file manager hands over a folder); with -Dfile=PATH, PATH opened in each app's viewer, whose
 * page is copied with its files to target/.
 * Run: mvn -q test -Dtest=LaunchApps [-Ddir=FOLDER] [-Dfile=PATH]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApps {
	@Test
	public void launch() throws Exception {
		String file = System.getProperty("file");
		String dir = System.getProperty("dir");
		for (int i = 0; i < Apps.MAIN.length; i++) {
			Class<? extends Activity> mainClass = Apps.MAIN[i].asSubclass(Activity.class);
			Activity main = (dir == null || dir.isEmpty()) ? Apps.launch(mainClass).get()
					: Apps.view(mainClass, new File(dir).getAbsoluteFile()).get();
			System.out.println("== " + main.getTitle());
			System.out.println("folder: " + ((TextView) main.findViewById(R.id.pathLabel)).getText());
			System.out.print(Apps.rows(main));
			View root = main.getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			File png = new File("target", main.getClass().getName() + ".png");
			try (FileOutputStream os = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
			}
			System.out.println("screen: " + png.getAbsolutePath());

			if (file != null && !file.isEmpty()) {
				Activity viewer = Apps.view(Apps.VIEWER[i].asSubclass(Activity.class), new File(file).getAbsoluteFile()).get();
				// the page and the files beside it, kept in target/ as the app wrote them
				File page = new File(android.net.Uri.parse(Apps.load(viewer)).getPath());
				File pageDir = new File("target", viewer.getClass().getName() + "-page");
				pageDir.mkdirs();
				for (File f : page.getParentFile().listFiles()) {
					java.nio.file.Files.copy(f.toPath(), new File(pageDir, f.getName()).toPath(),
							java.nio.file.StandardCopyOption.REPLACE_EXISTING);
				}
				System.out.println("page: " + new File(pageDir, page.getName()).getAbsolutePath());
			}
		}
	}
}
