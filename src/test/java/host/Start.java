package host;

import android.view.View;

import com.privino.optimizer.Optimizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

/**
 * Starts the app (README: mvn -q test -Dtest=Start): the application class, then Optimizer as
 * the launcher does, on the stand-in contacts; prints the first screen's texts and saves a
 * picture of it to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.LEGACY)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = DialogLooper.class)
public class Start {
	@Test
	public void start() throws Exception {
		Optimizer app = App.start();
		App.waitFor(() -> true);
		View screen = app.getWindow().getDecorView();
		System.out.println("First screen: " + App.texts(screen));
		System.out.println("Picture: " + App.picture(screen, "target/start.png"));
	}
}
