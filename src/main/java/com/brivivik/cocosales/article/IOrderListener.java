package com.brivivik.cocosales.article;

/**
 * Interface to be implemented in an activity to take the order id.
 */
public interface IOrderListener {

    /**
     * this must be launched from the activity when the order id is known.
     */
    void setOrderId(int idOrder);

}
