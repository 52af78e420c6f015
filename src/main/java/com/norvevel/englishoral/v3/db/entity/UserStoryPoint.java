/*
 * Score of one segment of a story for one user, with an optional recording path. Rows are indexed
 * by user_id.
 */
package com.norvevel.englishoral.v3.db.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName="user_story_point")
public class UserStoryPoint {

	@DatabaseField(generatedId=true)
	public Integer id;

	@DatabaseField(index=true)
	public int user_id;

	@DatabaseField
	public int story_id;

	@DatabaseField
	public int segment_id;

	@DatabaseField
	public Integer point;

	/**
	 * Defaults to an empty string rather than null on new objects.
	 */
	@DatabaseField
	public String record_file_path = "";
}
