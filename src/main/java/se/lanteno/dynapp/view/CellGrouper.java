/*
 * Groups content nodes under section titles and flattens the groups into one list for display. The
 * constructor asks the SectionTitle for each node's title and files the node under it. buildItems
 * then emits each title followed by its nodes, with a running index.
 */
package se.lanteno.dynapp.view;

import java.util.ArrayList;
import java.util.List;

import se.lanteno.dynapp.content.ContentArray;
import se.lanteno.dynapp.content.ContentNode;

class CellGrouper {
	private final List<CellGroup> groups = new ArrayList<CellGroup>();

	/**
	 * A null array leaves the grouper with no groups, so buildItems returns an empty list.
	 */
	CellGrouper(SectionTitle titles, ContentArray array) {
		if (array == null) {
			return;
		}
		for (int i = 0; i < array.size(); i++) {
			ContentNode node = array.get(i);
			String title = titles.resolveSectionTitle(node);
			addCell(title, node);
		}
	}

	/**
	 * A linear search keeps groups in the order their titles are first seen. A title that appears
	 * again later joins its earlier group instead of starting a new one.
	 */
	private CellGroup findOrAddGroup(String key) {
		for (CellGroup group : groups) {
			if (group.key.equals(key)) {
				return group;
			}
		}
		CellGroup group = new CellGroup(key);
		groups.add(group);
		return group;
	}

	public void addCell(String title, ContentNode cell) {
		CellGroup group = findOrAddGroup(title);
		group.addCell(cell);
	}

	/**
	 * Example: nodes A (title X), B (title Y) and C (title X) give [X, A@0, C@1, Y, B@2]. The
	 * index counts cells across all groups in grouped order, not in array order.
	 */
	List<Object> buildItems() {
		List<Object> ret = new ArrayList<Object>();
		int index = 0;
		for (CellGroup group : groups) {
			ret.add(group.getKey());
			for (ContentNode node : group.getCells()) {
				ret.add(new IndexedContent(node, index));
				index++;
			}
		}
		return ret;
	}

	private class CellGroup {
		private final String key;
		private final List<ContentNode> cells;

		CellGroup(String key) {
			this.key = key;
			cells = new ArrayList<ContentNode>();
		}

		public void addCell(ContentNode cell) {
			cells.add(cell);
		}

		public List<ContentNode> getCells() {
			return cells;
		}

		public String getKey() {
			return key;
		}

	}
}
