/*
 * Carries order header values: dto as a double, fpago and obs as strings, and fechaServir as a
 * java.util.Date, all set once by the constructor.
 */
package com.brivivik.cocosales.model;

import java.util.Date;

/**
 * Class model for an order header
 */
public class OrderHeaderItem {
    private double dto;
    private String fpago;
    private String obs;
    private Date fechaServir;

    public OrderHeaderItem(double dto, String fpago, String obs, Date fechaServir) {
        this.dto = dto;
        this.fpago = fpago;
        this.obs = obs;
        this.fechaServir = fechaServir;
    }

    public double getDto() {
        return dto;
    }

    public String getFpago() {
        return fpago;
    }

    public Date getFechaServir() {
        return fechaServir;
    }

    public String getObs() {
        return obs;
    }
}
