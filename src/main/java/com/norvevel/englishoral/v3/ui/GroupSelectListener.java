/*
 * Makes a tapped group row the current mall group, then has the group screen save its scroll and
 * reload that group's stories.
 */
package com.norvevel.englishoral.v3.ui;

import android.view.View;
import android.view.ViewGroup;

import com.norvevel.englishoral.v3.db.entity.MallGroup;
import com.norvevel.englishoral.v3.util.AppUtil;

/** A tapped group becomes current; the scroll is saved and its stories are loaded. */
public class GroupSelectListener implements View.OnClickListener {
	private MallGroupStoryActivity activity;

	public GroupSelectListener(MallGroupStoryActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		AppUtil.putInt("current_mall_group_id", ((MallGroup) v.getTag()).group_id);
		ViewGroup list = (ViewGroup) v.getParent();
		for (int i = 0; i < list.getChildCount(); i++) {
			// Every sibling row is set, so the row selected before is cleared and only the tapped
			// row ends up selected.
			list.getChildAt(i).setSelected(list.getChildAt(i) == v);
		}
		activity.saveScrollPosition("group");
		activity.reloadStories();
	}
}
