package ru.qualatix.myreader.newimpl.feeds;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.qualatix.myreader.R;

/**
 * Title bar of the phone feed list: the label of the account shown.
 */
public class FeedsTitleFragment extends Fragment {

	private TextView title;

	/**
	 * Takes the same keys as FeedsFragment; only accountLabel is used. Without it the app name is
	 * shown.
	 */
	public void initFromArgs(Bundle args) {
		String label = args.getString("accountLabel");
		title.setText(label != null ? label : getString(R.string.MyReader));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.list_titlebar, null);
		title = (TextView) v.findViewById(R.id.list_title);
		return v;
	}
}
