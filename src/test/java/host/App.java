package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.text.Html;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.webkit.WebView;
import android.widget.TextView;

import com.privino.optimizer.Optimizer;

import app.contacts.Helper;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host: starts Optimizer on the stand-in contacts the way the launcher does, lets its worker
 * threads finish, and answers its dialogs.
 */
public class App {
	public static Optimizer start() throws Exception {
		ContactsFixture.install();
		return Robolectric.buildActivity(Optimizer.class).setup().get();
	}

	/**
	 * Runs the main looper until the condition holds, as the app's worker threads post back to it.
	 * The looper runs only while none of the app's worker threads (Thread-N) runs: Robolectric's
	 * LEGACY looper was seen to reorder what a worker posts while it runs its tasks. View
	 * animations are played to their end, as a phone's frames would (Robolectric draws none).
	 */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 600; i++) {
			if (Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("Thread-"))) {
				ShadowLooper.idleMainLooper();
				for (Activity activity : activities()) {
					endAnimations(activity.getWindow().getDecorView());
				}
				ShadowLooper.idleMainLooper();
				if (condition.getAsBoolean()) {
					return;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}

	private static List<Activity> activities() {
		List<Activity> activities = new ArrayList<>();
		if (Helper.getOptimizer() != null) {
			activities.add(Helper.getOptimizer());
		}
		return activities;
	}

	private static void endAnimations(View view) {
		Animation animation = view.getAnimation();
		if (animation != null && !animation.hasEnded()) {
			long now = AnimationUtils.currentAnimationTimeMillis();
			Transformation transformation = new Transformation();
			animation.getTransformation(now, transformation);
			animation.getTransformation(now + animation.computeDurationHint() + 1, transformation);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				endAnimations(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	/**
	 * Queues a click on the given button (AlertDialog.BUTTON_*) of the dialog that DialogHelper
	 * shows next.
	 */
	public static void answer(int button) {
		DialogLooper.answers.add(() -> ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick());
	}

	/**
	 * The texts of the visible TextViews (buttons and check boxes too) and pages under the view, in
	 * order.
	 */
	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<>();
		collect(view, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof WebView && shadowOf((WebView) view).getLastLoadDataWithBaseURL() != null) {
			texts.add(Html.fromHtml(shadowOf((WebView) view).getLastLoadDataWithBaseURL().data.replaceAll("(?s)<(style|title).*?</(style|title)>", ""), 0).toString().trim());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	/**
	 * Lays the view out at a phone's size, draws it and saves it as PNG (needs GraphicsMode
	 * NATIVE on the test class); returns the path.
	 */
	public static String picture(View view, String path) throws Exception {
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		try (OutputStream out = new FileOutputStream(path)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return path;
	}
}
