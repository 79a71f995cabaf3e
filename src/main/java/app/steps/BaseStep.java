/*
 * Default OptimizationStep that concrete steps extend. It holds the localized title, description
 * and short title, answers NONE to every availability query, refuses goBack and leaves the
 * lifecycle hooks empty.
 */
package app.steps;

import android.content.Context;

import app.contacts.CommonMethods;

import com.privino.optimizer.Optimizer;

public abstract class BaseStep implements OptimizationStep {
	
	String title;
	String description;
	String shortTitle;

	@Override
	public void onEnter() {
	}

	@Override
	public void onExit() {
	}

	@Override
	public StepAvailability getNavAvailability() {
		return OptimizationStep.StepAvailability.NONE;
	}

	@Override
	public String getTitle() {
		return this.title;
	}

	@Override
	public StepAvailability getAvailability() {
		return OptimizationStep.StepAvailability.NONE;
	}

	@Override
	public String getSummary() {
		return this.shortTitle;
	}

	@Override
	public void resetState() {
	}

	/**
	 * A null context leaves all three strings untouched, and a shortTitleResource of 0 keeps
	 * shortTitle as it was, so getSummary may return null.
	 */
	public void loadStrings(Context context, int titleResource, int textResource, int shortTitleResource) {
		if (context == null)
			return;

		this.title = context.getString(titleResource);
		this.description = context.getString(textResource);
		if (shortTitleResource != 0) {
			this.shortTitle = context.getString(shortTitleResource);
		}
	}

	public void reportProgress(int progress) {
		// Throttles updates: only values divisible by CommonMethods.retryCount reach Optimizer,
		// e.g. with 5 only 0, 5, 10 and so on.
		if ((progress % CommonMethods.retryCount) == 0)
			Optimizer.updateProgress(progress);
	}

	@Override
	public boolean goBack() {
		return false;
	}
	
	@Override
	public String getDescription() {
		return this.description;
	}
	
	@Override
	public StepAvailability skipPage() {
		return OptimizationStep.StepAvailability.NONE;
	}
}
