/*
 * EditText that reports each change of its text to an optional NumPedidoListener, passing the
 * whole new text; only the constructor taking attributes, the one used when inflating from XML,
 * installs the watcher.
 */
package com.brivivik.cocosales.components;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

public class NumPedidoField extends EditText {
	
	private NumPedidoListener sListener;
	
	public interface NumPedidoListener {
		public void numPedidoSet(String value);
	}

	public NumPedidoField(Context context) {
		super(context);
	}
	
	public NumPedidoField(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Skips only the case where start, before and count are all zero, such as clearing
				// a field that is already empty.
				if ((sListener!=null) && ((count !=0) || (start!=0) || (before!=0))) {					
					sListener.numPedidoSet(s.toString());
				}
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});	
	}
	
	public void setNumPedidoListener(NumPedidoListener listener) {		
		this.sListener = listener;
	}
}
