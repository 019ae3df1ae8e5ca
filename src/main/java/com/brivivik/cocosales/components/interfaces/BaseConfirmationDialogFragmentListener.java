/*
 * Empty marker type shared by every confirmation listener, so one setter accepts any of them.
 */
package com.brivivik.cocosales.components.interfaces;

public interface BaseConfirmationDialogFragmentListener {	
}
