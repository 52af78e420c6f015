// Stand-in for Umeng update's UmengUpdateAgent (com.umeng.update), which no registry serves.
// There is no update server: update() reports "no update" (1) unless a test gave a newer
// version with setServerResponse, then "has update" (0) with it.
package com.umeng.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

public class UmengUpdateAgent {
	private static boolean autoPopup = true;
	private static UmengUpdateListener updateListener;
	private static UmengDialogButtonListener dialogListener;
	private static UpdateResponse serverResponse;

	/** Test-only: the newer version the stand-in server offers (null: none). */
	public static void setServerResponse(UpdateResponse response) {
		serverResponse = response;
	}

	public static void setUpdateAutoPopup(boolean auto) {
		autoPopup = auto;
	}

	public static void setUpdateListener(UmengUpdateListener listener) {
		updateListener = listener;
	}

	public static void setDialogListener(UmengDialogButtonListener listener) {
		dialogListener = listener;
	}

	public static void update(final Context context) {
		final UmengUpdateListener listener = updateListener;
		final UpdateResponse response = serverResponse;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null)
					listener.onUpdateReturned(response != null ? 0 : 1, response);
				if (autoPopup && response != null)
					showUpdateDialog(context, response);
			}
		});
	}

	/**
	 * Buttons only report to the dialog listener here; Umeng's dialog also starts the download on
	 * Update now.
	 */
	public static void showUpdateDialog(Context context, UpdateResponse response) {
		new AlertDialog.Builder(context)
				.setTitle("New version " + response.version)
				.setMessage(response.updateLog)
				.setPositiveButton("Update now", report(5))
				.setNegativeButton("Not now", report(6))
				.setNeutralButton("Ignore this version", report(7))
				.show();
	}

	private static DialogInterface.OnClickListener report(final int status) {
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (dialogListener != null)
					dialogListener.onClick(status);
			}
		};
	}
}
