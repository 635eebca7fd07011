/*
 * Adds a check-click event to the view-holder click callback.
 */
package com.jallavel.snplugin.editimage.imaging.widget;

import androidx.recyclerview.widget.RecyclerView;

public interface IMGGalleryHolderCallback extends IMGViewHolderCallback {
    void onCheckClick(RecyclerView.ViewHolder viewHolder);
}
