package com.prinotix.imp;

import com.prinotix.ui.CFlowAD;

/**
 * CFlowAD翻页事件
 * 
 */

public interface OnTransFinished {

	/**
	 * Both callbacks receive the CFlowAD whose page turn succeeded or failed.
	 */
	public void success(CFlowAD ad);
	public void fail(CFlowAD ad);
	
}
