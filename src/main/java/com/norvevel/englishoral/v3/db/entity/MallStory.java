/*
 * ORMLite mapping of mall_story: a story's name, sort order, level, download value and its book,
 * group and course.
 */
package com.norvevel.englishoral.v3.db.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName="mall_story")
public class MallStory {

	/**
	 * Primary key; StoryListenAbilityActivity builds the story's folder path from this id.
	 */
	@DatabaseField(id=true)
	public Integer story_id;

	@DatabaseField
	public String story_name;

	@DatabaseField
	public Integer story_sort;

	@DatabaseField
	public Integer story_level;

	/**
	 * book_id, group_id and course_id together form the mall_story_idx index.
	 */
	@DatabaseField(indexName="mall_story_idx")
	public Integer book_id;

	@DatabaseField(indexName="mall_story_idx")
	public Integer group_id;

	@DatabaseField(indexName="mall_story_idx")
	public Integer course_id;
	
	@DatabaseField
	public Integer downloading;
}
