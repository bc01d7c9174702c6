/*
 * Shows a developer screen for picking the server API base URL: a list of preset URLs from
 * resources, an editable field, and OK and Reset buttons. Tapping a list row copies its URL into
 * the field and rebinds the adapter, whose rows show a checkmark only where the row text equals
 * the field text. OK checks the field's format, stores it with Settings.setLastBaseUrl and, on the
 * UI thread, starts the home activity's pending logout task. Reset first puts the resource default
 * into the field and then saves and logs out the same way, without the format check. The view is
 * created with item clicks disallowed, and each handler apart from the field reset returns early
 * while they stay disallowed.
 */
package ru.zendavex.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.wonder.dating.R;

import ru.zendavex.app.LPApplication;
import ru.zendavex.utill.Settings;

public class DevMenuFragment extends BaseFragment {

	/**
	 * Selected row index: -1 until set, BASE_INDEX when a saved URL exists, and the tapped
	 * position after a list click.
	 */
	private int pos = -1;
	private EditText editText;
	/**
	 * Login kept across recreation under the "other_user_login" key; a value given through
	 * setLogin takes precedence over the saved one.
	 */
	private String login;

	public static final int BASE_INDEX = 0;
	/**
	 * Static, so all instances share it; it is reloaded from the string resource on every
	 * onCreateView and written into the field by Reset.
	 */
	private static String BASE_SERVER_API_URL = "";

	public DevMenuFragment() {
		isRootFragment = true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// The bundle value is used only when no login was set before the view was created.
		if (savedInstanceState != null) {
			// do login restore
			if (login == null) {
				login = savedInstanceState.getString("other_user_login");
			}
		}

		root = inflater.inflate(R.layout.fragment_dev_menu, null);
		// A root listener that does nothing makes the root clickable, so taps on empty space are
		// consumed instead of reaching views beneath it.
		root.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// do nothing
			}
		});
		UserHomeActivity.currentInflatedRoot = root;

		editText = (EditText) root.findViewById(R.id.complain_text);
		ListView listView = (ListView) root.findViewById(R.id.complain_lv);

		// A stored URL wins over the application's current base URL; a null or empty stored value
		// falls back to the application's.
		if (Settings.getLastBaseUrl() != null && !Settings.getLastBaseUrl().isEmpty()){
			pos = BASE_INDEX;
			editText.setText(Settings.getLastBaseUrl());
		}
		else{
			editText.setText(LPApplication.BASE_SERVER_API_URL);
		}

		// Read after the field is filled, so the field shows the saved or current URL while Reset
		// uses this resource default.
		BASE_SERVER_API_URL = getString(R.string.BASE_SERVER_API_URL);

		String[] serverUrls = getResources().getStringArray(R.array.dev_server_list);

		final ServerListAdapter adapter = new ServerListAdapter(inflater, serverUrls);

		listView.setVerticalScrollBarEnabled(false);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
				if(!isAllowItemClick()){
					return;
				}

				String url = (String) adapter.getItem(position);

				// The text must be set before notifyDataSetChanged, because rows choose their
				// checkmark by comparing with the field: after tapping row 2, only row 2 matches
				// and shows it.
				editText.setText(url);
				pos = position;
				adapter.notifyDataSetChanged();

			}

		});

		final Button btnOk = (Button) root.findViewById(R.id.complain_btn_ok);
		final Button btnReset = (Button) root.findViewById(R.id.complain_btn_reset);

		btnReset.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The field is reset before the click check, so it changes even while clicks are
				// disallowed; saving and logout happen only when they are allowed.
				editText.setText(BASE_SERVER_API_URL);

				if(!isAllowItemClick()){
					return;
				}
				// The trimmed text is stored, which here is the resource default just written.
				String url = editText.getText().toString().trim();
				LPApplication.hideSoftKeyboard(getActivity(), 0);

				Settings.setLastBaseUrl(url);

				if (LPApplication.getInstance().getUserHomeActivity() != null){
					LPApplication.getInstance().getUserHomeActivity().runOnUiThread(new Runnable() {
						public void run() {
							// Excluding RUNNING and FINISHED leaves only PENDING, so the logout
							// task is started only if it exists and has not run yet.
							if (UserHomeActivity.getInstance() != null && UserHomeActivity.getInstance().logoutTask != null && UserHomeActivity.getInstance().logoutTask.getStatus() != AsyncTask.Status.RUNNING && UserHomeActivity.getInstance().logoutTask.getStatus() != AsyncTask.Status.FINISHED) {
								UserHomeActivity.getInstance().logoutTask.executeInThreadPool();
							}
						}
					});
				}
			}
		});

		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!isAllowItemClick()){
					return;
				}
				String url = editText.getText().toString().trim();
				// The URL must be non-empty and contain the REFERRER string followed by "/api/";
				// otherwise a long toast is shown and nothing is saved.
				if (url.isEmpty() || !url.contains(getString(R.string.REFERRER) + "/api/")) {
					LPApplication.getInstance().showToast("Неверный формат URL", Toast.LENGTH_LONG);
					return;
				} else {
					LPApplication.hideSoftKeyboard(getActivity(), 0);
				}

				Settings.setLastBaseUrl(url);

				if (LPApplication.getInstance().getUserHomeActivity() != null){
					LPApplication.getInstance().getUserHomeActivity().runOnUiThread(new Runnable() {
						public void run() {
							if (UserHomeActivity.getInstance() != null && UserHomeActivity.getInstance().logoutTask != null && UserHomeActivity.getInstance().logoutTask.getStatus() != AsyncTask.Status.RUNNING && UserHomeActivity.getInstance().logoutTask.getStatus() != AsyncTask.Status.FINISHED) {
								UserHomeActivity.getInstance().logoutTask.executeInThreadPool();
							}
						}
					});
				}
			}
		});

		/**
		 * Popup
		 */

		root.findViewById(R.id.popup_btn_1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		root.findViewById(R.id.popup_btn_2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		root.findViewById(R.id.popup_btn_3).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		root.findViewById(R.id.popup_btn_4).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		root.findViewById(R.id.popup_btn_5).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		root.findViewById(R.id.popup_btn_6).setOnClickListener(new View.OnClickListener() {
			@Override
				public void onClick(View v) {
			}
		});

		root.findViewById(R.id.popup_btn_7).setOnClickListener(new View.OnClickListener() {
			@Override
				public void onClick(View v) {
			}
		});

		root.findViewById(R.id.popup_btn_8).setOnClickListener(new View.OnClickListener() {
			@Override
				public void onClick(View v) {
			}
		});

		// Only this popup button acts: it records the vote first-login time, then asks the home
		// activity to show the vote.
		root.findViewById(R.id.popup_btn_9).setOnClickListener(new View.OnClickListener() {
			@Override
				public void onClick(View v) {
				Settings.setVoteFirstLoginTime();
				UserHomeActivity.getInstance().showVote();
			}
		});

		root.findViewById(R.id.popup_btn_10).setOnClickListener(new View.OnClickListener() {
			@Override
				public void onClick(View v) {
			}
		});

		// Starts with clicks disallowed, so the list, OK and Reset handlers ignore taps until the
		// flag is switched back on.
		setAllowItemClick(false);

		return root;
	}

	@Override
	public void cleanUp() {
	}

	@Override
	public String getActionBarTitle() {
		// Returns null when the fragment is not attached to an activity.
		if (getActivity() != null){
			return "Dev menu";
		}
		else{
			return null;
		}
	}

	public View getRoot() {
		return root;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (login != null) {
			outState.putString("other_user_login", login);
		}
	}

	public void setLogin(String login) {
		this.login = login;
	}


	/**
	 * Caches a row's views in its tag, so recycled rows skip findViewById.
	 */
	private class Holder {
		TextView urlText;
		ImageView checkbox;
	}

	private class ServerListAdapter extends BaseAdapter {

		private final LayoutInflater mInflater;
		private final String[] serverUrls;

		public ServerListAdapter(LayoutInflater inflater, String[] urls) {
			mInflater = inflater;
			serverUrls = urls;
		}

		@Override
		public int getCount() {
			return serverUrls.length;
		}

		@Override
		public Object getItem(int position) {
			// Returns null for an empty list or for a position at or past the end.
			int count = getCount();
			if (count == 0) {
				return null;

			}
			String item = null;
			if (position < getCount()) {
				item = serverUrls[position];
			}
			return item;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final String item = (String) getItem(position);
			View view = convertView;
			Holder holder = null;

			// A null convertView means a new row: inflate it and attach a Holder; otherwise the
			// Holder stored in its tag is reused.
			if (view == null) {
				view = mInflater.inflate(R.layout.view_row_dev_server, parent, false);

				holder = new Holder();

				holder.urlText = (TextView) view.findViewById(R.id.complain_name);
				holder.checkbox = (ImageView) view.findViewById(R.id.complain_checkbox);

				view.setTag(holder);
			} else {
				holder = (Holder) view.getTag();
			}

			holder.urlText.setText(item);

			// An exact, untrimmed comparison with the field text; INVISIBLE rather than GONE keeps
			// the row layout the same whether checked or not.
			if (editText.getText().toString().equals(item) ) {
				holder.checkbox.setVisibility(View.VISIBLE);
			} else {
				holder.checkbox.setVisibility(View.INVISIBLE);
			}

			return view;
		}

	}

}
