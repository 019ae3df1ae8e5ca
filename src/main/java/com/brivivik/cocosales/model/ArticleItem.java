/*
 * Selectable article entry holding a code, a description and a pvp value as a double, all fixed at
 * construction. It is tagged with the SelectedItem marker interface.
 */
package com.brivivik.cocosales.model;

/**
 * Class model for a selectable article
 */
public class ArticleItem implements SelectedItem {
    private String articleCode;
    private String articleDesc;
    private double pvp;

    public ArticleItem(String articleCode, String articleDesc, double pvp) {
        this.articleCode = articleCode;
        this.articleDesc = articleDesc;
        this.pvp = pvp;
    }

    public String getArticleCode() {
        return articleCode;
    }

    public String getArticleDesc() {
        return articleDesc;
    }

    public double getPvp() {
        return pvp;
    }

}
