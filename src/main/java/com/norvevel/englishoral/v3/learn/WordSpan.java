/*
 * Clickable span placed on one shuffled word. A tap appends that word and a space to the
 * activity's userInput and shows the result in typedText.
 */
package com.norvevel.englishoral.v3.learn;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

/** A shuffled word: a tap adds it to the learner's typed text. */
public class WordSpan extends ClickableSpan {
	private StoryListenAbilityActivity activity;

	public WordSpan(StoryListenAbilityActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View widget) {
		Spanned text = (Spanned) ((TextView) widget).getText();
		activity.userInput += text.subSequence(text.getSpanStart(this), text.getSpanEnd(this)) + " ";
		activity.typedText.setText(activity.userInput);
	}
}
