/*
 * Row of the user table, keyed by a given id; id 1 is the default user created on first launch.
 */
package com.norvevel.englishoral.v3.db.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName="user")
public class User {

	@DatabaseField(id=true)
	public Integer id;

	@DatabaseField
	public boolean activated;

	@DatabaseField
	public int learning_course_id;

	@DatabaseField
	public String nickname;

	@DatabaseField
	public String avatar;

	/**
	 * New rows start with 3 unless another value is set before saving.
	 */
	@DatabaseField
	public int push_story_count = 3;
}
