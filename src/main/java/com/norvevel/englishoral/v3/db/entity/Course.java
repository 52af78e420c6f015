/*
 * Row of the course table. Its course_id comes from the catalogue and is the key, not a generated
 * value; download state is kept beside it.
 */
package com.norvevel.englishoral.v3.db.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName="course")
public class Course {

	@DatabaseField(id=true)
	public Integer course_id;

	@DatabaseField
	public String title;

	@DatabaseField
	public int orders;

	@DatabaseField
	public int story_count;

	@DatabaseField
	public long packageSize;

	@DatabaseField
	public int downschedule;

	@DatabaseField
	public boolean downloaded;

	/**
	 * SelectCourseActivity reads this: true sends the learner straight to the schedule instead of
	 * the download screen.
	 */
	@DatabaseField
	public boolean decompressed;
}
