/*
 * Selectable batch entry holding lote and fcad as plain strings, both fixed at construction.
 */
package com.brivivik.cocosales.model;

/**
 *  Class model for a batch
 */
public class LoteItem implements SelectedItem {
    private String lote;
    private String fcad;

    public LoteItem(String lote, String fcad) {
        this.lote = lote;
        this.fcad = fcad;
    }

    public String getLote() {
        return lote;
    }

    public String getFcad() {
        return fcad;
    }
}
