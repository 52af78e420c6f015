/*
 * Maps the mall_course table with ORMLite, where course_id is the primary key, so each course id
 * has at most one row.
 */
package com.norvevel.englishoral.v3.db.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName="mall_course")
public class MallCourse {

	@DatabaseField(id=true)
	public Integer course_id;
	
	@DatabaseField
	public String course_name;

	@DatabaseField
	public Integer course_sort;
}
