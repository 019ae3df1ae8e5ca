/*
 * Receives a query result; BasicListFragment implements it to rebuild its list.
 */
package com.valrotia.mobile.activity;

import com.valrotia.mobile.db.entity.EntityResult;

public interface IEntityResultActivity {
    void setEntityResult(EntityResult entityResult);
}
