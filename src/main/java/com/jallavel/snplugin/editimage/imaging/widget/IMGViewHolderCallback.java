/*
 * Receives a click on a RecyclerView holder, passing the clicked holder.
 */
package com.jallavel.snplugin.editimage.imaging.widget;

import androidx.recyclerview.widget.RecyclerView;

public interface IMGViewHolderCallback {
    void onViewHolderClick(RecyclerView.ViewHolder viewHolder);
}
