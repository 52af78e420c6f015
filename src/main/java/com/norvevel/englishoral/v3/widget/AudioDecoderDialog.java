/*
 * Shows a non-cancelable progress dialog while a background thread decodes each segment's mp3 with
 * Util.decodeAudio. The thread records each mp3 path with its decoded path in a shared map. After
 * every segment has been tried, the dialog dismisses itself unless auto-dismiss was turned off,
 * and the listener gets the map on the main thread. A segment whose decoding throws IOException is
 * left out of the map, so callers should expect missing keys.
 */
package com.norvevel.englishoral.v3.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.norvevel.englishoral.v3.learn.VoiceSegment;
import com.norvevel.englishoral.v3.util.Util;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

/**
 * 音频解码，返回需要的mp3文件真实路径对应的解码后文件路径
 * 使用方法举例：<br>
 * AudioDecoderDialog dlg = new AudioDecoderDialog(context, story_list, new AudioDecoderDialog.AudioDecoderListener() {
 * 		public void onComplete(HashMap<String, String> audioMap) {
 * 			
 * 		}
 * });
 * dlg.show();
 */
public class AudioDecoderDialog extends ProgressDialog {
	
	private List<VoiceSegment> voiceList;
	private HashMap<String, String> audioMap;
	private boolean isThreadRunning;
	private boolean autoDismiss = true;
	private AudioDecoderListener listener;
	
	public AudioDecoderDialog(Context context, List<VoiceSegment> voiceList, AudioDecoderListener listener) {
		super(context);
		this.listener = listener;
		this.voiceList = voiceList;
		// Sized to the segment count; two segments with the same mp3 path share one entry, and the
		// later put overwrites the earlier one.
		audioMap = new HashMap<String, String>(voiceList.size());
		setCancelable(false);
		isThreadRunning = false;
	}
	
	@Override
	public void show() {
		super.show();
		// The flag stops repeated show calls from starting a second decoding thread; a shown-again
		// dialog just waits for the first run.
		if(!isThreadRunning) {
			isThreadRunning = true;
			(new DecodeThread()).start();
		}
	}
	
	/**
	 * The decoding thread reads this once, after its loop ends, so it must be set before decoding
	 * finishes to have any effect.
	 */
	public void setAutoDismiss(boolean bAutoDismiss) {
		autoDismiss = bAutoDismiss;
	}
	
	/**
	 * 转换监听器
	 */
	public static interface AudioDecoderListener {
		void onComplete(HashMap<String, String> audioMap);
	}
	
	/**
	 * 转换线程
	 */
	class DecodeThread extends Thread {
		@Override
		public void run() {
			for(VoiceSegment segment : voiceList) {
				try {
					String wavPath = Util.decodeAudio(segment.mp3Path);
					audioMap.put(segment.mp3Path, wavPath);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(autoDismiss) {
				AudioDecoderDialog.this.dismiss();
			}
			if(listener != null) {
				Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable() {
					public void run() {
						listener.onComplete(audioMap);
					}
				});
			}
		}
	}
}
