package host;

import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyLooper;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.Scheduler;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The host's side of DialogHelper's blocking dialogs: where the app runs a nested Looper.loop()
 * on the main thread, this shadow performs the next answer the test queued (a click on the
 * dialog), whose message ends the loop as on a phone. Used with LooperMode LEGACY.
 */
@Implements(value = Looper.class, isInAndroidSdk = false)
public class DialogLooper extends ShadowLegacyLooper {
	public static final Deque<Runnable> answers = new ArrayDeque<>();

	@Implementation
	protected static void loop() {
		Runnable answer = answers.poll();
		if (answer == null) {
			throw new AssertionError("a dialog waits for an answer that the test did not give");
		}
		// The click's messages, the one that ends this loop among them, run after the answer.
		Scheduler scheduler = ShadowLooper.getShadowMainLooper().getScheduler();
		boolean paused = scheduler.isPaused();
		scheduler.pause();
		try {
			answer.run();
		} finally {
			if (paused) {
				scheduler.advanceBy(0);
			} else {
				scheduler.unPause();
			}
		}
	}
}
