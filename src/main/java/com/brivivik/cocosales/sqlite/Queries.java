/*
 * Holds the SQL text and column positions used against the local SQLite views and tables, grouped
 * by entity in nested classes. Each query takes its arguments as ? placeholders bound in order,
 * and the int constants beside it give the zero-based cursor index of each selected column, so a
 * customer list row's pendiente value is read at index 4. Changing a select list means updating
 * the matching constants, since they are positions, not names.
 */
package com.brivivik.cocosales.sqlite;

public class Queries {


    /**
     * Column names as plain strings, for lookup by name rather than by position.
     */
    public static class Constants {
        public static final String ID = "id";
        public static final String CODEX = "codex";
        public static final String RECORD = "record";

    }

    public static class Customer {

        /**
         * Selects every column of one vclientes row, so the index constants below do not apply to
         * it.
         */
        public static final String QUERY_CUSTOMER_DETAIL = "select * from vclientes where id = ?";

        /**
         * Six arguments: idej, an exact idgrupo, then three LIKE patterns for idgrupo whose
         * wildcards the caller supplies. Rows sort by orden, then by codex descending within equal
         * orden.
         */
        public static final String QUERY_CUSTOMER_GROUPED_LIST = "select id, codex, nomcom, nomfis, pendiente from vclientes " +
                "where idej = ? and (idgrupo=? or idgrupo LIKE ? or idgrupo LIKE ? or idgrupo LIKE ?) " +
                "order by orden ASC, codex DESC";

        /**
         * Nine arguments: idej, three patterns matched against upper-cased nomcom, nomfis and
         * codex, so they must be upper case to match letters, then the four group arguments of the
         * grouped list.
         */
        public static final String QUERY_CUSTOMER_FILTERED_GROUPED_LIST = "select id, codex, nomcom, nomfis, pendiente from vclientes " +
                "where idej = ? and (upper(nomcom) LIKE ? or upper(nomfis) LIKE ? or upper(codex) LIKE ?) and " +
                "(idgrupo=? or idgrupo LIKE ? or idgrupo LIKE ? or idgrupo LIKE ?) " +
                "order by orden ASC, codex DESC";
        /**
         * Four arguments: idej and the three upper-case name and code patterns.
         */
        public static final String QUERY_CUSTOMER_FILTERED_LIST = "select id, codex, nomcom, nomfis, pendiente from vclientes " +
                "where idej = ? and (upper(nomcom) LIKE ? or upper(nomfis) LIKE ? or upper(codex) LIKE ?) " +
                "order by orden ASC, codex DESC";
        public static final String QUERY_CUSTOMER_LIST = "select id, codex, nomcom, nomfis, pendiente from vclientes " +
                "where idej = ?  " +
                "order by orden ASC, codex DESC";

        /**
         * Positions in the four list queries above, id through pendiente at 0 to 4.
         */
        public static final int ID = 0;
        public static final int CODEX = 1;
        public static final int NOMCOM = 2;
        public static final int NOMFIS = 3;
        public static final int PENDIENTE = 4;
    }

    public static class Articles {
        /**
         * Binds codex first and idej second, the reverse of the list queries below.
         */
        public static final String QUERY_ARTICLE_ID_BY_CODEX_IDEJ = "select id from articulos where codex = ? and  idej = ?";
        public static final String QUERY_ARTICLE_DETAIL = "select * from articulos where id = ?";

        /**
         * Two arguments, idej and codtarifa; unlike the other article lists it also selects
         * codfamilia at index 5, which has no constant here.
         */
        public static final String QUERY_ARTICLE_LIST = "select id, codex, articulo, pvp, obs, codfamilia from varticulos " +
                "where idej = ? and codtarifa = ? " +
                "order by articulo ASC";
        public static final String QUERY_ARTICLE_GROUPED_LIST = "select id, codex, articulo, pvp, obs from varticulos " +
                "where idej = ? and codtarifa = ? and codfamilia = ? " +
                "order by articulo ASC";

        /**
         * Six arguments: idej, codtarifa, three upper-case patterns tried against codex, articulo
         * and the upper-cased pvp, then codfamilia.
         */
        public static final String QUERY_ARTICLE_FILTERED_GROUPED_LIST = "select id, codex, articulo, pvp, obs from varticulos " +
                "where idej = ? and codtarifa = ? and (upper(codex) LIKE ? or upper(articulo) LIKE ? or upper(pvp) LIKE ?) and " +
                "codfamilia = ? " +
                "order by articulo ASC";
        /**
         * Five arguments: the grouped filter's arguments without codfamilia.
         */
        public static final String QUERY_ARTICLE_FILTERED_LIST = "select id, codex, articulo, pvp, obs from varticulos " +
                "where idej = ? and codtarifa = ? and (upper(codex) LIKE ? or upper(articulo) LIKE ? or upper(pvp) LIKE ?) " +
                "order by articulo ASC";

        /**
         * DESC is the position of the articulo column.
         */
        public static final int ID = 0;
        public static final int CODEX = 1;
        public static final int DESC = 2;
        public static final int PVP = 3;
        public static final int OBS = 4;
    }

    public static class ArticlesBarcodes {
        /**
         * GLOB is case-sensitive and uses * and ? wildcards rather than LIKE's % and _; the
         * pattern binds first, idej second. It returns codex, not id.
         */
        public static final String QUERY_ARTICLE_ID_BY_BARCODE_IDEJ = "select codex from cbarras where cbar GLOB ? and  idej = ?";

    }

    public static class PreviousOrders {

        /**
         * Three arguments, idej, codcliente and codtarifa; highest orden first.
         */
        public static final String QUERY_PREVIOUS_ORDERS_LIST = "select id, idarticulo, codarticulo, articulo, pvp, obs from vbarrido " +
                "where idej = ? and codcliente = ? and codtarifa = ? " +
                "order by orden DESC";
        public static final String QUERY_PREVIOUS_ORDERS_GROUPED_LIST = "select id, idarticulo, codarticulo, articulo, pvp, obs from vbarrido " +
                "where idej = ? and codcliente = ? and codtarifa = ? and codfamilia = ? " +
                "order by orden DESC";

        /**
         * Seven arguments: idej, codcliente, codtarifa, three upper-case patterns for codarticulo,
         * articulo and pvp, then codfamilia.
         */
        public static final String QUERY_PREVIOUS_ORDERS_FILTERED_GROUPED_LIST = "select id, idarticulo, codarticulo, articulo, pvp, obs from vbarrido " +
                "where idej = ? and codcliente = ? and codtarifa = ? and (upper(codarticulo) LIKE ? or upper(articulo) LIKE ? or upper(pvp) LIKE ?) and " +
                "codfamilia = ? " +
                "order by orden DESC";
        public static final String QUERY_PREVIOUS_ORDERS_FILTERED_LIST = "select id, idarticulo, codarticulo, articulo, pvp, obs from vbarrido " +
                "where idej = ? and codcliente = ? and codtarifa = ? and (upper(codarticulo) LIKE ? or upper(articulo) LIKE ? or upper(pvp) LIKE ?) " +
                "order by orden DESC";

        /**
         * Positions shared by all four vbarrido queries, id through obs at 0 to 5.
         */
        public static final int ID = 0;
        public static final int IDARTICULO = 1;
        public static final int CODARTICULO = 2;
        public static final int ARTICULO = 3;
        public static final int PVP = 4;
        public static final int OBS = 5;
    }

    public static class Order {
        /**
         * Looks up one vdocumentos row by id; the twenty selected columns map to the constants
         * below, 0 to 19, with num_pedido read through NUMPEDIDO.
         */
        public static final String QUERY_ORDER_BY_ID = "select id, codex, fecha, coddele, fechainicio, idej, estado, tipodoc, tipodocumento," +
                " codcliente, nomcom, obs, fechaservir, dto, descripcion, codtarifa, fpago, horaservir, coordenadas, num_pedido from vdocumentos " +
                "where id = ? " +
                "order by id ASC";

        public static final int ID = 0;
        public static final int CODEX = 1;
        public static final int FECHA = 2;
        public static final int CODDELE = 3;
        public static final int FECHAINICIO = 4;
        public static final int IDEJ = 5;
        public static final int ESTADO = 6;
        public static final int TIPODOC = 7;
        public static final int TIPODOCUMENTO = 8;
        public static final int CODCLIENTE = 9;
        public static final int NOMCOM = 10;
        public static final int OBS = 11;
        public static final int FECHASERVIR = 12;
        public static final int DTO = 13;
        public static final int DESCRIPCION = 14;
        public static final int CODTARIFA = 15;
        public static final int FPAGO = 16;
        public static final int HORASERVIR = 17;
        public static final int COORDENADAS = 18;
        public static final int NUMPEDIDO = 19;

    }

    public static class OrderLines {
        /**
         * Lines of one document by iddoc, highest id first; the twenty-three columns map to 0 to
         * 22 below, where COST reads coste.
         */
        public static final String QUERY_ORDER_LINE_LIST = "select id, iddoc, codarticulo, articulo, coduv, uds, uds2, coduv2, pvp, dto, obs," +
                " codtarifa, idej, tipoimpositivo, codtipoimp, tipo, recargo, lote, coste, dtomax, fechainicio, idarticulo, fcad from vlineas " +
                "where iddoc = ? " +
                "order by id DESC";
        /**
         * Reads table lineas, not view vlineas, matching codarticulo, coduv and coduv2 within one
         * document; four arguments, iddoc first.
         */
        public static final String QUERY_LINE_BY_CODEX_CODUV_CODUV2 = "select id from lineas where iddoc=? and codarticulo=? and coduv=? and coduv2=?";


        public static final int ID = 0;
        public static final int IDDOC = 1;
        public static final int CODARTICULO = 2;
        public static final int ARTICULO = 3;
        public static final int CODUV = 4;
        public static final int UDS = 5;
        public static final int UDS2 = 6;
        public static final int CODUV2 = 7;
        public static final int PVP = 8;
        public static final int DTO = 9;
        public static final int OBS = 10;
        public static final int CODTARIFA = 11;
        public static final int IDEJ = 12;
        public static final int TIPOIMPOSITIVO = 13;
        public static final int CODTIPOIMP = 14;
        public static final int TIPO = 15;
        public static final int RECARGO = 16;
        public static final int LOTE = 17;
        public static final int COST = 18;
        public static final int DTOMAX = 19;
        public static final int FECHAINICIO = 20;
        public static final int IDARTICULO = 21;
        public static final int FCAD = 22;

    }


    public static class BarcodeLines {
        /**
         * Barcode readings of one document, highest id first; the seventeen columns map to 0 to 16
         * below.
         */
        public static final String QUERY_BARCODE_LINE_LIST_BY_IDDOC = "select id, iddoc, idline, barcode, codarticulo, articulo, coduv, uds," +
                " uds2, coduv2, idej, talla, color, numserie, lote, fcad, fechainicio from lineas_lecturas where iddoc = ? order by id DESC";

        public static final int ID = 0;
        public static final int IDDOC = 1;
        public static final int IDLINE = 2;
        public static final int BARCODE = 3;
        public static final int CODARTICULO = 4;
        public static final int ARTICULO = 5;
        public static final int CODUV = 6;
        public static final int UDS = 7;
        public static final int UDS2 = 8;
        public static final int CODUV2 = 9;
        public static final int IDEJ = 10;
        public static final int TALLA = 11;
        public static final int COLOR = 12;
        public static final int NUMSERIE = 13;
        public static final int LOTE = 14;
        public static final int FCAD = 15;
        public static final int FECHAINICIO = 16;

    }

    public static class Lotes {
        /**
         * Lots of one article within idej, bound in that order; with no ORDER BY, row order is
         * whatever SQLite returns.
         */
        public static final String QUERY_LOTE_LIST = "select id, lote, codalmacen, stockreal, fcad from lotes where idej = ? and codarticulo = ?";

        public static final int ID = 0;
        public static final int LOTE = 1;
        public static final int COD_ALMACEN = 2;
        public static final int STOCK_REAL = 3;
        public static final int FCAD = 4;

    }


}
