// Stand-in for Umeng update's UmengDialogButtonListener (com.umeng.update), which no registry serves.
package com.umeng.update;

public interface UmengDialogButtonListener {
	/** status: 5 = update now, 6 = not now, 7 = ignore this version. */
	void onClick(int status);
}
