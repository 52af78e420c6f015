package com.norvevel.englishoral.v3.widget;

import java.util.List;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** Lists the story's lines (each shown by its toString()) and hands the chosen one to the listener. */
public class LineListDialog extends Dialog
{
	public interface OnLineSelectListener
	{
		void onLineSelected(int index, Object line);
	}

	public LineListDialog(Context context, final List lines, final OnLineSelectListener listener)
	{
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		ListView list = new ListView(context);
		list.setAdapter(new ArrayAdapter(context, android.R.layout.simple_list_item_1, lines));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				listener.onLineSelected(position, lines.get(position));
				dismiss();
			}
		});
		setContentView(list);
	}

	/** Whether the back key and a touch outside may dismiss the dialog. */
	public void setDismissible(boolean dismissible)
	{
		setCancelable(dismissible);
		setCanceledOnTouchOutside(dismissible);
	}
}
