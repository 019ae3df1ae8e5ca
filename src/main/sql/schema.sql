-- Schema of the app's SQLite database (asset db/cocosales.sqlite, built from this file).
-- Every table the sync replaces carries idej, the company.
CREATE TABLE ejercicios (idej INTEGER, ejercicio TEXT);
CREATE TABLE settings (id INTEGER PRIMARY KEY, idej INTEGER, codex TEXT, valor TEXT);
CREATE TABLE series (id INTEGER PRIMARY KEY, idej INTEGER, tipodoc TEXT, serie TEXT, contador INTEGER, contadorformat TEXT);
CREATE TABLE tarifas (id INTEGER PRIMARY KEY, idej INTEGER, codex TEXT, descripciontarifa TEXT);
CREATE TABLE tarifas_articulos (id INTEGER PRIMARY KEY, idej INTEGER, codtarifa TEXT, codarticulo TEXT, pvp REAL);
CREATE TABLE familias (id INTEGER PRIMARY KEY, idej INTEGER, codex TEXT, familia TEXT);
CREATE TABLE gruposclientes (id INTEGER PRIMARY KEY, idej INTEGER, codex TEXT, grupo TEXT);
CREATE TABLE tiposimpositivos (id INTEGER PRIMARY KEY, idej INTEGER, codex TEXT, tipoimpositivo TEXT, tipo REAL, recargo REAL);
CREATE TABLE tiposdocumentos (id INTEGER PRIMARY KEY, idej INTEGER, codex TEXT, tipodocumento TEXT, plantilla TEXT);
CREATE TABLE almacenes (id INTEGER PRIMARY KEY, idej INTEGER, codex TEXT, almacen TEXT);
CREATE TABLE articulos (id INTEGER PRIMARY KEY, idej INTEGER, codex TEXT, articulo TEXT, codfamilia TEXT, codtipoimp TEXT,
  obs TEXT, coste REAL, dtomax REAL, udv TEXT, udv2 TEXT, udp TEXT, udscan REAL, cadmin INTEGER, codexprint TEXT, articuloprint TEXT);
CREATE TABLE unidadesventa (id INTEGER PRIMARY KEY, idej INTEGER, codarticulo TEXT, unidadventa TEXT, factor REAL);
CREATE TABLE cbarras (id INTEGER PRIMARY KEY, idej INTEGER, codex TEXT, cbar TEXT);
CREATE TABLE preciosespeciales (id INTEGER PRIMARY KEY, idej INTEGER, codcliente TEXT, coddele TEXT, codarticulo TEXT, pvp REAL, minuds REAL);
CREATE TABLE descuentosespeciales (id INTEGER PRIMARY KEY, idej INTEGER, codcliente TEXT, coddele TEXT, codarticulo TEXT, dto REAL, minuds REAL);
CREATE TABLE fpago (id INTEGER PRIMARY KEY, idej INTEGER, codex TEXT, denofp TEXT);
CREATE TABLE observaciones (id INTEGER PRIMARY KEY, idej INTEGER, codex TEXT, obs TEXT);
CREATE TABLE clientes (id INTEGER PRIMARY KEY, idej INTEGER, codex TEXT, nomcom TEXT, nomfis TEXT, cif TEXT, direccion TEXT,
  poblacion TEXT, cpostal TEXT, tlf TEXT, movil TEXT, email TEXT, codtarifa TEXT, tarifas TEXT, idgrupo TEXT, dto REAL,
  recargo TEXT, solo_barrido TEXT, fpago TEXT, tipos_documentos TEXT, obs TEXT, orden INTEGER, pendiente REAL, estado TEXT);
CREATE TABLE delegaciones (id INTEGER PRIMARY KEY, idej INTEGER, codcliente TEXT, codex TEXT, nomcom TEXT);
CREATE TABLE contactos (id INTEGER PRIMARY KEY, idej INTEGER, codcliente TEXT, codex TEXT, nombre TEXT, codtarifa TEXT);
CREATE TABLE barrido (id INTEGER PRIMARY KEY, idej INTEGER, codcliente TEXT, codarticulo TEXT, codtarifa TEXT, pvp REAL, orden INTEGER);
CREATE TABLE cartera (id INTEGER PRIMARY KEY, idej INTEGER, codcliente TEXT, documento TEXT, fecha TEXT, vencimiento TEXT,
  importe REAL, pendiente REAL, codfp TEXT, denofp TEXT, vencido TEXT);
CREATE TABLE lotes (id INTEGER PRIMARY KEY, idej INTEGER, codarticulo TEXT, lote TEXT, codalmacen TEXT, stockreal REAL, fcad TEXT);
CREATE TABLE stock (id INTEGER PRIMARY KEY, idej INTEGER, codalmacen TEXT, codarticulo TEXT, stockreal REAL, stockvirtual REAL);
CREATE TABLE consumo (id INTEGER PRIMARY KEY, idej INTEGER, codcliente TEXT, codarticulo TEXT, fecha TEXT, iddoc TEXT,
  uds REAL, precio REAL, historico TEXT);
CREATE TABLE documentos (id INTEGER PRIMARY KEY, idej INTEGER, codex TEXT, tipodoc TEXT, estado TEXT, codcliente TEXT,
  coddele TEXT, codtarifa TEXT, descripcion TEXT, obs TEXT, dto REAL, fpago TEXT, num_pedido TEXT, fecha TEXT,
  fechainicio TEXT, fechaservir TEXT, horaservir TEXT, coordenadas TEXT, fecha_impresion1 TEXT);
CREATE TABLE lineas (id INTEGER PRIMARY KEY, iddoc INTEGER, idej INTEGER, codarticulo TEXT, articulo TEXT, coduv TEXT, uds REAL,
  coduv2 TEXT, uds2 REAL, pvp REAL, dto REAL, dto2 REAL, obs TEXT, codtarifa TEXT, tipoimpositivo TEXT, codtipoimp TEXT,
  tipo REAL, recargo REAL, lote TEXT, fcad TEXT, fechainicio TEXT);
CREATE TABLE lineas_lecturas (id INTEGER PRIMARY KEY, iddoc INTEGER, idlinea INTEGER, idline INTEGER, idej INTEGER, barcode TEXT,
  codarticulo TEXT, articulo TEXT, coduv TEXT, uds REAL, coduv2 TEXT, uds2 REAL, numserie TEXT, talla TEXT, color TEXT,
  lote TEXT, fcad TEXT, fechainicio TEXT);
CREATE TABLE cobros (id INTEGER PRIMARY KEY, idej INTEGER, fecha TEXT, importe REAL, estado TEXT, codfp TEXT, codcliente TEXT,
  doc TEXT, doc_fecvto TEXT, doc_fecemision TEXT, doc_codbanco TEXT, doc_cif TEXT, doc_obs TEXT, obs TEXT,
  idliquidacion INTEGER DEFAULT -1);
CREATE TABLE cobrosdocumentos (id INTEGER PRIMARY KEY, idej INTEGER, cobro INTEGER, documento TEXT, importe REAL, doc TEXT,
  doc_fecvto TEXT, doc_fecemision TEXT, doc_codbanco TEXT, doc_cif TEXT, doc_obs TEXT, obs TEXT);
CREATE TABLE liquidaciones (id INTEGER PRIMARY KEY, idej INTEGER, fecha TEXT, importe REAL);

CREATE VIEW vclientes AS SELECT * FROM clientes;
CREATE VIEW vseries AS SELECT id, idej, tipodoc, serie, contador, contadorformat,
  serie || substr('0000000000' || contador, -max(length(ifnull(contadorformat, '')), length(contador))) AS seriecontador FROM series;
CREATE VIEW varticulos AS SELECT a.id, a.idej, a.codex, a.articulo, ta.pvp, a.obs, a.codfamilia, ta.codtarifa,
  t.descripciontarifa, ti.tipo, a.codtipoimp, ti.tipoimpositivo, ti.recargo, a.coste, a.dtomax, a.udv, a.udv2, a.udp
  FROM articulos a JOIN tarifas_articulos ta ON ta.idej = a.idej AND ta.codarticulo = a.codex
  LEFT JOIN tarifas t ON t.idej = a.idej AND t.codex = ta.codtarifa
  LEFT JOIN tiposimpositivos ti ON ti.idej = a.idej AND ti.codex = a.codtipoimp;
CREATE VIEW vbarrido AS SELECT b.id, a.id AS idarticulo, b.codarticulo, a.articulo, b.pvp, a.obs, b.idej, b.codcliente,
  b.codtarifa, a.codfamilia, b.orden
  FROM barrido b JOIN articulos a ON a.idej = b.idej AND a.codex = b.codarticulo;
CREATE VIEW vdocumentos AS SELECT d.*, td.tipodocumento, coalesce(c.nomcom, '') AS nomcom
  FROM documentos d LEFT JOIN tiposdocumentos td ON td.idej = d.idej AND td.codex = d.tipodoc
  LEFT JOIN clientes c ON c.idej = d.idej AND c.codex = d.codcliente;
CREATE VIEW vlineas AS SELECT l.id, l.iddoc, l.codarticulo, coalesce(l.articulo, a.articulo) AS articulo, l.coduv, l.uds, l.uds2,
  l.coduv2, l.pvp, l.dto, l.dto2, l.obs, l.codtarifa, l.idej, l.tipoimpositivo, l.codtipoimp, l.tipo, l.recargo, l.lote,
  a.coste, a.dtomax, l.fechainicio, a.id AS idarticulo, l.fcad, a.articuloprint, a.codexprint
  FROM lineas l LEFT JOIN articulos a ON a.idej = l.idej AND a.codex = l.codarticulo;
CREATE VIEW vcobros AS SELECT c.id, c.idej, c.fecha, coalesce(cd.importe, c.importe) AS importe, c.estado, c.codfp, fp.denofp, c.codcliente, cl.nomcom,
  cd.documento, c.doc, c.obs, c.idliquidacion
  FROM cobros c LEFT JOIN cobrosdocumentos cd ON cd.cobro = c.id
  LEFT JOIN fpago fp ON fp.idej = c.idej AND fp.codex = c.codfp
  LEFT JOIN clientes cl ON cl.idej = c.idej AND cl.codex = c.codcliente;
CREATE VIEW vcobrosclientes AS SELECT c.*, cl.nomcom, fp.denofp
  FROM cobros c LEFT JOIN clientes cl ON cl.idej = c.idej AND cl.codex = c.codcliente
  LEFT JOIN fpago fp ON fp.idej = c.idej AND fp.codex = c.codfp;
CREATE VIEW vlotes AS SELECT l.*, al.almacen FROM lotes l LEFT JOIN almacenes al ON al.idej = l.idej AND al.codex = l.codalmacen;
CREATE VIEW vconsumo AS SELECT * FROM consumo;
CREATE VIEW vcontactos AS SELECT * FROM contactos;
