// Stand-in for expandablerecyclerview 1.x's ExpandableRecyclerAdapter: not served by any registry
// here (only 2.1.1, with another API, is); written from this app's callers.
package com.bignerdranch.expandablerecyclerview.Adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.bignerdranch.expandablerecyclerview.Model.ParentObject;
import com.bignerdranch.expandablerecyclerview.ViewHolder.ChildViewHolder;
import com.bignerdranch.expandablerecyclerview.ViewHolder.ParentViewHolder;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * Shows each group and, while it is expanded, the rows of its child list. Groups start collapsed.
 * No flattened copy is kept: positions are worked out from the group list, the groups' current
 * child lists and the expanded set on every call, so changes show after notifyDataSetChanged().
 * A click on a group's itemView, or on any ImageButton inside it, expands or collapses the group.
 */
public abstract class ExpandableRecyclerAdapter<PVH extends ParentViewHolder, CVH extends ChildViewHolder>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_PARENT = 0;
    private static final int TYPE_CHILD = 1;

    protected Context mContext;
    private List<ParentObject> mParentItemList;
    private Set<Object> mExpandedParents = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());

    public ExpandableRecyclerAdapter(Context context, List<ParentObject> parentItemList) {
        mContext = context;
        mParentItemList = parentItemList;
    }

    public abstract PVH onCreateParentViewHolder(ViewGroup parentViewGroup);

    public abstract CVH onCreateChildViewHolder(ViewGroup childViewGroup);

    public abstract void onBindParentViewHolder(PVH parentViewHolder, int position, Object parentObject);

    public abstract void onBindChildViewHolder(CVH childViewHolder, int position, Object childObject);

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        if (viewType == TYPE_PARENT) {
            return onCreateParentViewHolder(viewGroup);
        }
        return onCreateChildViewHolder(viewGroup);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Object item = getVisibleItem(position);
        if (getItemViewType(position) == TYPE_PARENT) {
            final ParentObject parent = (ParentObject) item;
            View.OnClickListener toggle = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleParent(parent);
                }
            };
            setToggleListener(holder.itemView, toggle, true);
            onBindParentViewHolder((PVH) holder, position, parent);
        } else {
            onBindChildViewHolder((CVH) holder, position, item);
        }
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (ParentObject parent : mParentItemList) {
            count += 1 + getVisibleChildren(parent).size();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        int index = 0;
        for (ParentObject parent : mParentItemList) {
            if (position == index) {
                return TYPE_PARENT;
            }
            index += 1 + getVisibleChildren(parent).size();
            if (position < index) {
                return TYPE_CHILD;
            }
        }
        throw new IndexOutOfBoundsException("position " + position + ", count " + index);
    }

    private Object getVisibleItem(int position) {
        int index = 0;
        for (ParentObject parent : mParentItemList) {
            if (position == index) {
                return parent;
            }
            index++;
            List<Object> children = getVisibleChildren(parent);
            if (position < index + children.size()) {
                return children.get(position - index);
            }
            index += children.size();
        }
        throw new IndexOutOfBoundsException("position " + position + ", count " + index);
    }

    private List<Object> getVisibleChildren(ParentObject parent) {
        List<Object> children = parent.getChildObjectList();
        if (children == null || !mExpandedParents.contains(parent)) {
            return Collections.emptyList();
        }
        return children;
    }

    private void toggleParent(ParentObject parent) {
        if (mExpandedParents.contains(parent)) {
            mExpandedParents.remove(parent);
        } else {
            mExpandedParents.add(parent);
        }
        notifyDataSetChanged();
    }

    /**
     * Sets the listener on the view itself when isRoot, and on every ImageButton below it.
     */
    private void setToggleListener(View view, View.OnClickListener listener, boolean isRoot) {
        if (isRoot || view instanceof ImageButton) {
            view.setOnClickListener(listener);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setToggleListener(group.getChildAt(i), listener, false);
            }
        }
    }
}
