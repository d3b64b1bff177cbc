// Stand-in for expandablerecyclerview 1.x's ParentViewHolder: not served by any registry here
// (only 2.1.1, with another API, is); written from this app's callers.
package com.bignerdranch.expandablerecyclerview.ViewHolder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Holder of a group's card. ExpandableRecyclerAdapter puts its expand/collapse click listener on
 * itemView and on every ImageButton inside it.
 */
public class ParentViewHolder extends RecyclerView.ViewHolder {

    public ParentViewHolder(View itemView) {
        super(itemView);
    }
}
