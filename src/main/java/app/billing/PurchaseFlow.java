/*
 * Keeps the app-wide purchase flag and drives billing through a shared BillingHelper.
 * connectBilling loads the stored flag and connects only when the flag is false and no tester
 * account is found. The helper's callbacks set and persist the flag, show toasts for user-started
 * results, and refresh the menu and write button. requestPurchase reuses a connected helper and
 * otherwise only connects, so the first tap after a disconnect does not open the purchase flow.
 * While billingDisabled is set, the flag is forced true and nothing is loaded or saved.
 */
package app.billing;

import com.privino.optimizer.R;

import app.contacts.Helper;

import app.logging.DebugLog;
import app.steps.FinalOverwriteStep;
import app.steps.OptimizationStep;

public abstract class PurchaseFlow {
	public static boolean purchased;
	public static boolean billingDisabled;
	public static boolean billingLoaded;
	static BillingHelper helper;
	
	public static void connectBilling() {
		if (billingDisabled) {
			purchased = true;
			return;
		}
		
		loadPurchaseState();
		if (purchased) {
			return;
		}
		
		if (TestAccountDetector.hasTesterAccount()) {
			purchased = true;
			savePurchaseState();
			return;
		}
		
		helper = new BillingHelper(new BillingHelper.PurchaseCallbacks() {
			@Override
			public void onDisconnected() {
				// Clearing the helper makes the next requestPurchase reconnect instead of using
				// the disconnected client.
				helper = null;
			}
			
			@Override
			public void onPurchaseUnavailable(boolean isStartup) {
				// Startup queries stay silent, so a user who has not bought sees no failure toast
				// at launch.
				if (isStartup) {
					return;
				}
				Helper.getOptimizer().showToast(R.string.opt_screentext_inappfailure);
			}
			
			@Override
			public void onPurchaseRestored(boolean isStartup) {
				purchased = true;
				if (!isStartup) {
					Helper.getOptimizer().showToast(R.string.opt_screentext_inappsuccess);
				}
				savePurchaseState();
				refreshScreen();
			}
		});
		
		helper.connect(Helper.getOptimizer());
	}
	
	static void loadPurchaseState() {
		if (billingDisabled) {
			return;
		}
		
		purchased = Helper.getOptimizer().errorReporter.isPurchased();
		if (DebugLog.enabled) DebugLog.logMessage("InAppPayment", "l_10", String.valueOf(purchased));
	}
	
	public static void requestPurchase() {
		if (billingDisabled) {
			purchased = true;
			refreshScreen();
			return;
		}
		
		if (purchased) {
			refreshScreen();
			return;
		}
		
		// Any exception while requesting or connecting is shown as a toast instead of propagating.
		try {
			if (helper != null) {
				helper.requestPurchase(Helper.getOptimizer());
			} else {
				connectBilling();
			}
		} catch (Exception e) {
			Helper.getOptimizer().showToast(R.string.opt_exception_inappexception);
		}
	}
	
	static void savePurchaseState() {
		if (billingDisabled) {
			return;
		}
		
		try {
			Helper.getOptimizer().errorReporter.savePurchase(purchased);
			if (DebugLog.enabled) DebugLog.logMessage("InAppPayment", "s_10", String.valueOf(purchased));
		} catch (Exception ex) {
			if (DebugLog.enabled) DebugLog.logMessage("InAppPayment", "s_11", DebugLog.formatException(ex));
		}
	}
	
	static void refreshScreen() {
		if (Helper.getOptimizer() != null) {
			if (Helper.getOptimizer().logoView != null)
				Helper.getOptimizer().layoutHelper.layoutMenu();
		}
		
		// Outside a flow there is no current step: steps is empty on the welcome page and the menu.
		if (Helper.getOptimizer() != null && Helper.getOptimizer().stepIndex < Helper.getOptimizer().steps.size()) {
			OptimizationStep step = (OptimizationStep) Helper.getOptimizer().steps.get(Helper.getOptimizer().stepIndex);
			if (step instanceof FinalOverwriteStep) {
				((FinalOverwriteStep) step).setupWriteButton();
			}
		}
	}
}
