/*
 * Row of the story table. It has its own generated id; the catalogue's story_id is indexed, and
 * course_id ties the story to its course.
 */
package com.norvevel.englishoral.v3.db.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName="story")
public class Story {

	@DatabaseField(generatedId=true)
	public Integer id;

	@DatabaseField(index=true)
	public Integer story_id;

	@DatabaseField
	public int course_id;

	@DatabaseField
	public String title;

	@DatabaseField
	public int orders;

	/**
	 * firstLaunchSetup sets this to story_id as text, so story 701 has folder "701".
	 */
	@DatabaseField
	public String packageFolder;

	@DatabaseField
	public long packageSize;

	@DatabaseField
	public String packageLocalPath;

	@DatabaseField
	public boolean downloadStatus;
}
