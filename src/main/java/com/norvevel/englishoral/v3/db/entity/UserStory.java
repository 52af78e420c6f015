/*
 * One user's learning record for one story in a course. Rows are indexed by user_id, and dates are
 * stored as strings.
 */
package com.norvevel.englishoral.v3.db.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName="user_story")
public class UserStory {

	@DatabaseField(generatedId=true)
	public Integer id;

	@DatabaseField(index=true)
	public int user_id;

	@DatabaseField
	public int story_id;

	@DatabaseField
	public int course_id;

	/**
	 * Starts at 0 on new objects, so a new row counts no learning sessions rather than null.
	 */
	@DatabaseField
	public Integer learn_count = 0;

	@DatabaseField
	public String learn_date;

	@DatabaseField
	public String first_learn_date;

	@DatabaseField
	public String review_date;

	@DatabaseField
	public int progress;

	@DatabaseField
	public boolean listened;

	@DatabaseField
	public int sub_view_times;
}
