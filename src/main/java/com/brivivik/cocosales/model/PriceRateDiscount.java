/*
 * Bundles a price, a rate code and a discount into one object. The three values are fixed at
 * construction and read back through getters.
 */
package com.brivivik.cocosales.model;

/**
 *  Class model for tariff result
 */
public class PriceRateDiscount {
    private double price;
    private String rate;
    private double discount;

    public PriceRateDiscount(double price, String rate, double discount) {
        this.price = price;
        this.rate = rate;
        this.discount = discount;
    }

    public double getPrice() {
        return price;
    }

    public String getRate() {
        return rate;
    }

    public double getDiscount() {
        return discount;
    }
}
