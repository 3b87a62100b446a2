package com.prinotix.imp;

/**
 * Single-method callback, invoked with no arguments when the bottom is reached.
 */
public interface OnBottomListener {

	public void onBottom();
	
}
