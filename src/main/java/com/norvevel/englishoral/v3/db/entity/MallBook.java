/*
 * Maps one row of the ORMLite table mall_book: a book's name, learned and story counts, level
 * range, introduction, cover path, hot flag and owning course.
 */
package com.norvevel.englishoral.v3.db.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName="mall_book")
public class MallBook {

	/**
	 * book_id and course_id both name mall_book_idx, so ORMLite builds one index over the pair.
	 */
	@DatabaseField(indexName="mall_book_idx")
	public Integer book_id;
	
	@DatabaseField
	public String book_name;
	
	@DatabaseField
	public Integer learned_number;
	
	@DatabaseField
	public Integer stories_number;
	
	@DatabaseField
	public Integer max_level;
	
	@DatabaseField
	public Integer min_level;

	@DatabaseField
	public String book_introduction;
	
	@DatabaseField
	public String cover_filepath;
	
	@DatabaseField(indexName="mall_book_idx")
	public Integer course_id;
	
	@DatabaseField
	public Boolean hot_flag;
}
