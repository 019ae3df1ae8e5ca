/*
 * Lets an order line receive its numeric id from outside.
 */
package com.brivivik.cocosales.components.interfaces;

public interface IOrderLine {
	public void setLineId(int id);
}
