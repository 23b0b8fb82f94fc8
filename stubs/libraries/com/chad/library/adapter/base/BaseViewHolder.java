/*
 * Stand-in for the BaseViewHolder library class, which no registry serves: only the members that the app calls.
 */
package com.chad.library.adapter.base;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class BaseViewHolder extends RecyclerView.ViewHolder {

    public BaseViewHolder(View view) {
        super(view);
    }

    /**
     * No per-id cache here, unlike the library.
     */
    public View getView(int viewId) {
        return itemView.findViewById(viewId);
    }
}
