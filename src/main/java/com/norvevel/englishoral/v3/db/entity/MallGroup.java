/*
 * ORMLite mapping of mall_group: a named group tied to a book and a course.
 */
package com.norvevel.englishoral.v3.db.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName="mall_group")
public class MallGroup {

	/**
	 * group_id, book_id and course_id all name mall_group_idx, so they form one three-column
	 * index.
	 */
	@DatabaseField(indexName="mall_group_idx")
	public Integer group_id;
	
	@DatabaseField
	public String group_name;

	@DatabaseField(indexName="mall_group_idx")
	public Integer book_id;
	
	@DatabaseField(indexName="mall_group_idx")
	public Integer course_id;
}
