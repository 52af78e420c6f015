/*
 * Downloads every story package of one course that is not yet downloaded, then unzips them and
 * opens the schedule screen. onCreate loads the course and its stories and calls tryStartDownload,
 * which checks the network and asks for consent on mobile data before startDownload runs a
 * DownloadTask. The task saves each package as a temporary file, renames it to a zip and stores
 * progress on the course and story records, so a later run resumes where this one stopped. When
 * every story is downloaded, onPostExecute unpacks the zips on a worker thread; otherwise the
 * screen returns to the paused state.
 */
package com.norvevel.englishoral.v3.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.norvevel.englishoral.v3.R;
import com.norvevel.englishoral.v3.core.ExtApplication;
import com.norvevel.englishoral.v3.db.DataUtil;
import com.norvevel.englishoral.v3.db.entity.Course;
import com.norvevel.englishoral.v3.db.entity.Story;
import com.norvevel.englishoral.v3.db.entity.User;
import com.norvevel.englishoral.v3.guide.SelectCourseActivity;
import com.norvevel.englishoral.v3.util.Decompress;
import com.norvevel.englishoral.v3.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DownloadActivity extends Activity implements View.OnClickListener {
	/**
	 * Maximum of the progress bar while downloading; decompressPackage replaces it with the story
	 * count so that secondary progress counts unpacked packages.
	 */
	private int downProgressMax = 101;
	private int downProgressValue = 0;
	private ProgressBar downProgress;
	private Button downCtrl;
	private Button downCancel;
	private TextView downTip;
	
	private User user;
	private Course course;
	private String coursePath;
	private String trainCoursePath;
	private int courseProgress;
	private int trainProgress;
	private Course trainCourse;
	/**
	 * Bytes still to download. Each task resets it to totalPackageSize and subtracts each story's
	 * packageSize when that story is saved or already present; onProgressUpdate turns it into
	 * remaining minutes.
	 */
	private long leftSize;
	private long totalPackageSize;
	private List<Story> storyList;
	private DownloadTask downloadTask;
	/**
	 * Serializes startDownload and stopDownload, which both replace or clear downloadTask.
	 */
	private final Object downTaskLock = new Object();
	private boolean isFirstPrepare;
	private AlertDialog quitDialog;
	
	@Override  
    public void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.download_activity);  
        
        downProgress = (ProgressBar) findViewById(R.id.down_prgress);
        downCtrl = (Button) findViewById(R.id.down_ctrl);
        downCtrl.setOnClickListener(this);
        downCancel = (Button) findViewById(R.id.down_cancel);
        downCancel.setOnClickListener(this);
        downTip = (TextView) findViewById(R.id.down_tip);
        
        // isFirst marks the first-run setup flow, where quitting goes to SelectCourseActivity
        // instead of only closing this screen.
        isFirstPrepare = getIntent().getBooleanExtra("isFirst", false);
        user = DataUtil.getUserActivated();
        int courseId = getIntent().getIntExtra("course_id",0);
        course = DataUtil.getCourse(courseId);
        trainCourse = DataUtil.getCourse(55);
        // Without a course there is nothing to download, so the screen closes before any field
        // that reads course is set.
        if(course == null){
        	finish();
        	return;
        }
        totalPackageSize = course.packageSize;
        
        downProgress.setMax(downProgressMax);
        storyList = DataUtil.getStoryList(course.course_id);
        coursePath = Util.getDataPath() + "/Course/" + course.course_id;
        // Percentage of stories already downloaded, e.g. 3 of 12 stories gives 100*3/12 = 25.
        courseProgress = 100 * course.downschedule / course.story_count;
        downProgress.setProgress(courseProgress);
        tryStartDownload();
    }
	
	/**
	 * Runs on the thread started in onPostExecute. Returns true when all zips are unpacked or the
	 * course was already marked decompressed, and false on an IOException, after posting the UI
	 * back to the paused state.
	 */
	private boolean decompressPackage(){
		try{
			if(!course.decompressed){
				downProgressMax = storyList.size();
				downProgressValue = 0;
				downProgress.setMax(downProgressMax);
				for(Story story:storyList){
					if(!new File(story.packageLocalPath).exists()){
						continue;	// unpacked before a failed run, its zip deleted
					}
					Decompress decompress = new Decompress(new FileInputStream(story.packageLocalPath), coursePath);
					decompress.unzip();
					File zipFile = new File(story.packageLocalPath);
					zipFile.delete();
					downProgressValue++;	
					downProgress.setSecondaryProgress(downProgressValue);
				}
				// Set and stored only after every package is unpacked, so an interrupted run
				// unpacks again and relies on skipping the zips it already deleted.
				course.decompressed = true;
				ExtApplication.application.dbHelper.getRTCourseDao().update(course);
			}
			
		} catch (IOException e) {
			// String.valueOf turns a null message into text. Only the out-of-space case gets the
			// blocking dialog, but every IOException restores the buttons below.
			if(String.valueOf(e.getMessage()).toLowerCase().contains("no space left")){
				this.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						AlertDialog dialog = new AlertDialog.Builder(DownloadActivity.this).setTitle("失败")
								.setMessage(R.string.err_no_space_left_to_decompress)
								.setCancelable(false).setPositiveButton("我知道了", new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										if(isFirstPrepare){
											Intent i = new Intent(DownloadActivity.this,SelectCourseActivity.class);
									   		startActivity(i);
									   		finish();
										}else{
											finish();
										}
									}
								}).create();
						dialog.show();
					}
				});
			}
			DownloadActivity.this.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						downCtrl.setEnabled(true);
						downCtrl.setTextColor(getResources().getColor(R.color.down_ctrl_btn_text));
						downCancel.setEnabled(true);
						downCancel.setTextColor(getResources().getColor(R.color.down_ctrl_btn_text));
						// Clearing the task lets the control button start a fresh download through
						// onClick.
						downloadTask = null;
						downTip.setText(R.string.pause_down_tip);
						downCtrl.setText(R.string.resume_download_text);
					}
			});
			
			return false;
		}
		return true;
	}
	
	private void goBack(){
		// The cancel button is disabled during unpacking, so back and cancel do nothing while
		// packages are unpacked.
		if(downCancel.isEnabled()){
			// Built once and reused; onPostExecute dismisses it if it is showing when unpacking
			// begins.
			if(quitDialog == null){
				quitDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.down_quit_dialog_title)
					.setMessage(isFirstPrepare?R.string.down_quit_dialog_msg1:R.string.down_quit_dialog_msg2)
					.setNegativeButton(R.string.down_quit_dialog_cancel_btn_text, null)
					.setPositiveButton(R.string.down_quit_dialog_ok_btn_text, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if(isFirstPrepare){
								Intent i = new Intent(DownloadActivity.this, SelectCourseActivity.class);
						   		startActivity(i);
						   		finish();
							}else{
								finish();
							}
						}
					}).create();
			}
			quitDialog.show();
		}
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// cancel(true) interrupts the worker thread; doInBackground also checks isCancelled
		// between stories and between reads.
		if(downloadTask != null){
			downloadTask.cancel(true);
		}
	}
	
	@Override
	public void onBackPressed(){
		goBack();
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.down_ctrl:
			// A null task means paused or not started, so the same button both resumes and pauses.
			if(downloadTask == null){
				tryStartDownload();
			}else{
				stopDownload();
			}
			break;
		case R.id.down_cancel:
			goBack();
			break;
		}
	}
	
	private void tryStartDownload(){
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// With no active network only an information dialog appears and no download starts.
		if(info == null){
			new AlertDialog.Builder(this).setTitle(R.string.no_net_dialog_title)
				.setMessage(R.string.no_net_dialog_msg).setPositiveButton(R.string.no_net_dialog_btn_text, null).show();
		}else if(info.getType()!=ConnectivityManager.TYPE_WIFI){
			new AlertDialog.Builder(this).setTitle(R.string.no_wifi_dialog_title)
					.setMessage(R.string.no_wifi_dialog_msg).setNegativeButton(R.string.no_wifi_dialog_cancel_btn_text, null)
					.setPositiveButton(R.string.no_wifi_dialog_ok_btn_text, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							new AlertDialog.Builder(DownloadActivity.this)
								.setTitle(R.string.mobile_down_dialog_title)
								.setMessage(String.format(getString(R.string.mobile_down_dialog_msg), totalPackageSize/1024/1024))
								.setNegativeButton(R.string.mobile_down_dialog_cancel_btn_text, null)
								.setPositiveButton(R.string.mobile_down_dialog_ok_btn_text, new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										startDownload();
									}
								}).show();
						}
					}).show();
		}else{
			Log.i("download", "net wifi");
			startDownload();
		}
	}
	
	private void startDownload(){
		synchronized (downTaskLock) {
			// Cancels any running task so that a single task writes the course files.
			if(downloadTask != null){
				downloadTask.cancel(true);
			}
			downTip.setText("");
			downloadTask = new DownloadTask();
			downloadTask.execute();
			downCtrl.setText(R.string.pause_download_text);
		}
	}
	
	private void stopDownload(){
		synchronized (downTaskLock) {
			if(downloadTask != null){
				downloadTask.cancel(true);
				downloadTask = null;
			}
			downTip.setText(R.string.pause_down_tip);
			downCtrl.setText(R.string.resume_download_text);
		}
	}
	
	class DownloadTask extends AsyncTask<Void, Float, Void>{

		@Override
		protected void onPreExecute() {
			
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			// Starts from the whole course size; stories already downloaded are subtracted as the
			// loop passes them.
			leftSize = totalPackageSize;
			HttpClient httpclient = new DefaultHttpClient();  
			Util.createDirIfNotExists(coursePath);
			long lastCheckTime = System.currentTimeMillis();
			int speedReadCount = 0;
			try{
				int failTime = 0;
				int invalidTime = 0;
				//download course package
				for(int i=0;i<storyList.size() && !isCancelled();i++){
					Story story = storyList.get(i);
					if(story.downloadStatus==false){	
						HttpGet httpget = new HttpGet("http://app.example/index.php/oral/story/download?story_id=" + story.story_id);
						HttpResponse response = httpclient.execute(httpget);
						
						InputStream is = response.getEntity().getContent();
						FileOutputStream fos = null;
						byte[] buf = new byte[512];
						int len = -1;
						len = is.read(buf);
						int totalRead = 0;
						float totalRate = 0;
						File f = new File(coursePath,story.packageFolder+".zip.tmp");
						f.createNewFile();
						// If the temp file cannot be created, the same story is retried after a
						// second; once failTime passes 3 the story is skipped and stays marked not
						// downloaded.
						if(!f.exists()){
							is.close();
							failTime++;
							if(failTime>3){
								continue;
							}else{
								try {
									Thread.sleep(1000);
								} catch (InterruptedException e) {
									return null;
								}
								i--;
								continue;
							}
						}
						fos = new FileOutputStream(f);
						failTime = 0;
						// failTime now counts re-requests of this package; three early stream ends
						// give up on it.
						while(failTime<3){
							if(isCancelled()){
								fos.close();
								return null;
							}
							// re-request the package when the stream ended early
							if(len==-1 && failTime<3){
								// A stream that ended after all content was read is complete. If
								// the length is unknown, getContentLength returns -1, so any end
								// counts as complete.
								if(totalRead>=response.getEntity().getContentLength()){
									break;
								}
								failTime++;
								response = httpclient.execute(httpget);
								is = response.getEntity().getContent();
								fos.close();
								// Reopening the output stream truncates the temp file, so the
								// retry writes the package from its first byte.
								fos = new FileOutputStream(f);
								totalRead = 0;
								len = is.read(buf);
								Log.i("download", "retry time:"+failTime);
								continue;
							}
							
							totalRead += len;
							speedReadCount += len;
							fos.write(buf, 0, len);
							
							long time = System.currentTimeMillis();
							long offsetTime = time - lastCheckTime;
							// Progress is published about once a second at most. Speed is in KB
							// per second: 2048000 bytes over 2000 ms gives 2000 / 2 = 1000.
							if(offsetTime>1000){
								float speed = (float)speedReadCount/1024/(offsetTime/1000f);
								lastCheckTime = time;
								speedReadCount = 0;
								// Course-wide percentage, taking every story to have this story's
								// size: downschedule 3, story_count 10, packageSize 1000 and
								// totalRead 500 give (3000+500)*100/10000 = 35. Capped at 100.
								totalRate = (course.downschedule*story.packageSize + totalRead) * 100L / (course.story_count * story.packageSize);
								if(totalRate>100){
									totalRate = 100;
								}
								courseProgress = (int)totalRate;
								Float[] progress = new Float[] {totalRate, speed};
								publishProgress(progress);
							}
							len = is.read(buf);
						}
						is.close();
						fos.close();
						
						// A file of 2 KB or less is not taken as a package. Such a result retries
						// the same story up to three times in a row, after which the loop moves to
						// the next story.
						if(failTime<3 && f.length()>2*1024){
							File zipFile = new File(coursePath,story.packageFolder+".zip");
							if(!zipFile.exists() || zipFile.isDirectory()){
								zipFile.delete();
							}
							boolean success = f.renameTo(zipFile);
							if(success){
								// downloaded becomes true when the count reaches story_count, and
								// onPostExecute reads it to choose between unpacking and pausing.
								course.downschedule++;
								course.downloaded = course.downschedule >= course.story_count;
								ExtApplication.application.dbHelper.getRTCourseDao().update(course);
								
								story.packageLocalPath = zipFile.getPath();
								story.downloadStatus = true;
								ExtApplication.application.dbHelper.getRTStoryDao().update(story);
								leftSize -= story.packageSize;
								invalidTime = 0;
							}
						}else if(invalidTime++<3){
							i--;
							Log.i("download", "invalid file size:"+f.length());
						}
						
					}else{
						leftSize -= story.packageSize;
					}
				}
				
			} catch (IOException e) {
				e.printStackTrace();
				// On a full disk the task cancels itself, so onCancelled runs instead of
				// onPostExecute and the button keeps its pause label. Other IO errors end the loop
				// and reach onPostExecute.
				if(String.valueOf(e.getMessage()).toLowerCase().contains("no space left")){
					cancel(true);
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							Toast.makeText(DownloadActivity.this.getApplication(), R.string.err_no_space_left, Toast.LENGTH_SHORT).show();
						}
					});
				}
			} finally {
				httpclient.getConnectionManager().shutdown();
			}

			return null;
		}
		
		@Override
		protected void onProgressUpdate(Float... values) {
			downProgress.setProgress(values[0].intValue());
			// Remaining minutes from remaining KB and speed in KB per second, e.g. 30720 KB at 256
			// KB/s is 120 s, shown as 2; clamped to the range 1 to 100.
			int leftTime = (int)(leftSize/1024L / values[1] / 60f);
			if(leftTime<=0)leftTime=1;
			if(leftTime>100)leftTime=100;
			downTip.setText(String.format(getString(R.string.down_tip),values[1].intValue(),leftTime));
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Reached only when the task was not cancelled; unpacking needs every story
			// downloaded.
			if(course.downloaded){	
				Log.i("decompress", "start to decompress");
				downCtrl.setEnabled(false);
				downCtrl.setTextColor(getResources().getColor(R.color.down_ctrl_btn_text_gray));
				downCancel.setEnabled(false);
				downCancel.setTextColor(getResources().getColor(R.color.down_ctrl_btn_text_gray));
				downTip.setText(R.string.decompress_tip);
				if(quitDialog!=null){
					if(quitDialog.isShowing()){
						quitDialog.dismiss();
					}
				}
				// Unpacking runs off the UI thread; decompressPackage posts its own UI changes on
				// failure.
				new Thread(){
					public void run(){
						boolean success = decompressPackage();
						if(success){
							// The course becomes the user's current course only after a successful
							// unpack.
							user.learning_course_id = course.course_id;
							ExtApplication.application.dbHelper.getRTUserDao().update(user);
							
							Intent intent = new Intent(DownloadActivity.this, ScheduleActivity.class);
							intent.putExtra("show_schedule_toast", true);
							// CLEAR_TOP removes activities above an existing ScheduleActivity in
							// the back stack.
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
							
							finish();
						}
					}
				}.start();
				
			}else{
				Log.i("download", "download break");
				// The download ended with skipped or failed stories, so the task is cleared and
				// the resume label shown, letting the user retry.
				stopDownload();
			}
		}
		
		@Override
		protected void onCancelled() {
			Log.i("download", "on cancelled");
		}
	}
}
