/*
 * Callback pair for a price dialog. Confirming returns a price together with idArticulo, and
 * cancelling passes nothing.
 */
package com.brivivik.cocosales.components.interfaces;

public interface CalculatorPriceConfirmationDialogFragmentListener extends BaseConfirmationDialogFragmentListener {	
	public void onPositiveClick(double price, String idArticulo);
	public void onNegativeClick();
}
