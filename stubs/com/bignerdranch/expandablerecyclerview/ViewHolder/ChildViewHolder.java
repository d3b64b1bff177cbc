// Stand-in for expandablerecyclerview 1.x's ChildViewHolder: not served by any registry here
// (only 2.1.1, with another API, is); written from this app's callers.
package com.bignerdranch.expandablerecyclerview.ViewHolder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Holder of one row inside an expanded group.
 */
public class ChildViewHolder extends RecyclerView.ViewHolder {

    public ChildViewHolder(View itemView) {
        super(itemView);
    }
}
