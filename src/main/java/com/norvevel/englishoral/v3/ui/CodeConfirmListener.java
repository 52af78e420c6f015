/*
 * Redeems a code typed in three fields. The trimmed parts are joined with dashes, and an empty
 * part stops with a toast. A worker thread posts the code and parses the JSON reply. On the UI
 * thread, an accepted code (status 1) closes the popup and reloads the mall data through
 * Constants.onlineUtil. In every case the server's msg, or a failure string, is shown.
 */
package com.norvevel.englishoral.v3.ui;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.norvevel.englishoral.v3.R;
import com.norvevel.englishoral.v3.core.Constants;

import java.net.URLEncoder;

import org.json.JSONObject;

import dormeTix.simulator.Explorer;
import dormeTix.simulator.TextHandler;

/** Sends the redeem code (three parts, none empty) to the server; a code it takes unlocks content: the mall is reloaded. */
public class CodeConfirmListener implements View.OnClickListener {
	private Activity activity;
	private EditText[] parts;
	private PopupWindow popup;

	public CodeConfirmListener(Activity activity, EditText text1, EditText text2, EditText text3, PopupWindow popup) {
		this.activity = activity;
		this.parts = new EditText[] { text1, text2, text3 };
		this.popup = popup;
	}

	@Override
	public void onClick(View v) {
		// Fields "AB12", "CD" and "9" become "AB12-CD-9".
		String code = "";
		for (EditText part : parts) {
			String text = part.getText().toString().trim();
			if (text.length() == 0) {
				Toast.makeText(activity, R.string.mall_code_incomplete, Toast.LENGTH_SHORT).show();
				return;
			}
			// A dash is added only after the first part, so the code never begins with one.
			code += (code.length() == 0 ? "" : "-") + text;
		}
		// Copied into a final variable so the anonymous thread can read it.
		final String redeemCode = code;
		new Thread() {
			@Override
			public void run() {
				String msg;
				boolean taken = false;
				try {
					TextHandler handler = new TextHandler("utf8", false);
					new Explorer().explore("http://www.oralapp.example/index.php/oral/mall/redeemCode", "post", null,
							"code=" + URLEncoder.encode(redeemCode, "utf-8"), handler);
					JSONObject jo = new JSONObject(handler.getText());
					// Only status 1 counts as accepted.
					taken = jo.getInt("status") == 1;
					msg = jo.optString("msg");
				} catch (Exception e) {
					e.printStackTrace();
					msg = activity.getString(R.string.mall_code_failed);
				}
				// Final copies for the Runnable, which runs on the UI thread.
				final String text = msg;
				final boolean unlocked = taken;
				// The popup and the toast are views, so they are handled on the UI thread.
				activity.runOnUiThread(new Runnable() {
					public void run() {
						if (unlocked) {
							popup.dismiss();
							// The mall is reloaded only after an accepted code, because the code
							// unlocks new content.
							Constants.onlineUtil.updateMallData();
						}
						Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
					}
				});
			}
		}.start();
	}
}
