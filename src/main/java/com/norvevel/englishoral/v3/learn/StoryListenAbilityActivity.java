/*
 * Runs a listening drill over one story's lines. onCreate finds the story from the stored
 * current_mall_story_id, parses a GB2312 file in the story's Picture folder into StoryLine
 * objects, opens a LineListDialog and an AudioDecoderDialog over that list and shows the line at
 * the intent's segIndex. Each shown line has its words shuffled into styled spans, play sends the
 * line's audio through one MediaPlayer, and next and previous wrap around. The line list, index
 * and count are static, so all instances share them.
 */
package com.norvevel.englishoral.v3.learn;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.norvevel.englishoral.v3.R;
import com.norvevel.englishoral.v3.util.AppUtil;
import com.norvevel.englishoral.v3.util.Util;
import com.norvevel.englishoral.v3.db.DataUtil;
import com.norvevel.englishoral.v3.db.entity.MallStory;
import com.norvevel.englishoral.v3.db.entity.User;
import com.norvevel.englishoral.v3.db.entity.UserStory;
import com.norvevel.englishoral.v3.widget.AudioDecoderDialog;
import com.norvevel.englishoral.v3.widget.LineListDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

public class StoryListenAbilityActivity 
	extends Activity 
	implements MediaPlayer.OnCompletionListener, View.OnClickListener {
	
	private static User user; 
	/**
	 * StoryLine objects in file order; each onCreate replaces this shared list.
	 */
	protected static ArrayList lines;

	private static MallStory story;
	private static String pictureDir;
	private static UserStory userStory;
	/**
	 * Index into lines of the shown line, package-private so other classes in the package can
	 * reach it; next and previous keep it within 0..lineCount-1.
	 */
	static int lineIndex;
	private static int lineCount;
	private String storyDir;
	
	private final String logTag = this.getClass().getSimpleName();
	
	protected StoryLine currentLine;

	/**
	 * Current sentence's word spans in the shuffled display order, rebuilt for every shown line.
	 */
	ArrayList spannedWords;
	/**
	 * Cleared by showLine; the score button compares its trimmed value with the sentence.
	 */
	String userInput;

	private GestureDetector gestureDetector;
	protected boolean ready = false;

	/**
	 * One player for the activity; methods that move lineIndex or change the data source lock on
	 * it, and onDestroy releases it.
	 */
	private MediaPlayer player = new MediaPlayer();
	/**
	 * Maps a line's audioKey to a URI string; while null, playCurrent returns without playing.
	 */
	protected HashMap audioPaths;

	protected ProgressBar progressBar;
	protected Button playButton;
	protected Button scoreButton;

	protected LinearLayout controlLayout;
	protected LinearLayout topLayout;

	protected TextView typedText;
	protected TextView contentText;
	protected TextView pageText;
	
	protected LineListDialog popupDialog;
	
	final Handler handler = new StoryHandler(this);

	private void buildSpannedText() {
		String[] words = this.currentLine.sentence.split(" ");
		Integer[] hideIndexes = AppUtil.shuffledIndexes(words.length);
		spannedWords = new ArrayList();
		for (Integer i : hideIndexes) {
			SpannableStringBuilder span = new SpannableStringBuilder(words[i]);
			// The size span uses dip units (the true flag), so 40 scales with screen density.
			span.setSpan(
					new AbsoluteSizeSpan(40, true), 
					0, 
					words[i].length(), 
					Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			span.setSpan(
					new WordSpan(this), 
					0, 
					words[i].length(), 
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			span.setSpan(
					new ForegroundColorSpan(Color.BLACK), 
					0, 
					words[i].length(), 
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			span.setSpan(
					new UnderlineSpan(), 
					0, 
					words[i].length(), 
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			spannedWords.add(span);
		}
		
		SpannableStringBuilder builder = new SpannableStringBuilder();
		for (SpannableStringBuilder b : (ArrayList<SpannableStringBuilder>)spannedWords) {
			builder.append(b);
			// Every word, including the last, is followed by a space.
			builder.append(' ');
		}
		
		this.contentText.setText(builder);
		// LinkMovementMethod is what lets the TextView pass taps on to clickable spans.
		this.contentText.setMovementMethod(LinkMovementMethod.getInstance());
	}

	private void showLine() {
		// Expects lineIndex in 0..lineCount-1; an out-of-range index, or an empty list, makes
		// lines.get throw.
		this.currentLine = (StoryLine) lines.get(lineIndex);
		
		// The page label is 1-based: index 0 of 12 lines shows "1/12".
		this.pageText.setText((lineIndex + 1) + "/" + lineCount);
		this.userInput = "";
		this.typedText.setText(this.userInput);
		this.buildSpannedText();
		
		this.progressBar.setProgress(0);
	}

	protected void playCurrent() {
		if (audioPaths == null) // a line chosen while the audio is still decoding has nothing to play yet
			return;
		synchronized (player) {
			if (player.isPlaying()) {
				player.stop();
			}
			// MediaPlayer only accepts a new data source after reset, whatever state the last play
			// left it in.
			player.reset();

			this.currentLine = (StoryLine) lines.get(lineIndex);
			try {
				player.setDataSource(this, Uri.parse((String) audioPaths.get(this.currentLine.audioKey)));
				// prepare is synchronous, so it blocks the calling thread until the file is ready;
				// an IOException is only printed and nothing plays.
				player.prepare();
				player.start();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	protected void startScoring(boolean record) {
		// Each call starts a new ScoreThread and passes the record flag through.
		new ScoreThread(this, record).start();
	}

	protected void next() {
		synchronized (player) {
			// Wraps forward: with 5 lines, index 4 becomes 5 and then 0.
			lineIndex++;
			if (lineIndex >= lineCount) {
				lineIndex = 0;
			}

			// Stops the old line's audio so it does not keep playing under the new line.
			if (player.isPlaying()) {
				player.stop();
			}
			this.showLine();
		}
	}

	protected void previous() {
		synchronized (player) {
			// Wraps backward: index 0 becomes lineCount - 1.
			lineIndex--;
			if (lineIndex < 0) {
				lineIndex = lineCount - 1;
			}

			if (player.isPlaying()) {
				player.stop();
			}
			this.showLine();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector sees every touch first; the return value still comes from the default
		// handling.
		gestureDetector.onTouchEvent(event);
		return super.onTouchEvent(event);
	}

	@Override
	public void finish() {
		super.finish();
		// Called after super.finish so the exit uses the left-in, right-out slide.
		overridePendingTransition(R.anim.leftin, R.anim.rightout);
	}

	@Override
	public void onClick(View sourceView) {
		switch (sourceView.getId()) {
		case R.id.btn_back:
			finish();
			break;

		case R.id.play:
			// Acts as a toggle: a tap while playing only stops, and the next tap replays the line
			// from the start through playCurrent.
			if (player.isPlaying()) {
				player.stop();
			} else {
				this.playCurrent();
			}

			break;

		case R.id.score:
			this.startScoring(false);
			// The progress bar shows whatever AppUtil.matchScore returns for the sentence against
			// the trimmed input.
			this.progressBar.setProgress(AppUtil.matchScore(this.currentLine.sentence, this.userInput.trim()));
			break;

		default:
			Log.i(this.logTag, "click occur");
			break;
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		synchronized(player) {}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		player.release();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// With no story for the stored id, the activity shows a toast and closes; the else branch
		// keeps the rest of setup from running.
		story = DataUtil.getMallStory(AppUtil.getInt("current_mall_story_id"));
		if (story == null) {
			//没有选定learn项
			Toast.makeText(this, getString(R.string.no_story_selected), Toast.LENGTH_SHORT).show();
			this.finish();
		} else {
			// For story 42 this is <data path>/Stories/42, with Picture and Mp3 folders beneath
			// it.
			storyDir = Util.getDataPath() + "/Stories/" + story.story_id;
			pictureDir = storyDir + "/Picture";
			String mp3Dir = storyDir + "/Mp3";

			setContentView(R.layout.activity_story_listen_ability);

			((TextView) findViewById(R.id.is_title)).setText(R.string.listen_ability_title);
			((ImageButton) findViewById(R.id.btn_back)).setOnClickListener(this);
			((TextView)this.findViewById(R.id.is_title)).setText(story.story_name);
			this.progressBar = (ProgressBar) this.findViewById(R.id.process_bar);
			this.playButton = (Button) this.findViewById(R.id.play);
			this.scoreButton = (Button) this.findViewById(R.id.score);
			this.controlLayout = (LinearLayout) this.findViewById(R.id.control_layout);
			this.topLayout = (LinearLayout) this.findViewById(R.id.top_layout);

			this.typedText = (TextView) this.findViewById(R.id.typed_text);
			this.contentText = (TextView) this.findViewById(R.id.content_text);
			this.pageText = (TextView) this.findViewById(R.id.page_text);
			
			this.playButton.setOnClickListener(this);
			this.scoreButton.setOnClickListener(this);
			this.pageText.setText("");

			this.gestureDetector = new GestureDetector(this, new GestureListener(this));

			user = DataUtil.getUserActivated();
			userStory = DataUtil.getUserStory(user.id, story.story_id);

			BufferedReader reader;
			// The line file is named <story_id>_a.txt and read as GB2312.
			File lineFile = new File(pictureDir, story.story_id + "_a.txt");
			// Reset before parsing so a failed read leaves a count of 0 rather than the previous
			// story's.
			lineCount = 0;
			try {
				reader = new BufferedReader(new InputStreamReader(new FileInputStream(lineFile), "gb2312"));
				lines = new ArrayList();

				int i = 0;
				String lineStr = null;
				String picStr = null;
				while ((lineStr = reader.readLine()) != null) {
					if (lineStr.contentEquals("")) {
						continue;
					}

					// Each line: picture name, then ":"-separated segments wrapped in one
					// character on each side, whose fields are split by "||"
					String[] lineParts = lineStr.split(":");
					picStr = pictureDir + "/" + lineParts[0];
					for (int j = 1; j < lineParts.length; j++) {
						// Drops the first and last character of each segment; a segment shorter
						// than two characters makes substring throw, and that is not caught as an
						// IOException. A colon inside the text also splits the segment.
						String segStr = lineParts[j].substring(1, lineParts[j].length() - 1);
						String[] segParts = segStr.split("\\|\\|");
						String audioPath = mp3Dir + "/" + segParts[0];
						// Only segments with at least three fields become lines. For
						// "p1.jpg:[a.mp3||x||Hi]" the segment yields a.mp3, x and Hi, with audio
						// path <story>/Mp3/a.mp3.
						if (segParts.length > 2) {
							// i counts only the accepted segments, so line numbers start at 1 and
							// have no gaps; each line costs one point lookup.
							int point = DataUtil.checkUserStoryPoint(
									user.id, story.story_id, ++i);
							StoryLine line = new StoryLine(
									picStr, audioPath, 
									segParts[1], segParts[2], 
									i, j == 1 ? true : false, point);
								
							lines.add(line);
						}
					}
				}
				reader.close();

				lineCount = lines.size();
			} catch (IOException e) {
				e.printStackTrace();
				Toast.makeText(this, getString(R.string.no_story_selected), Toast.LENGTH_SHORT).show();
				this.finish();
				return;
			}

			// Both dialogs get the same lines list that showLine and playCurrent index into.
			this.popupDialog = new LineListDialog(this, lines, new DialogListener(this));
			new AudioDecoderDialog(this, lines, new DialogListener(this)).show();
			this.popupDialog.setDismissible(false);
			this.popupDialog.show();
			this.progressBar.setProgress(0);

			Intent intent = this.getIntent();
			// segIndex defaults to 0 and is not range-checked before showLine reads lines with it.
			lineIndex = intent.getIntExtra("segIndex", 0);

			this.showLine();
		}
	}
}
