/*
 * Row of user_schedule that pairs a user id with a story id under its own generated key.
 */
package com.norvevel.englishoral.v3.db.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName="user_schedule")
public class UserSchedule {

	@DatabaseField(generatedId=true)
	public Integer id;

	@DatabaseField
	public int user_id;

	@DatabaseField
	public int story_id;
}
