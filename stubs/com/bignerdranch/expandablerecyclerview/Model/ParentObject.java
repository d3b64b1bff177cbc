// Stand-in for expandablerecyclerview 1.x's ParentObject: not served by any registry here (only
// 2.1.1, with another API, is); written from this app's callers.
package com.bignerdranch.expandablerecyclerview.Model;

import java.util.List;

/**
 * A group in an ExpandableRecyclerAdapter. Its child list may be null, which shows no rows.
 */
public interface ParentObject {

    List<Object> getChildObjectList();

    void setChildObjectList(List<Object> list);
}
