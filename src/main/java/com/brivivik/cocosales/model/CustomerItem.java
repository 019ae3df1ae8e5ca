/*
 * Selectable customer entry that carries only the code and the two names, a subset of Customer's
 * fields. Its values are fixed at construction, and it is tagged with the SelectedItem marker
 * interface.
 */
package com.brivivik.cocosales.model;

/**
 * Class model for a selectable customer
 */
public class CustomerItem implements SelectedItem {
    private String customerCode;
    private String customerNomCom;
    private String customerNomFis;

    public CustomerItem(String customerCode, String customerNomCom, String customerNomFis) {
        this.customerCode = customerCode;
        this.customerNomCom = customerNomCom;
        this.customerNomFis = customerNomFis;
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
}
