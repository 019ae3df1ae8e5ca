/*
 * Holds a customer's code, its two names, codTarifa, recargo, soloBarrido, dtoHeader and tarifas.
 * The constructor sets them once, and they are exposed only through getters.
 */
package com.brivivik.cocosales.model;

/**
 * Class model for a customer
 */
public class Customer {
    private String customerCode;
    private String customerNomCom;
    private String customerNomFis;
    private String codTarifa;
    /**
     * recargo is an int here, whereas Article keeps its recargo as a double.
     */
    private int recargo;
    private String soloBarrido;
    /**
     * The 0.0 initializer is always overwritten, because the only constructor assigns dtoHeader.
     */
    private double dtoHeader = 0.0;
    private String tarifas;

    /**
     * Six of the eight parameters are String, so call sites must follow this order or the values
     * end up swapped without any compile error.
     */
    public Customer(String customerCode, String customerNomCom, String customerNomFis, String codTarifa,
            int recargo, String soloBarrido, double dtoHeader, String tarifas) {
        this.customerCode = customerCode;
        this.customerNomCom = customerNomCom;
        this.customerNomFis = customerNomFis;
        this.codTarifa = codTarifa;
        this.recargo = recargo;
        this.soloBarrido = soloBarrido;
        this.dtoHeader = dtoHeader;
        this.tarifas = tarifas;
    }

    public String getCustomerCode() {
        return customerCode;
    }

    public String getCustomerNomCom() {
        return customerNomCom;
    }

    public String getCustomerNomFis() {
        return customerNomFis;
    }

    public String getCodTarifa() {
        return codTarifa;
    }

    public int getRecargo() {
        return recargo;
    }

    public String getSoloBarrido() {
        return soloBarrido;
    }

    public double getDtoHeader() {
        return dtoHeader;
    }

    public String getTarifas() {
        return tarifas;
    }
}
