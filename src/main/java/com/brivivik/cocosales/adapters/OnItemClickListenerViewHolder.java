/*
 * Click and long-click callback for a RecyclerView row, given the holder, the item and an int;
 * LoteAdapter passes a cursor row id as that int.
 */
package com.brivivik.cocosales.adapters;

import androidx.recyclerview.widget.RecyclerView;

import com.brivivik.cocosales.model.SelectedItem;

public interface OnItemClickListenerViewHolder {

    void onClick(RecyclerView.ViewHolder v, SelectedItem item, int position);

    boolean onLongClick(RecyclerView.ViewHolder v, SelectedItem item, int position);
}
