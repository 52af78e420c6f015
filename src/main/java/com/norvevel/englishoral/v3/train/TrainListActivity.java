/*
 * Lists a fixed set of training stories as a grid and opens the listening step for whichever one
 * is tapped. Each tile pairs a story from list 55 with an icon chosen by its position and a tip
 * built from the active user's learn count. A broadcast receiver rebuilds the grid whenever a
 * progress update is sent, which TrainReciteActivity does after a full session, so the counts stay
 * current. A welcome dialog is shown only on the first visit, guarded by a stored preference flag.
 */
package com.norvevel.englishoral.v3.train;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvevel.englishoral.v3.R;
import com.norvevel.englishoral.v3.core.ExtApplication;
import com.norvevel.englishoral.v3.db.DataUtil;
import com.norvevel.englishoral.v3.db.entity.Story;
import com.norvevel.englishoral.v3.db.entity.User;
import com.norvevel.englishoral.v3.db.entity.UserStory;

import java.util.List;

public class TrainListActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private BroadcastReceiver progressReceiver;
    private GridView gridView;

    /**
     * Icons are matched to stories by list position, not by story id: resetDataList indexes this
     * array with a running counter, so getStoryList(55) may return at most these 14 entries.
     */
    private int[] drawableList = {
            R.drawable.ii,
            R.drawable.i,
            R.drawable.e,
            R.drawable.ee,
            R.drawable.ae,
            R.drawable.ac,
            R.drawable.ev,
            R.drawable.o,
            R.drawable.uu,
            R.drawable.u,
            R.drawable.er,
            R.drawable.ai,
            R.drawable.auu,
            R.drawable.ci
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.train_main_activity);
        findViewById(R.id.nav_left_btn).setOnClickListener(this);
        ((TextView) findViewById(R.id.nav_title)).setText("发音训练");
        gridView = (GridView) findViewById(R.id.grid);
        gridView.setOnItemClickListener(this);
        // The grid is filled once before the receiver exists, so the first render comes straight
        // from the database.
        resetDataList();
        // Each progress update discards the old adapter and rebuilds every tile from the database.
        progressReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                resetDataList();
            }
        };
        // Registered here and unregistered in onDestroy, so updates are received for the whole
        // life of the activity, including while it is in the background.
        registerReceiver(progressReceiver, new IntentFilter("com.norvevel.englishoral.v3.progress_update"));

        if(!ExtApplication.application.defaultSp.getBoolean("train_viewed",false)) {
            // The flag is written with commit before the dialog is shown, so the dialog appears
            // once even if the screen is left before it is dismissed.
            ExtApplication.application.defaultSp.edit().putBoolean("train_viewed",true).commit();
            new AlertDialog.Builder(this).setTitle("欢迎来到发音训练").setMessage("是否在听故事时遇到个别单词或句子无法五星过关的情况？这里将帮助你快速矫正发音，练就地道口语").setPositiveButton("我知道了",null).show();
        }
        // Slide-in animation for entering; finish applies the mirrored slide-out.
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (progressReceiver != null) unregisterReceiver(progressReceiver);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.nav_left_btn:
                finish();
                break;
        }
    }

    /**
     * A new adapter is built on each call rather than updating the old one. The active user must
     * be non-null, and each story needs a UserStory row for that user, because user.id and
     * learn_count are read without checks.
     */
    private void resetDataList() {
        User user = DataUtil.getUserActivated();
        GridAdapter adapter = new GridAdapter(this);
        List<Story> storyList = DataUtil.getStoryList(55);
        int index = 0;
        for (Story story : storyList) {
            RowItem item = new RowItem();
            item.story_id = story.story_id;
            // The running index ties icon to order, so the third story gets R.drawable.e.
            item.drawableRes = drawableList[index++];
            UserStory userStory = DataUtil.getUserStory(user.id, story.story_id);
            // For example, a learn_count of 3 gives the tip "已学3次".
            item.tip = "已学" + userStory.learn_count + "次";
            adapter.add(item);
        }
        gridView.setAdapter(adapter);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The clicked RowItem is read back from the adapter, and only its story_id is passed on,
        // under the "story_id" key.
        RowItem item = (RowItem) adapterView.getItemAtPosition(position);
        Intent intent = new Intent(this, TrainListenActivity.class);
        intent.putExtra("story_id", item.story_id);
        startActivity(intent);
        Log.i("trainlist", "item click " + item.story_id);
    }

    @Override
    public void finish() {
        super.finish();
        // Overriding finish means the exit animation runs both for the nav back button and for any
        // other call to finish.
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    /**
     * Holds the data for one grid tile: the story to open, its icon resource and its tip text.
     */
    class RowItem {
        int story_id;
        int drawableRes;
        String tip;
    }

    class GridAdapter extends ArrayAdapter<RowItem> {

        public GridAdapter(Context context) {
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled views are reused and only refilled, so each call must set both the icon and
            // the tip.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.train_grid_elem, null);
            }
            RowItem item = getItem(position);
            ((ImageView) convertView.findViewById(R.id.icon)).setImageResource(item.drawableRes);
            ((TextView) convertView.findViewById(R.id.tip)).setText(item.tip);
            return convertView;
        }
    }

}
