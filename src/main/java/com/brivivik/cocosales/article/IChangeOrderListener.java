/*
 * Receives edits to an order's discount, order number, notes, payment form and serve date, plus
 * line deletions.
 */
package com.brivivik.cocosales.article;

import java.util.Date;

public interface IChangeOrderListener {
    void orderDtoChanged(double newDto);

    void orderNumPedidoChanged(String newNumPedido);

    void orderObsFpagoChanged(String newObsComerciales, String newFormaPago);

    void orderFechaServirChanged(Date newFechaServir);

    void deleteOrderLine(int position, int orderId);
}
