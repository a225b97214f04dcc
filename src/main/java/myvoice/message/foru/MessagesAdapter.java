/*
 * Fills each row of the messageslist layout from a message cursor. Column 1 is the recipient,
 * column 2 a status code ("0" scheduled, "1" sent) that also sets the row colour, and column 3 the
 * time text. CursorAdapter calls newView to inflate a row and bindView to fill it. getView
 * delegates to the superclass for the row it returns.
 */
package myvoice.message.foru;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TableRow;
import android.widget.TextView;

public class MessagesAdapter extends CursorAdapter {

	private final LayoutInflater mInflater;
	LayoutInflater viewInflator;
	Cursor cursor;

	public MessagesAdapter(Context context, Cursor c) {
		super(context, c);

		mInflater = LayoutInflater.from(context);
		cursor = c;
	}

	/** Here we bind the data to the View **/
	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		TextView rec_display = (TextView) view.findViewById(R.id.rec_display);
		rec_display.setText("To:" + cursor.getString(1)); // recipient

		TextView status_display = (TextView) view
				.findViewById(R.id.status_display);

		String status = null;

		TableRow tr = (TableRow) view.findViewById(R.id.myrow_title_display);

		// Any status other than "0" or "1" leaves status null and the row colour unchanged.
		if (cursor.getString(2).equals("0")) { //0 for scheduled
			status = "Status:Scheduled";
			tr.setBackgroundColor(Color.DKGRAY);
		} else if (cursor.getString(2).equals("1")) { //1 for sent
			status = "Status:Sent";
			tr.setBackgroundColor(Color.GRAY);
		}

		status_display.setText(status);

		TextView spec_time_display = (TextView) view
				.findViewById(R.id.spec_time_display);
		spec_time_display.setText(cursor.getString(3));

	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {

		View v = LayoutInflater.from(context).inflate(R.layout.messageslist,
				parent, false);
		return v;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final View result;
		ViewHolder holder;

		// The returned row comes from CursorAdapter's getView, which in turn calls newView and
		// bindView above.
		result = super.getView(position, convertView, parent);

		if (convertView == null) {

			mInflater.inflate(R.layout.messageslist, parent, false);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		return result;
	}

	/**
	 * A single view type means any recycled row can be rebound at any position.
	 */
	@Override
	public int getItemViewType(int position) {
		return 0;

	}

	/**
	* Indicates how many types of views we will use.
	* 
	* @return The number of types we are using.
	*/
	@Override
	public int getViewTypeCount() {

		return 1;
	}

	private class ViewHolder {

		private TextView textView;

		public TextView nameView;
	}

}
