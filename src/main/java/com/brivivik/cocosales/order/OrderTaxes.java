/*
 * Builds an order's tax breakdown by grouping line bases into one OrderTaxItem per tipoIva rate,
 * keeping a rounded running totalBase. Lines must be added first. addBaseDtoHeader and addDtoPPago
 * then rescale every bucket by a percentage and rebuild totalBase from the reduced bases, so the
 * two discounts compound. The total getters derive tax and eqv amounts from the buckets and round
 * the sums to NUM_DECIMALES_TOTALES decimals.
 */
package com.brivivik.cocosales.order;

import com.brivivik.cocosales.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class OrderTaxes {

	public static final int NUM_DECIMALES_PVP_LINEA = 4;
	public static final int NUM_DECIMALES_TOTALES = 2;

	/**
	 * One entry per distinct rate; OrderTaxItem is immutable, so updates replace the entry.
	 */
	private HashMap<Double, OrderTaxItem> orderTaxesBreakdown = new HashMap<Double, OrderTaxItem>();
	private double totalBase = 0;
	private double dtoHeaderPercent = 0;
	private double dtoPPagoHeaderPercent = 0;
	private double gastosFin = 0;
	private double gastosTransp = 0;

	public OrderTaxes() {
		this.orderTaxesBreakdown = new HashMap<Double, OrderTaxItem>();
		this.totalBase = 0;
		this.dtoHeaderPercent = 0;
		this.dtoPPagoHeaderPercent = 0;
		this.gastosFin = 0;
		this.gastosTransp = 0;
	}

	public void addLine(double tipoIva, double tipoEqv, double lineBase,
			double lineIva, double lineEqv) {

		// La crea vacía (base a zero) si para el tipo de IVA no existe ninguna
		// línea que haga referencia al mismo.
		OrderTaxItem item = orderTaxesBreakdown.get(tipoIva);
		// The first line for a rate starts from base 0.
		if (item == null) {
			item = new OrderTaxItem(tipoIva, tipoEqv, 0);
		}

		// The rebuilt item takes tipoEqv from the current line, so the last line added for a rate
		// decides that bucket's eqv percentage. Example: bases 10.00 and 5.50 at the same rate
		// give 15.50.
		item = new OrderTaxItem(tipoIva, tipoEqv, Utils.round(
				item.getBase() + lineBase, NUM_DECIMALES_TOTALES));
		double aux = item.getIva() + lineIva;
		aux = Utils.round(aux, NUM_DECIMALES_TOTALES);
		double aux2 = item.getEqv() + lineEqv;
		aux2 = Utils.round(aux2, NUM_DECIMALES_TOTALES);
		orderTaxesBreakdown.put(new Double(tipoIva), item);
		// totalBase stays equal to the sum of the bucket bases, rounded at each step.
		totalBase = Utils.round(totalBase + lineBase, NUM_DECIMALES_TOTALES);
	}

	public void addBaseDtoHeader(double dtoHeaderPercent) {
		this.dtoHeaderPercent = dtoHeaderPercent;
		List<Double> tipos = getTipos();
		// totalBase is rebuilt from the discounted buckets. Example: base 100.00 with 10 gives a
		// discount of 10.00, leaving 90.00.
		totalBase = 0;
		for (int i = 0; i < tipos.size(); i++) {
			double tipo = tipos.get(i);
			OrderTaxItem item = orderTaxesBreakdown.get(tipo);
			double tipoEqv = item.getEqvPercent();

			double calcBase = Utils.round(item.getBase() * dtoHeaderPercent
					/ 100, NUM_DECIMALES_TOTALES);
			calcBase = item.getBase() - calcBase;
			totalBase = Utils.round(totalBase + calcBase, NUM_DECIMALES_TOTALES);
			orderTaxesBreakdown.put(tipo, new OrderTaxItem(tipo, tipoEqv,
					calcBase));
		}
	}

	public List<Double> getTipos() {
		// Returns a new list, so callers can loop over it while entries are being replaced.
		return new ArrayList<Double>(orderTaxesBreakdown.keySet());
	}

	/**
	 * Applies to the base left after any header discount. Example: 90.00 with 2 loses 1.80,
	 * leaving 88.20.
	 */
	public void addDtoPPago(double dtoPPagoHeaderPercent) {
		this.dtoPPagoHeaderPercent = dtoPPagoHeaderPercent;
		List<Double> tipos = getTipos();
		totalBase = 0;
		for (int i = 0; i < tipos.size(); i++) {
			double tipo = tipos.get(i);
			OrderTaxItem item = orderTaxesBreakdown.get(tipo);
			double tipoEqv = item.getEqvPercent();

			double calcBase = Utils.round(item.getBase()
					* dtoPPagoHeaderPercent / 100, NUM_DECIMALES_TOTALES);
			calcBase = item.getBase() - calcBase;
			totalBase = Utils.round(totalBase + calcBase, NUM_DECIMALES_TOTALES);
			orderTaxesBreakdown.put(tipo, new OrderTaxItem(tipo, tipoEqv,
					calcBase));
		}
	}

	public HashMap<Double, OrderTaxItem> getOrderTaxesBreakDown() {
		// Returns the live map, not a copy.
		return orderTaxesBreakdown;
	}

	public double getTotalBase() {
		return totalBase;
	}

	public double getTotalTaxes() {
		return getTotalTax() + getTotalEqv();
	}

	/**
	 * Each term is already rounded, and the sum is rounded again. Example: 90.00 + 18.90 + 0.00
	 * gives 108.90.
	 */
	public double getTotalWithTaxes() {
		return Utils.round(totalBase + getTotalTax() + getTotalEqv(),
				NUM_DECIMALES_TOTALES);
	}

	public double getTotalEqv() {
		List<Double> tipos = getTipos();
		double totalEqv = 0;
		for (int i = 0; i < tipos.size(); i++) {
			double tipo = tipos.get(i);
			OrderTaxItem item = orderTaxesBreakdown.get(tipo);
			totalEqv += item.getEqv();
		}
		// Each bucket's eqv amount is already rounded to 2 decimals, so rounding here only trims
		// floating-point drift in the sum.
		return Utils.round(totalEqv, NUM_DECIMALES_TOTALES);
	}

	public double getTotalTax() {
		List<Double> tipos = getTipos();
		double totalTax = 0;
		for (int i = 0; i < tipos.size(); i++) {
			double tipo = tipos.get(i);
			OrderTaxItem item = orderTaxesBreakdown.get(tipo);
			totalTax += item.getIva();
		}
		return Utils.round(totalTax, NUM_DECIMALES_TOTALES);
	}
	
}
