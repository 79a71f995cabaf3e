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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.privino.optimizer.Optimizer;
import com.privino.optimizer.R;
import com.privino.optimizer.ScreenStateMachine.Screen;

import app.billing.PurchaseFlow;
import app.contacts.Helper;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.Scheduler;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The host: starts Optimizer on the stand-in contacts the way the launcher does, lets its worker
 * threads finish, and answers its dialogs.
 */
public class App {
	/**
	 * The app's static state from an earlier start is reset. The main looper stays paused for the
	 * whole run, so that what the app posts runs on the main
	 * thread, one message at a time and in order, as on a phone (an unpaused legacy scheduler
	 * runs a message at once on the thread that posts it).
	 */
	public static Optimizer start() throws Exception {
		DialogLooper.answers.clear();
		Optimizer.busy = false;
		PurchaseFlow.purchased = false;
		ShadowLooper.getShadowMainLooper().getScheduler().pause();
		ContactsFixture.install();
		slide = null;
		return Robolectric.buildActivity(Optimizer.class).setup().get();
	}

	private static Animation slide;

	/**
	 * Presses Next on the welcome page and waits for the menu with the accounts loaded.
	 */
	public static void toMenu(Optimizer app) throws InterruptedException {
		app.findViewById(R.id.opt_welcome_next).performClick();
		waitFor(() -> app.screenState.isState(Screen.IntroScreenLoadedAccounts));
	}

	/**
	 * From the menu, chooses the account in the given row of the accounts screen (0 home, 1 work)
	 * and waits for the menu with its contacts loaded.
	 */
	public static void chooseAccount(Optimizer app, int row) throws InterruptedException {
		app.accountsButton.performClick();
		ListView accounts = app.findViewById(R.id.opt_accountcontacts_list);
		waitFor(() -> accounts.getChildCount() > row);
		accounts.performItemClick(accounts.getChildAt(row), row, row);
		waitFor(() -> app.screenState.isState(Screen.IntroScreenDuplicatesNotProcessed));
	}

	/**
	 * Runs the main looper until the condition holds, as the app's worker threads post back to it.
	 * The looper runs only while none of the app's worker threads (Thread-N) runs. The screen
	 * flipper's last slide is played when the app has set a new one: Robolectric swaps the page
	 * without playing it, and the app goes on when the slide ends.
	 */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		Scheduler scheduler = ShadowLooper.getShadowMainLooper().getScheduler();
		for (int i = 0; i < 600; i++) {
			if (idle()) {
				ViewFlipper flipper = Helper.getOptimizer().findViewById(R.id.opt___menu_flipper);
				if (scheduler.advanceBy(0)) {
					continue;
				}
				if (flipper != null && flipper.getInAnimation() != slide) {
					slide = flipper.getInAnimation();
					flipper.getCurrentView().startAnimation(slide);
					ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
					continue;
				}
				if (idle() && condition.getAsBoolean()) {
					return;
				}
			}
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}

	private static boolean idle() {
		return Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().matches("Thread-\\d+"));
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
