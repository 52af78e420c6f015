/*
 * A training form of story listening: it builds the segment list from the story's "_a.txt" file,
 * plays the audio once decoding ends, then passes on to the recite step. initStoryContent turns
 * each non-empty line into VoiceSegments with picture and mp3 paths, and the first such line gets
 * empty text fields. processFinal sends every segment but the first, together with the decoded
 * audio map, to TrainReciteActivity and closes this screen.
 */
package com.norvevel.englishoral.v3.train;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.norvevel.englishoral.v3.R;
import com.norvevel.englishoral.v3.db.DataUtil;
import com.norvevel.englishoral.v3.learn.StoryListenActivity;
import com.norvevel.englishoral.v3.learn.VoiceSegment;
import com.norvevel.englishoral.v3.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class TrainListenActivity extends StoryListenActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void initStoryContent() throws IOException {
        mUser = DataUtil.getUserActivated();
        mUserStory = DataUtil.getUserStory(mUser.id, mStory.story_id);
        // Story files are laid out as <data path>/Course/<course_id>/<packageFolder>, with Picture
        // and Mp3 folders beneath it.
        mStoryDirPath = Util.getDataPath() + "/Course/" + mStory.course_id + "/" + mStory.packageFolder;
        String pictureDirPath = mStoryDirPath + "/Picture";
        mCoverPicturePath = pictureDirPath + "/" + mStory.packageFolder + "_cover.gif";
        String mp3DirPath = mStoryDirPath + "/Mp3";

        File aTxtFile = new File(pictureDirPath, mStory.packageFolder + "_a.txt");
        // The segment file is decoded as gb2312, not the platform default.
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(aTxtFile), "gb2312"));
        String line;
        mVoiceList = new ArrayList<VoiceSegment>();
        int lineNum = 0;
        int serialOrder = 0;
        // Each line reads "picture:field:field…". Every field loses one character at each end and
        // is then split on "||" into an mp3 name and two text parts. For example,
        // "p1.jpg:(a.mp3||Hi||Bye)" gives Picture/p1.jpg, Mp3/a.mp3, "Hi" and "Bye".
        while ((line = reader.readLine()) != null) {
            // Blank lines are skipped without being counted, so lineNum 1 is always the first
            // non-empty line.
            if (!line.contentEquals("")) {
                lineNum++;
                String[] sep = line.split(":");
                String picturePath = pictureDirPath + "/" + sep[0];
                for (int i = 1; i < sep.length; i++) {
                    String[] content = sep[i].substring(1, sep[i].length() - 1).split("\\|\\|");
                    String mp3Path = mp3DirPath + "/" + content[0];
                    VoiceSegment voiceSegment;
                    // First-line fields only need an mp3 name. Every later field must have at
                    // least three parts, or content[2] is out of range.
                    if (lineNum == 1) {
                        // serialOrder runs across the whole file, starting at 1. If the first line
                        // has two fields they become 1 and 2, and the next line starts at 3.
                        serialOrder++;
                        // i == 1 is true only for the first field on each line.
                        voiceSegment = new VoiceSegment(picturePath, mp3Path, "", "", serialOrder, i == 1);
                    } else {
                        serialOrder++;
                        voiceSegment = new VoiceSegment(picturePath, mp3Path, content[1], content[2], serialOrder, i == 1);
                    }
                    mVoiceList.add(voiceSegment);
                }
            }
        }
        reader.close();
        mSegLength = mVoiceList.size();

    }

    @Override
    public void initComponents() {
        super.initComponents();
        ((TextView) findViewById(R.id.nav_title)).setText(R.string.train_nav_title);
        // The right nav button, subtitles and story title are all hidden in training mode.
        findViewById(R.id.nav_right_text_btn).setVisibility(View.INVISIBLE);
        subEnabled = false;
        storyTitleView.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onDecodeComplete() {

        // The decode dialog is dismissed off the UI thread, and playback is then started on the UI
        // thread, but only if the screen is not paused.
        new Thread() {
            public void run() {
                decoderDialog.dismiss();
                decoderDialog = null;
                if (!isPaused) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mPlayCtrlButton.setImageResource(R.drawable.icon_pause_play_mix);
                            isPlaying = true;
                            voicePlayer.start();
                            showSwipeGuide();
                        }
                    });//end runOnUiThread
                }
            }
        }.start();

    }

    @Override
    protected void processFinal() {
        //Create intent for recite activity
        Intent intent = new Intent(this, TrainReciteActivity.class);
        intent.putExtra("story_id", mStory.story_id);
        intent.putExtra("segIndex", 0);
        // The list is copied so that removing an entry leaves mVoiceList unchanged; ArrayList is
        // Serializable, which putExtra needs.
        ArrayList<VoiceSegment> recitableVoiceList = new ArrayList<VoiceSegment>(mVoiceList);
        // Drops the first segment, which comes from the first non-empty line and carries empty
        // text.
        recitableVoiceList.remove(0);
        System.out.println(recitableVoiceList.hashCode());
        intent.putExtra("voiceList", recitableVoiceList);
        // The already decoded audio is handed over so that TrainReciteActivity.startDecodeAudio
        // can skip decoding.
        intent.putExtra("audioMap", mAudioMap);
        startActivity(intent);
        // This screen is closed so that Back from the recite step does not return to it.
        finish();
    }

}
