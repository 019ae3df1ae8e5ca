/*
 * Contract for anything that can return the currently selected customer as a Bundle.
 */
package com.brivivik.cocosales.customer.interfaces;

import android.os.Bundle;

public interface ICustomer{
	public Bundle getCurrentCustomer();
}
