/*
 * Holds one article's data in eighteen fields. The constructor sets them all once, and matching
 * getters read them back. The class has no setters, so an instance does not change after it is
 * built.
 */
package com.brivivik.cocosales.model;

/**
 * Class model for an article
 */
public class Article {
    private int id;
    private double idej;
    private String codex;
    private String articulo;
    private String codtipoimp;
    private String tipoimpositivo;
    private double tipo;
    private double dtomax;
    private String obs;
    private double recargo;
    private String codfamilia;
    private String familia;
    private String coduv;
    private String coduv2;
    private String codexprint;
    private String articuloprint;
    private String udscan;
    private int cadmin;

    /**
     * All eighteen arguments are positional: twelve are String, four are double (idej, tipo,
     * dtomax, recargo) and two are int. Passing two arguments of the same type in the wrong order
     * still compiles, so keep call sites in step with this parameter list.
     */
    public Article(int id, double idej, String codex, String articulo,
                   String codtipoimp, String tipoimpositivo, double tipo, double dtomax,
                   String obs, double recargo, String codfamilia, String familia,
                   String coduv, String coduv2, String codexprint, String articuloprint, String udscan, int cadmin) {
        // Each argument is stored exactly as passed, with no null or range checks, so any String
        // getter can return null.
        this.id = id;
        this.idej = idej;
        this.codex = codex;
        this.articulo = articulo;

        this.codtipoimp = codtipoimp;
        this.tipoimpositivo = tipoimpositivo;
        this.tipo = tipo;
        this.dtomax = dtomax;

        this.obs = obs;
        this.recargo = recargo;
        this.codfamilia = codfamilia;
        this.familia = familia;

        this.coduv = coduv;
        this.coduv2 = coduv2;
        this.codexprint = codexprint;
        this.articuloprint = articuloprint;
        this.udscan = udscan;
        this.cadmin = cadmin;
    }

    public int getId() {
        return id;
    }

    public double getIdej() {
        return idej;
    }

    public String getCodex() {
        return codex;
    }

    public String getArticulo() {
        return articulo;
    }

    public String getCodtipoimp() {
        return codtipoimp;
    }

    public String getTipoimpositivo() {
        return tipoimpositivo;
    }

    public double getTipo() {
        return tipo;
    }

    public double getDtomax() {
        return dtomax;
    }

    public String getObs() {
        return obs;
    }

    public double getRecargo() {
        return recargo;
    }

    public String getCodfamilia() {
        return codfamilia;
    }

    public String getFamilia() {
        return familia;
    }

    /**
     * The getter names use CodUv casing, while the fields are named coduv and coduv2.
     */
    public String getCodUv() {
        return coduv;
    }

    public String getCodUv2() {
        return coduv2;
    }

    public String getCodexprint() {
        return codexprint;
    }

    public String getArticuloprint() {
        return articuloprint;
    }

    public String getUdscan() {
        return udscan;
    }

    public int getCadmin() {
        return cadmin;
    }
}
