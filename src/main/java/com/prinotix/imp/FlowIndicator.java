package com.prinotix.imp;

import com.prinotix.ui.ViewFlow;

/**
 * Flow indicator which indicates current View of the ViewFlow.
 * 
 * To be used in concert with {@link ViewFlow}.
 * 
 */

public interface FlowIndicator extends ViewFlow.ViewSwitchListener {

	/**
	 * Set the current ViewFlow. This method is called by the ViewFlow when the
	 * FlowIndicator is attached to it.
	 * 
	 * @param view
	 */
	public void setViewFlow(ViewFlow view);

	/**
	 * Receives the new horizontal and vertical scroll positions, then the previous ones.
	 */
	public void onScrolled(int h, int v, int oldh, int oldv);

}
