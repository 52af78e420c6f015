/*
 * The recite step of training. It takes its segments and decoded audio from the intent extras set
 * by TrainListenActivity instead of reading files or decoding, and it marks itself with isTrain.
 * After a session in which every segment is graded, it increments the user's learn count and
 * broadcasts progress_update so the training grid refreshes. Its error actions go back to
 * listening for the same story, close the screen, or open listening for the next story in list 55.
 */
package com.norvevel.englishoral.v3.train;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.norvevel.englishoral.v3.R;
import com.norvevel.englishoral.v3.core.ExtApplication;
import com.norvevel.englishoral.v3.db.DataUtil;
import com.norvevel.englishoral.v3.db.entity.Story;
import com.norvevel.englishoral.v3.db.entity.UserStory;
import com.norvevel.englishoral.v3.learn.StoryReciteActivity;
import com.norvevel.englishoral.v3.learn.VoiceSegment;
import com.norvevel.englishoral.v3.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class TrainReciteActivity extends StoryReciteActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isTrain = true;
    }

    @Override
    public void initStoryContent() {
        mUser = DataUtil.getUserActivated();
        mUserStory = DataUtil.getUserStory(mUser.id, mStory.story_id);
        mStoryDirPath = Util.getDataPath() + "/Course/" + mStory.course_id + "/" + mStory.packageFolder;
        String pictureDirPath = mStoryDirPath + "/Picture";
        mCoverPicturePath = pictureDirPath + "/" + mStory.packageFolder + "_cover.gif";

        // The cast relies on this extra being the ArrayList that TrainListenActivity.processFinal
        // put under "voiceList".
        mVoiceList = (ArrayList<VoiceSegment>) getIntent().getSerializableExtra("voiceList");
        System.out.println(mVoiceList.hashCode());
        mSegLength = mVoiceList.size();
    }

    @Override
    protected void initComponents() {
        super.initComponents();
        ((TextView) findViewById(R.id.nav_title)).setText(R.string.train_nav_title);
        //Judge whether there is a next story
        List<Story> storyList = DataUtil.getStoryList(55);
        // Treats orders as a 1-based position in list 55. For example, orders 3 in a 14-story list
        // sets nextStoryId to the story at index 3, the fourth one, while orders 14 leaves
        // nextStoryId unset.
        if (mStory.orders != storyList.size()) {// not last phonetic
            nextStoryId = storyList.get(mStory.orders).story_id;// next story id
        }
    }

    @Override
    public void startDecodeAudio() {
        // Marks the audio as decoded and reuses the passed map, then goes straight to the
        // decode-complete step.
        mAudioDecoded = true;
        mAudioMap = (HashMap) getIntent().getSerializableExtra("audioMap");
        onDecodeComplete();
    }

    @Override
    protected void onDecodeComplete() {
        new Thread() {
            public void run() {
                // The recognizer is set up on a worker thread, and an IOException while doing so
                // closes the screen instead of starting recording.
                try {
                    initRecognizer();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                    //Notice user start recording
                    showRecordNotice();
                } catch (IOException ex) {
                    ex.printStackTrace();
                    finish();
                }
            }
        }.start();
    }

    @Override
    protected void processFinal() {
        UserStory userStory = DataUtil.getUserStory(mUser.id, mStory.story_id);
        // The count changes only when every segment received a grade, that is, when the grade list
        // matches mSegLength.
        if(mGradeList.size() == mSegLength) {
            Integer count = userStory.learn_count;
            // A null count counts as 0, so the first full session stores 1.
            userStory.learn_count = (count == null ? 0 : count) + 1;
            userStory.learn_date = Util.getDateString(new Date());
            // first_learn_date is written only on the first full session and kept after that.
            if (userStory.learn_count == 1) {
                userStory.first_learn_date = userStory.learn_date;
            }
            ExtApplication.application.dbHelper.getRTUserStoryDao().update(userStory);
            // Received by TrainListActivity, which rebuilds its grid with the new count.
            sendBroadcast(new Intent("com.norvevel.englishoral.v3.progress_update"));
        }

        // Taken from the stored count, so a story finished in any earlier session also counts as
        // finished.
        isFinish = userStory.learn_count > 0;
    }

    @Override
    protected void checkErrorRetry() {
        // A retry restarts at the listening step, which reads and decodes the story again.
        Intent intent = new Intent(this, TrainListenActivity.class);
        intent.putExtra("story_id", mStory.story_id);
        startActivity(intent);
        finish();
    }

    @Override
    protected void checkErrorReturn() {
        finish();
    }

    @Override
    protected void checkErrorNext() {
        Intent intent = new Intent(this, TrainListenActivity.class);
        // Opens the listening step for the story chosen in initComponents.
        intent.putExtra("story_id", nextStoryId);
        startActivity(intent);
        finish();
    }
}
