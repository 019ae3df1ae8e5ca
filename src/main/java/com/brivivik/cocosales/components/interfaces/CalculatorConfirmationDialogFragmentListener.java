/*
 * Callback pair for a calculator confirmation dialog. A positive click hands back four strings and
 * four doubles, and a negative click passes nothing.
 */
package com.brivivik.cocosales.components.interfaces;

public interface CalculatorConfirmationDialogFragmentListener extends BaseConfirmationDialogFragmentListener {	
	public void onPositiveClick(String s1, String s2, Double d1, Double d2, String s3, String s4, Double d3, Double d4);
	public void onNegativeClick();
}
