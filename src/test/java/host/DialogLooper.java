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
			throw new IllegalStateException("a dialog waits for an answer that the test did not give");
		}
		Scheduler scheduler = ShadowLooper.getShadowMainLooper().getScheduler();
		scheduler.pause();
		try {
			answer.run();
		} finally {
			scheduler.unPause();
		}
	}
}
