/*
 * Builds the header bar above a step's list and fills the step's title and description into the
 * tab view. bindStepHeader clears the container, then step.accept(this) lets the step call back
 * into one of the add...Header methods or hide. Each add method inflates a layout into the
 * container and wires its buttons to OptimizerDialogs or to methods of a specific step subtype.
 * setContainer must be called first, since every method works on container.
 */
package app.contactedit;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privino.optimizer.R;

import app.contacts.InternalData;
import app.filter.OptimizerDialogs;
import app.steps.OptimizationStep;
import app.steps.DeleteFieldStep;
import app.steps.InternationalizationStep;
import app.steps.ManualMergingStep;
import app.steps.MergingStep;
import app.steps.Refreshable;
import app.steps.SearchReplaceStep;
import app.steps.WriteCallback;

public class HeaderManager {

	/**
	 * After bindStepHeader removes the old views, findViewById on this container reaches the
	 * buttons of the newly added header.
	 */
	LinearLayout container;

	/**
	 * The container is made visible before accept runs. The result is therefore true unless
	 * something during accept called hide(), which leaves the container GONE and gives false.
	 */
	public boolean bindStepHeader(final OptimizationStep step, View tab) {
		container.setVisibility(View.VISIBLE);
		// Clearing old views first stops headers from stacking when the container is rebound for
		// another step.
		container.removeAllViews();

		step.accept(this);
	
		// Title and description go into views of tab, not the container, so they are set even when
		// the header is hidden.
		TextView tv = (TextView) tab
				.findViewById(R.id.opt_main_layoutStepname);
		tv.setText(step.getTitle());

		tv = (TextView) tab.findViewById(R.id.opt_main_layoutTitle);
		tv.setText(step.getDescription());
		
		if (container.getVisibility() != View.GONE) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The search button casts callback to OptimizationStep, so callback must implement both
	 * interfaces or the tap throws ClassCastException.
	 */
	public void addContactsHeader(final WriteCallback callback,
			final InternalData data) {
		View header = InternalData.inflater.inflate(
				R.layout.opt__header_editcontacts, container, false);
		container.addView(header);
		// The add-contact button reports through callback.onDone instead of opening a dialog.
		container.findViewById(R.id.opt_header_butaddcontact)
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						callback.onDone();
					}
				});
		container.findViewById(R.id.opt_header_butsort).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						OptimizerDialogs.showSortDialog(data);
					}
				});
		container.findViewById(R.id.opt_header_butsearch).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						OptimizerDialogs.showFilterDialog(data,
								(OptimizationStep) callback, container, false);
					}
				});
	}
	
	
	public void hide() {
		container.setVisibility(View.GONE);
	}

	/**
	 * step must be a ManualMergingStep, because the preview button casts to it. Search here passes
	 * true as the last showFilterDialog argument, where the other headers pass false.
	 */
	public void addManualMergesHeader(
			final OptimizationStep step, final InternalData data) {
		View header = InternalData.inflater.inflate(
				R.layout.opt__header_manualmerges, container, false);
		container.addView(header);

		container.findViewById(R.id.opt_header_butpreview).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						((ManualMergingStep) step).previewMerge();
					}
				});

		container.findViewById(R.id.opt_header_butsearch).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						OptimizerDialogs.showFilterDialog(data, step, container,
								true);
					}
				});
	}

	/**
	 * For steps that implement Refreshable, the button calls refresh instead of toggling all
	 * items.
	 */
	public void addSelectHeader(
			final OptimizationStep step, final InternalData data) {
		View header = InternalData.inflater.inflate(
				R.layout.opt__header_select, container, false);
		container.addView(header);
		container.findViewById(R.id.opt_header_butselectall).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						if (step instanceof Refreshable)
							((Refreshable) step).refresh();
						else
							OptimizerDialogs.toggleAll(data, step);
					}
				});
	}

	/**
	 * step must be an InternationalizationStep for the country button. This header also wires
	 * sort, search and select-all.
	 */
	public void addInternationalizationHeader(
			final OptimizationStep step, final InternalData data) {
		View header = InternalData.inflater.inflate(
				R.layout.opt__header_internationalization, container, false);
		container.addView(header);
		container.findViewById(R.id.opt_header_butselectcountry)
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						((InternationalizationStep) step).showCountrySelector(false);
					}
				});
		container.findViewById(R.id.opt_header_butsort).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						OptimizerDialogs.showSortDialog(data);
					}
				});
		container.findViewById(R.id.opt_header_butsearch).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						OptimizerDialogs.showFilterDialog(data, step, container,
								false);
					}
				});
		container.findViewById(R.id.opt_header_butselectall).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						OptimizerDialogs.toggleAll(data, step);
					}
				});
	}

	/**
	 * step must be a MergingStep, whose showPreview backs the preview button.
	 */
	public void addMergesHeader(final OptimizationStep step,
			final InternalData data) {
		View header = InternalData.inflater.inflate(R.layout.opt__header_merges,
				container, false);
		container.addView(header);
		container.findViewById(R.id.opt_header_butpreview).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						((MergingStep) step).showPreview();
					}
				});
		container.findViewById(R.id.opt_header_butselectall).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						OptimizerDialogs.toggleAll(data, step);
					}
				});
	}

	/**
	 * Inflates the simple header layout and wires no listeners.
	 */
	public void addSimpleHeader() {
		View header = InternalData.inflater.inflate(R.layout.opt__header_simple,
				container, false);
		container.addView(header);
	}
	
	/**
	 * Wires sort, search and select-all. Search passes false as the last showFilterDialog
	 * argument.
	 */
	public void addSortSearchHeader(
			final OptimizationStep step, final InternalData data) {
		View header = InternalData.inflater.inflate(
				R.layout.opt__header_sortsearch, container, false);
		container.addView(header);
		container.findViewById(R.id.opt_header_butsort).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						OptimizerDialogs.showSortDialog(data);
					}
				});
		container.findViewById(R.id.opt_header_butsearch).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						OptimizerDialogs.showFilterDialog(data, step, container,
								false);
					}
				});
		container.findViewById(R.id.opt_header_butselectall).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						OptimizerDialogs.toggleAll(data, step);
					}
				});
	}

	/**
	 * step must be a DeleteFieldStep. The choose-field button opens its field dialog with false.
	 */
	public void addSortChooseFieldHeader(
			final OptimizationStep step, final InternalData data) {
		View header = InternalData.inflater.inflate(
				R.layout.opt__header_sortchoosefield, container, false);
		container.addView(header);
		container.findViewById(R.id.opt_header_butsort).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						OptimizerDialogs.showSortDialog(data);
					}
				});
		container.findViewById(R.id.opt_header_butchoosefield).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						((DeleteFieldStep) step).showFieldDialog(false);
					}
				});
		container.findViewById(R.id.opt_header_butselectall).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						OptimizerDialogs.toggleAll(data, step);
					}
				});
	}

	/**
	 * Same as addSortSearchHeader, except that no select-all button is wired.
	 */
	public void addSortSearchNoSelectHeader(final OptimizationStep step,
			final InternalData data) {
		View header = InternalData.inflater.inflate(
				R.layout.opt__header_sortsearchnoselect, container, false);
		container.addView(header);
		container.findViewById(R.id.opt_header_butsort).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						OptimizerDialogs.showSortDialog(data);
					}
				});
		container.findViewById(R.id.opt_header_butsearch).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						OptimizerDialogs.showFilterDialog(data, step, container,
								false);
					}
				});
	}

	/**
	 * step must be a SearchReplaceStep, because the search-replace button casts to it to open the
	 * pattern dialog.
	 */
	public void addSortSearchReplaceHeader(final OptimizationStep step,
			final InternalData data) {
		View header = InternalData.inflater.inflate(
				R.layout.opt__header_sortsearchreplace, container, false);
		container.addView(header);
		
		container.findViewById(R.id.opt_header_butsort).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						OptimizerDialogs.showSortDialog(data);
					}
				});
		container.findViewById(R.id.opt_header_butsearchreplace)
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						((SearchReplaceStep) step).showPatternDialog(false);
					}
				});
		container.findViewById(R.id.opt_header_butselectall).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						OptimizerDialogs.toggleAll(data, step);
					}
				});
	}

	public LinearLayout getContainer() {
		return container;
	}

	/**
	 * The cast means that passing a view other than a LinearLayout throws ClassCastException here.
	 */
	public void setContainer(View container) {
		this.container = (LinearLayout) container;
	}

}
