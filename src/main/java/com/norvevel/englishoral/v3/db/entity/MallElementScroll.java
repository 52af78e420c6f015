/*
 * ORMLite mapping of mall_element_scroll: a group id, story id and their offsets, recorded per
 * course and book.
 */
package com.norvevel.englishoral.v3.db.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName="mall_element_scroll")
public class MallElementScroll {

	/**
	 * course_id and book_id share mall_element_scroll_idx, forming one two-column index.
	 */
	@DatabaseField(indexName="mall_element_scroll_idx")
	public Integer course_id;

	@DatabaseField(indexName="mall_element_scroll_idx")
	public Integer book_id;

	@DatabaseField
	public Integer group_id;
	
	@DatabaseField
	public Integer story_id;
	
	@DatabaseField
	public Integer group_offset;
	
	@DatabaseField
	public Integer story_offset;
}
