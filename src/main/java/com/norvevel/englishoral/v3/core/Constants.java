package com.norvevel.englishoral.v3.core;

import com.norvevel.englishoral.v3.R;
import com.norvevel.englishoral.v3.util.OnlineLoader;
import com.umeng.update.UpdateResponse;

public class Constants {
	public static final int DEFAULT_USER_ID = 1;

	/** the update found by the update agent, null when there is none */
	public static UpdateResponse updateResponse;

	/** the training course's sound pictures, indexed by story_id - 701 */
	public static final int[] trainDrawableList = {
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

	public static OnlineLoader onlineUtil;
}
