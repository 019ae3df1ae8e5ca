/*
 * Plain yes/no callback pair that passes no data either way.
 */
package com.brivivik.cocosales.components.interfaces;

public interface ConfirmationDialogFragmentListener extends BaseConfirmationDialogFragmentListener {	
	public void onPositiveClick();
	public void onNegativeClick();
}
