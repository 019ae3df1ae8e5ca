/*
 * Lets callers configure and show a dialog fragment without knowing its concrete class. The
 * retain, argument and show methods mirror DialogFragment, and the listener setter takes any
 * BaseConfirmationDialogFragmentListener. The remaining accessors read getConversion and getValue
 * and set codUVenta and codArticulo.
 */
package com.brivivik.cocosales.components.interfaces;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

public interface IFragmentDialogComponent {

	public void setRetainInstance(boolean b);

	public void setConfirmationDialogFragmentListener(BaseConfirmationDialogFragmentListener confirmationDialogFragmentListener);

	public void show(FragmentManager supportFragmentManager, String tag);

	public void setArguments(Bundle args);

	public Bundle getArguments();
	
	public double getConversion();
	
	public String getCodUVenta();
	
	public void setCodUVenta(String codUVenta);
	
	public void setCodarticulo(String codArticulo);
	
	public String getValue();
}
