/*
 * Holds one tax bucket: a tipoIva rate, an eqv percentage and the base they apply to, with both
 * amounts derived on demand.
 */
package com.brivivik.cocosales.order;

import com.brivivik.cocosales.util.Utils;

public class OrderTaxItem {
	private double tipoIvaPercent = 0;
	private double eqvPercent = 0;
	private double base = 0;

	public OrderTaxItem(double tipoIvaPercent, double eqvPercent, double base) {
		this.tipoIvaPercent = tipoIvaPercent;
		this.eqvPercent = eqvPercent;
		this.base = base;
	}

	public double getBase() {
		return base;
	}

	public double getIva() {
		// Example: a base of 10.05 at 21 gives 2.1105, rounded to 4 decimals and then to 2, giving
		// 2.11.
		return Utils.round(Utils.round(base * (tipoIvaPercent / 100), 4), 2);
	}

	public double getEqv() {
		return Utils.round(Utils.round(base * (eqvPercent / 100), 4), 2);
	}

	public double getTipoIvaPercent() {
		return tipoIvaPercent;
	}

	public double getEqvPercent() {
		return eqvPercent;
	}

}
