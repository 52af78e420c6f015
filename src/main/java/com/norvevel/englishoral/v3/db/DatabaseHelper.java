/*
 * SQLite open helper for englishoral.db. It creates the eleven entity tables on first open,
 * handles the upgrade from version 1 to 2, and hands out one lazily created RuntimeExceptionDao
 * per entity. DataUtil obtains every DAO through the getRT getters here. Table definitions are
 * read from the raw ormlite_config resource that DatabaseConfigUtil generates, not taken from
 * annotations at run time.
 */
package com.norvevel.englishoral.v3.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.norvevel.englishoral.v3.R;
import com.norvevel.englishoral.v3.db.entity.Course;
import com.norvevel.englishoral.v3.db.entity.MallBook;
import com.norvevel.englishoral.v3.db.entity.MallCourse;
import com.norvevel.englishoral.v3.db.entity.MallElementScroll;
import com.norvevel.englishoral.v3.db.entity.MallGroup;
import com.norvevel.englishoral.v3.db.entity.MallStory;
import com.norvevel.englishoral.v3.db.entity.Story;
import com.norvevel.englishoral.v3.db.entity.User;
import com.norvevel.englishoral.v3.db.entity.UserSchedule;
import com.norvevel.englishoral.v3.db.entity.UserStory;
import com.norvevel.englishoral.v3.db.entity.UserStoryPoint;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
	
	/**
	 * Each field caches one DAO. It stays null until its matching getter first runs, then keeps
	 * that instance for the helper's lifetime.
	 */
	private RuntimeExceptionDao<User, Integer> userRuntimeDao;
	private RuntimeExceptionDao<Course, Integer> courseRuntimeDao;
	private RuntimeExceptionDao<Story, Integer> storyRuntimeDao;
	private RuntimeExceptionDao<UserSchedule, Integer> scheduleRuntimeDao;
	private RuntimeExceptionDao<UserStory, Integer> userStoryRuntimeDao;
	private RuntimeExceptionDao<UserStoryPoint, Integer> userStoryPointRuntimeDao;
	private RuntimeExceptionDao<MallCourse, Integer> mallCourseRuntimeDao;
	private RuntimeExceptionDao<MallBook, Integer> mallBookRuntimeDao;
	private RuntimeExceptionDao<MallGroup, Integer> mallGroupRuntimeDao;
	private RuntimeExceptionDao<MallStory, Integer> mallStoryRuntimeDao;
	private RuntimeExceptionDao<MallElementScroll, Integer> mallElementScrollRuntimeDao;
	
	private static final String DATABASE_NAME =  "englishoral.db";
	/**
	 * onCreate runs only for a fresh database. On an existing install, raising this number makes
	 * Android call onUpgrade with the old and new values.
	 */
	private static final int DATABASE_VERSION = 2;

	public DatabaseHelper(Context context) {
		// The raw config resource lets ORMLite load the table and field mappings from the
		// generated file, so that file must be regenerated whenever an entity changes.
		super(context, DATABASE_NAME, null, DATABASE_VERSION,R.raw.ormlite_config);
	}

	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		// Tables are created without an if-not-exists guard. Any failure is logged and rethrown as
		// RuntimeException, so opening the database fails instead of continuing with missing
		// tables.
		try {
			TableUtils.createTable(connectionSource, User.class);
			TableUtils.createTable(connectionSource, Course.class);
			TableUtils.createTable(connectionSource, Story.class);
			TableUtils.createTable(connectionSource, UserSchedule.class);
			TableUtils.createTable(connectionSource, UserStory.class);
			TableUtils.createTable(connectionSource, UserStoryPoint.class);
			TableUtils.createTable(connectionSource, MallCourse.class);
			TableUtils.createTable(connectionSource, MallBook.class);
			TableUtils.createTable(connectionSource, MallGroup.class);
			TableUtils.createTable(connectionSource, MallStory.class);
			TableUtils.createTable(connectionSource, MallElementScroll.class);
		} catch (SQLException e) {
			Log.e(DatabaseHelper.class.getName(), "Can't create database", e);
			throw new RuntimeException(e);
		}
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db,ConnectionSource connectionSource, int oldVersion, int newVersion) {
		// Only the 1-to-2 step is handled. The UserStoryPoint table is dropped, with errors
		// ignored, and recreated empty, so every stored segment score and recording path is
		// discarded while the other tables keep their data. Any other version pair leaves the
		// schema untouched, and an error here is only printed.
		if (newVersion ==2 && oldVersion == 1){
			try {
				TableUtils.dropTable(connectionSource, UserStoryPoint.class, true);
				
				TableUtils.createTable(connectionSource, UserStoryPoint.class);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * The first call builds the DAO through getRuntimeExceptionDao and later calls reuse it; every
	 * getter below follows the same pattern. The DAO wraps SQLException in a RuntimeException
	 * instead of declaring it.
	 */
	public RuntimeExceptionDao<User, Integer> getRTUserDao(){
		if (userRuntimeDao == null)
			userRuntimeDao = getRuntimeExceptionDao(User.class);
		return userRuntimeDao;
	}
	
	public RuntimeExceptionDao<Course, Integer> getRTCourseDao(){
		if (courseRuntimeDao == null)
			courseRuntimeDao = getRuntimeExceptionDao(Course.class);
		return this.courseRuntimeDao;
	}

	public RuntimeExceptionDao<Story, Integer> getRTStoryDao(){
		if (storyRuntimeDao == null)
			storyRuntimeDao = getRuntimeExceptionDao(Story.class);
		return this.storyRuntimeDao;
	}
	
	public RuntimeExceptionDao<UserSchedule, Integer> getRTScheduleDao(){
		if (scheduleRuntimeDao == null)
			scheduleRuntimeDao = getRuntimeExceptionDao(UserSchedule.class);
		return this.scheduleRuntimeDao;
	}
	
	public RuntimeExceptionDao<UserStory, Integer> getRTUserStoryDao(){
		if (userStoryRuntimeDao == null)
			userStoryRuntimeDao = getRuntimeExceptionDao(UserStory.class);
		return this.userStoryRuntimeDao;
	}
	
	public RuntimeExceptionDao<UserStoryPoint, Integer> getRTUserStoryPointDao(){
		if (userStoryPointRuntimeDao == null)
			userStoryPointRuntimeDao = getRuntimeExceptionDao(UserStoryPoint.class);
		return this.userStoryPointRuntimeDao;
	}

	public RuntimeExceptionDao<MallCourse, Integer> getRTMallCourseDao(){
		if (mallCourseRuntimeDao == null)
			mallCourseRuntimeDao = getRuntimeExceptionDao(MallCourse.class);
		return this.mallCourseRuntimeDao;
	}

	public RuntimeExceptionDao<MallBook, Integer> getRTMallBookDao(){
		if (mallBookRuntimeDao == null)
			mallBookRuntimeDao = getRuntimeExceptionDao(MallBook.class);
		return this.mallBookRuntimeDao;
	}

	public RuntimeExceptionDao<MallGroup, Integer> getRTMallGroupDao(){
		if (mallGroupRuntimeDao == null)
			mallGroupRuntimeDao = getRuntimeExceptionDao(MallGroup.class);
		return this.mallGroupRuntimeDao;
	}

	public RuntimeExceptionDao<MallStory, Integer> getRTMallStoryDao(){
		if (mallStoryRuntimeDao == null)
			mallStoryRuntimeDao = getRuntimeExceptionDao(MallStory.class);
		return this.mallStoryRuntimeDao;
	}

	public RuntimeExceptionDao<MallElementScroll, Integer> getRTMallElementScrollDao(){
		if (mallElementScrollRuntimeDao == null)
			mallElementScrollRuntimeDao = getRuntimeExceptionDao(MallElementScroll.class);
		return this.mallElementScrollRuntimeDao;
	}

}
