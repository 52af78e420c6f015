/*
 * Static helpers that read and write the app's local database through the ORMLite runtime DAOs
 * held by ExtApplication.application.dbHelper. They cover the activated user, the catalogue of
 * courses and stories, per-user story progress (a UserStory row counts as learned once learn_count
 * is above 0), per-segment scores, and the mall's courses, books, groups and stories with one
 * saved scroll position per book. getUserStory, checkUserStoryPoint and checkMallElementScroll
 * create a missing row on first access, so some reads also write. A SQLException from the query
 * builders is printed, not thrown, and becomes an empty list, zero, false or null depending on the
 * method.
 */
package com.norvevel.englishoral.v3.db;

import com.norvevel.englishoral.v3.core.Constants;
import com.norvevel.englishoral.v3.core.ExtApplication;
import com.norvevel.englishoral.v3.db.entity.Course;
import com.norvevel.englishoral.v3.db.entity.MallBook;
import com.norvevel.englishoral.v3.db.entity.MallCourse;
import com.norvevel.englishoral.v3.db.entity.MallElementScroll;
import com.norvevel.englishoral.v3.db.entity.MallGroup;
import com.norvevel.englishoral.v3.db.entity.MallStory;
import com.norvevel.englishoral.v3.db.entity.Story;
import com.norvevel.englishoral.v3.db.entity.User;
import com.norvevel.englishoral.v3.db.entity.UserStory;
import com.norvevel.englishoral.v3.db.entity.UserStoryPoint;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DataUtil {

	/**
	 * Returns the first user flagged activated. If none is flagged, it falls back to the row with
	 * Constants.DEFAULT_USER_ID, flags it and saves it so later calls find it directly. That
	 * default row must exist, because the lookup result is dereferenced without a check.
	 */
	public static User getUserActivated() {
		RuntimeExceptionDao<User, Integer> userDao=ExtApplication.application.dbHelper.getRTUserDao();
		List<User> data = userDao.queryForEq("activated", true);
		
		if (data.size()>0) {
			return data.get(0);
		} else {
			User user = userDao.queryForId(Constants.DEFAULT_USER_ID);
			user.activated=true;
			userDao.update(user);
			return user;
		}
	}

	/**
	 * Clears the flag on every user before setting it on one id, so afterwards only that user is
	 * activated. Swapping the two statements would clear the new flag too. An id that matches no
	 * row leaves nobody activated, and getUserActivated then falls back to the default user.
	 */
	public static void setUserActivated(int user_id) {
		RuntimeExceptionDao<User, Integer> userDao=ExtApplication.application.dbHelper.getRTUserDao();
		userDao.executeRaw("update user set activated=0");
		userDao.executeRaw("update user set activated=1 where id="+user_id);
	}

	public static User getUser(int user_id) {
		RuntimeExceptionDao<User, Integer> userDao=ExtApplication.application.dbHelper.getRTUserDao();
		return userDao.queryForId(user_id);
	}

	public static Course getCourse(int course_id) {
		RuntimeExceptionDao<Course, Integer> courseDao=ExtApplication.application.dbHelper.getRTCourseDao();
		return courseDao.queryForId(course_id);
	}
	
	/**
	 * Matches on the story_id column rather than the primary key. When no row matches,
	 * queryForFirst gives null, but a SQL error gives an empty new Story instead.
	 */
	public static Story getStory(int story_id) {
		RuntimeExceptionDao<Story, Integer> storyDao=ExtApplication.application.dbHelper.getRTStoryDao();
		Story story;
		try {
			story = storyDao.queryBuilder().where().eq("story_id", story_id).queryForFirst();
		} catch (SQLException e) {
			e.printStackTrace();
			story = new Story();
		}
		return story;
	}
	
	public static List<Story> getStoryList(int course_id) {
		RuntimeExceptionDao<Story, Integer> storyDao=ExtApplication.application.dbHelper.getRTStoryDao();
		
		List<Story> list;
		try {
			// Ordered ascending by the orders column; a SQL error yields an empty list rather than
			// null.
			list = storyDao.queryBuilder().orderBy("orders", true).where().eq("course_id", course_id).query();
		} catch (SQLException e) {
			e.printStackTrace();
			list = new ArrayList<Story>(1);
		}
		
		return list;
	}
	
	public static List<Course> getCourseList() {
		RuntimeExceptionDao<Course, Integer> courseDao=ExtApplication.application.dbHelper.getRTCourseDao();
		
		List<Course> list;
		try {
			list = courseDao.queryBuilder().orderBy("orders", true).query();
		} catch (SQLException e) {
			e.printStackTrace();
			list = new ArrayList<Course>(1);
		}
		return list;
	}

	
	/**
	 * Counts this user's rows for the course with learn_count above 0 and reports whether any
	 * exist. The initial true is always overwritten: by the count result, or by false on error.
	 */
	public static boolean hasAnyStoryLearned(int user_id, int course_id){
		boolean hasData = true;
		RuntimeExceptionDao<UserStory, Integer> userStoryDao=ExtApplication.application.dbHelper.getRTUserStoryDao();
		
		try {
			hasData = userStoryDao.countOf(
					userStoryDao.queryBuilder().setCountOf(true).where().eq("user_id", user_id)
					.and().eq("course_id", course_id)
					.and().gt("learn_count", 0)
					.prepare()) > 0;
		} catch (SQLException e) {
			e.printStackTrace();
			hasData=false;
		}
		
		return hasData;
	}

	public static int getStoryLearnedCount(int user_id, int course_id){
		int count = 0;
		RuntimeExceptionDao<UserStory, Integer> userStoryDao=ExtApplication.application.dbHelper.getRTUserStoryDao();

		try {
			// Same filter as hasAnyStoryLearned, but returns the count itself; on error the count
			// stays 0.
			count = (int) userStoryDao.countOf(
					userStoryDao.queryBuilder().setCountOf(true).where().eq("user_id", user_id)
					.and().eq("course_id", course_id)
					.and().gt("learn_count", 0)
					.prepare());
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return count;
	}

	/**
	 * Like getStoryLearnedCount but across every course, because only user_id and learn_count are
	 * filtered.
	 */
	public static int getStoryLearnedCountAll(int user_id){
		int count = 0;
		RuntimeExceptionDao<UserStory, Integer> userStoryDao=ExtApplication.application.dbHelper.getRTUserStoryDao();

		try {
			count = (int) userStoryDao.countOf(
					userStoryDao.queryBuilder().setCountOf(true).where().eq("user_id", user_id)
					.and().gt("learn_count", 0)
					.prepare());
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return count;
	}
	
	/**
	 * Learned rows for the user, earliest first_learn_date first. Unlike the list getters above,
	 * this one returns null on error, so callers must check.
	 */
	public static List<UserStory> getUserStoryLearnedAll(int user_id) {
		RuntimeExceptionDao<UserStory, Integer> userStoryDao=ExtApplication.application.dbHelper.getRTUserStoryDao();
		List<UserStory> list;
		try {
			list = userStoryDao.queryBuilder().orderBy("first_learn_date", true).where()
				.eq("user_id", user_id)
				.and().gt("learn_count", 0)
				.query();
		} catch (SQLException e) {
			e.printStackTrace();
			list = null;
		}
		return list;
	}
	
	/**
	 * Get-or-create: when no row exists for this user and story, a new one is inserted. The result
	 * is therefore not null unless create throws.
	 */
	public static UserStory getUserStory(int user_id, int story_id) {
		RuntimeExceptionDao<UserStory, Integer> userStoryDao=ExtApplication.application.dbHelper.getRTUserStoryDao();
		UserStory userStory = null;
		
		try {
			userStory = userStoryDao.queryBuilder().where().eq("user_id", user_id).and().eq("story_id", story_id).queryForFirst();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		if (userStory == null){
			userStory = new UserStory();
			userStory.user_id = user_id;
			userStory.story_id = story_id;
			
			// The new row takes its course_id from the catalogue story when one is found;
			// otherwise course_id keeps the entity's default.
			Story cStory = getStory(story_id);
			if (cStory != null) userStory.course_id = cStory.course_id;// a mall story has no catalogue row
			userStoryDao.create(userStory);			
		}
		
		
		return userStory;
	}

	/**
	 * Joins in Java. It takes the user's learned UserStory rows ordered by first learn date, then
	 * looks up each story_id in the catalogue, one query per row. Stories with no catalogue row
	 * are skipped, so the result can be shorter than the learned list. It returns null on error.
	 */
	public static List<Story> getLearnedStoryList(int user_id) {
		RuntimeExceptionDao<Story, Integer> storyDao=ExtApplication.application.dbHelper.getRTStoryDao();
		RuntimeExceptionDao<UserStory, Integer> userStoryDao=ExtApplication.application.dbHelper.getRTUserStoryDao();
		
		List<UserStory> list;
		List<Story> learnedStories;
		try {
			list =  userStoryDao.queryBuilder().orderBy("first_learn_date", true).where()
			.eq("user_id", user_id)
			.and().gt("learn_count", 0)
			.query();
			
			learnedStories = new ArrayList<Story>();
			for (UserStory userStory : list) {
				Story story = storyDao.queryBuilder().where().eq("story_id", userStory.story_id).queryForFirst();
				if (story!=null)
					learnedStories.add(story);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			learnedStories = null;
		}
		
		return learnedStories;
	}
	
	public static List<UserStoryPoint> getUserStoryPointList(int user_id, int story_id){
		RuntimeExceptionDao<UserStoryPoint, Integer> userStoryPointDao = ExtApplication.application.dbHelper.getRTUserStoryPointDao();
		
		List<UserStoryPoint> list;
		try {
			// One row per scored segment, ascending by segment_id; null on error.
			list = userStoryPointDao.queryBuilder().orderBy("segment_id", true)
					.where().eq("user_id", user_id).and().eq("story_id", story_id)
					.query();
		} catch (SQLException e) {
			e.printStackTrace();
			list = null;
		}
		return list;
	}

	/**
	 * Null both when the segment has no row and when the query fails.
	 */
	public static UserStoryPoint getUserStoryPoint(int user_id, int story_id, int segment_id){
		RuntimeExceptionDao<UserStoryPoint, Integer> userStoryPointDao = ExtApplication.application.dbHelper.getRTUserStoryPointDao();
		
		UserStoryPoint usp;
		try {
			usp = userStoryPointDao.queryBuilder()				
					.where().eq("user_id", user_id).and().eq("story_id", story_id).and().eq("segment_id", segment_id)
					.queryForFirst();
		} catch (SQLException e) {
			e.printStackTrace();
			usp = null;
		}
		
		return usp;
	}

	/**
	 * Averages the segment points with integer division, for example 80, 90 and 75 give 245 / 3 =
	 * 81. The result is 0 when the story is not learned, when it has no segment rows, or when any
	 * segment is at 0 or below, such as the -1 placeholder. Calling getUserStory here inserts a
	 * UserStory row if none exists.
	 */
	public static int getUserStoryFinalPoint(int user_id, int story_id){
		int oralScore = 0;

		UserStory userStory = getUserStory(user_id, story_id);
		if (userStory.learn_count>0){
			List<UserStoryPoint> list = getUserStoryPointList(user_id, story_id);
			int pointSum = 0;
			for (UserStoryPoint usp : list) {
				if (usp.point>0)
					pointSum += usp.point;
				else
					return oralScore;// an unscored segment means no final score yet
			}
			if (list.size()==0)
				oralScore=0;
			else
				oralScore = pointSum/list.size();
		}
		return oralScore;
	}
	
	/**
	 * Returns the stored point, or inserts a placeholder row with point -1 and returns -1. That
	 * placeholder makes getUserStoryFinalPoint report 0 until every segment is scored.
	 */
	public static int checkUserStoryPoint(int user_id, int story_id, int segment_id){
		RuntimeExceptionDao<UserStoryPoint, Integer> userStoryPointDao = ExtApplication.application.dbHelper.getRTUserStoryPointDao();
		
		UserStoryPoint usp = getUserStoryPoint(user_id, story_id, segment_id);
		if (usp == null){
			usp = new UserStoryPoint();
			usp.user_id = user_id;
			usp.story_id = story_id;
			usp.segment_id = segment_id;
			usp.point = -1;
			userStoryPointDao.create(usp);
		}
		return usp.point;
	}
	
	/**
	 * Inserts a new row when the segment has none, storing the path as given. Otherwise it updates
	 * that segment's row.
	 */
	public static void updateUserStoryPoint(int user_id, int story_id, int segment_id, int point, String filepath){
		RuntimeExceptionDao<UserStoryPoint, Integer> userStoryPointDao = ExtApplication.application.dbHelper.getRTUserStoryPointDao();
		
		UserStoryPoint usp = getUserStoryPoint(user_id, story_id, segment_id);
		try {
			if (usp == null){
				usp = new UserStoryPoint();
				usp.user_id = user_id;
				usp.story_id = story_id;
				usp.segment_id = segment_id;
				usp.point = point;
				usp.record_file_path=filepath;
				userStoryPointDao.create(usp);
			} else {
				UpdateBuilder<UserStoryPoint, Integer> updateBuilder = userStoryPointDao.updateBuilder();
				updateBuilder.where().eq("user_id", user_id).and().eq("story_id", story_id).and()
					.eq("segment_id", segment_id);
				// The point is always overwritten. The recording path is replaced only when
				// filepath is longer than 4 characters, so an empty or short value keeps the
				// previous recording.
				updateBuilder.updateColumnValue("point", point);
				if (filepath.length()>4)
					updateBuilder.updateColumnValue("record_file_path", filepath);
				updateBuilder.update();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public static MallCourse getMallCourse(int course_id) {
		// Primary-key lookup; null when absent.
		return ExtApplication.application.dbHelper.getRTMallCourseDao().queryForId(course_id);
	}

	public static List<MallCourse> getMallCourseList() {
		RuntimeExceptionDao<MallCourse, Integer> dao = ExtApplication.application.dbHelper.getRTMallCourseDao();
		try {
			// Sorted by course_sort; empty list on error.
			return dao.queryBuilder().orderBy("course_sort", true).query();
		} catch (SQLException e) {
			e.printStackTrace();
			return new ArrayList<MallCourse>(1);
		}
	}

	public static MallBook getMallBook(int course_id, int book_id) {
		RuntimeExceptionDao<MallBook, Integer> dao = ExtApplication.application.dbHelper.getRTMallBookDao();
		try {
			// Null when no book matches and also on error.
			return dao.queryBuilder().where().eq("course_id", course_id).and().eq("book_id", book_id).queryForFirst();
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}

	/** the books of a course, or every book when the course is -1 */
	public static List<MallBook> getMallBookList(int course_id) {
		RuntimeExceptionDao<MallBook, Integer> dao = ExtApplication.application.dbHelper.getRTMallBookDao();
		try {
			// Any negative value, not only -1, returns every book ordered by course and then by
			// book.
			if (course_id < 0)
				return dao.queryBuilder().orderBy("course_id", true).orderBy("book_id", true).query();
			return dao.queryBuilder().orderBy("book_id", true).where().eq("course_id", course_id).query();
		} catch (SQLException e) {
			e.printStackTrace();
			return new ArrayList<MallBook>(1);
		}
	}

	/** the books that hold stories the user learned */
	public static List<MallBook> getMallMyBookList(int user_id) {
		List<MallBook> list = new ArrayList<MallBook>();
		// Runs the learned-story query once per book across all courses, so the cost grows with
		// the number of books. The result keeps the course-then-book order.
		for (MallBook book : getMallBookList(-1)) {
			if (getUserAssignBookStoryLearnedCount(user_id, book.course_id, book.book_id) > 0)
				list.add(book);
		}
		return list;
	}

	public static List<MallGroup> getMallGroupList(int course_id, int book_id) {
		RuntimeExceptionDao<MallGroup, Integer> dao = ExtApplication.application.dbHelper.getRTMallGroupDao();
		try {
			// Groups of one book, ascending by group_id.
			return dao.queryBuilder().orderBy("group_id", true).where().eq("course_id", course_id).and().eq("book_id", book_id).query();
		} catch (SQLException e) {
			e.printStackTrace();
			return new ArrayList<MallGroup>(1);
		}
	}

	public static List<MallStory> getMallStoryList(int course_id, int book_id, int group_id) {
		RuntimeExceptionDao<MallStory, Integer> dao = ExtApplication.application.dbHelper.getRTMallStoryDao();
		try {
			// Stories of one group, ascending by story_sort.
			return dao.queryBuilder().orderBy("story_sort", true).where().eq("course_id", course_id).and().eq("book_id", book_id)
					.and().eq("group_id", group_id).query();
		} catch (SQLException e) {
			e.printStackTrace();
			return new ArrayList<MallStory>(1);
		}
	}

	public static MallStory getMallStory(int story_id) {
		return ExtApplication.application.dbHelper.getRTMallStoryDao().queryForId(story_id);
	}

	public static int getMallStoryNumberInBook(int course_id, int book_id) {
		RuntimeExceptionDao<MallStory, Integer> dao = ExtApplication.application.dbHelper.getRTMallStoryDao();
		try {
			// Counts stories across every group of the book; 0 on error.
			return (int) dao.countOf(dao.queryBuilder().setCountOf(true).where().eq("course_id", course_id).and().eq("book_id", book_id).prepare());
		} catch (SQLException e) {
			e.printStackTrace();
			return 0;
		}
	}

	public static int getUserAssignBookStoryLearnedCount(int user_id, int course_id, int book_id) {
		// Builds the full list just to count it; an error gives an empty list and so 0.
		return getUserAssignBookStoryLearnedStory(user_id, course_id, book_id).size();
	}

	/** the book's stories that the user learned */
	public static List<MallStory> getUserAssignBookStoryLearnedStory(int user_id, int course_id, int book_id) {
		RuntimeExceptionDao<MallStory, Integer> dao = ExtApplication.application.dbHelper.getRTMallStoryDao();
		RuntimeExceptionDao<UserStory, Integer> userStoryDao = ExtApplication.application.dbHelper.getRTUserStoryDao();
		try {
			// Subquery selecting the story_id of every story this user has learned, in any course.
			// The IN clause below narrows it to this book, so the database does the join in one
			// statement, ordered by story_sort.
			QueryBuilder<UserStory, Integer> learned = userStoryDao.queryBuilder();
			learned.selectColumns("story_id").where().eq("user_id", user_id).and().gt("learn_count", 0);
			return dao.queryBuilder().orderBy("story_sort", true).where().eq("course_id", course_id).and().eq("book_id", book_id)
					.and().in("story_id", learned).query();
		} catch (SQLException e) {
			e.printStackTrace();
			return new ArrayList<MallStory>(1);
		}
	}

	public static MallElementScroll getMallElementScroll(int course_id, int book_id) {
		RuntimeExceptionDao<MallElementScroll, Integer> dao = ExtApplication.application.dbHelper.getRTMallElementScrollDao();
		try {
			// Null when the book has no saved position yet, and on error.
			return dao.queryBuilder().where().eq("course_id", course_id).and().eq("book_id", book_id).queryForFirst();
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static void saveMallElementScroll(int course_id, int book_id, int group_id, int story_id, int group_offset, int story_offset) {
		RuntimeExceptionDao<MallElementScroll, Integer> dao = ExtApplication.application.dbHelper.getRTMallElementScrollDao();
		// Makes sure the row exists first, because the update below only changes existing rows.
		// Without that row, a first save would match nothing and be lost.
		checkMallElementScroll(course_id, book_id);
		try {
			UpdateBuilder<MallElementScroll, Integer> updateBuilder = dao.updateBuilder();
			updateBuilder.where().eq("course_id", course_id).and().eq("book_id", book_id);
			updateBuilder.updateColumnValue("group_id", group_id);
			updateBuilder.updateColumnValue("story_id", story_id);
			updateBuilder.updateColumnValue("group_offset", group_offset);
			updateBuilder.updateColumnValue("story_offset", story_offset);
			updateBuilder.update();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/** creates the book's scroll row when it is missing */
	public static void checkMallElementScroll(int course_id, int book_id) {
		// A new row starts with group_id and story_id at -1 and both offsets at 0.
		// getMallElementScroll returns these values until saveMallElementScroll writes real ones.
		if (getMallElementScroll(course_id, book_id) == null) {
			MallElementScroll mes = new MallElementScroll();
			mes.course_id = course_id;
			mes.book_id = book_id;
			mes.group_id = -1;
			mes.story_id = -1;
			mes.group_offset = 0;
			mes.story_offset = 0;
			ExtApplication.application.dbHelper.getRTMallElementScrollDao().create(mes);
		}
	}
}
