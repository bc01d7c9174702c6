/*
 * Files a complaint about another user, whose login is set through setLogin and kept in saved
 * state under "other_user_login". A ListView of reasons allows one choice, held in pos; row clicks
 * and radio clicks both update pos and redraw the rows. The send button posts the login, the
 * reason number and the trimmed comment through an LPAsyncTask, then goes back on success or shows
 * the error in a toast.
 */
package ru.zendavex.ui;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.wonder.dating.R;

import ru.zendavex.app.LPApplication;
import ru.zendavex.data.LPResponse;
import ru.zendavex.utill.LPAsyncTask;

public class ComplainsFragment extends BaseFragment {

	private String login;
	/**
	 * Starts on "Other", so a complaint cannot be sent until either another reason is chosen or
	 * some text is typed.
	 */
	private int pos = OTHER_INDEX; //default value is "Other"
	public static final int OTHER_INDEX = 7;

	private EditText editText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// A login given through setLogin before creation wins; the saved state fills it in only
		// when it is still null.
		if (savedInstanceState != null && login == null) {
			login = savedInstanceState.getString("other_user_login");
		}

		// ADJUST_RESIZE makes the window shrink for the keyboard, so the comment field and the
		// button stay reachable.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		root = inflater.inflate(R.layout.fragment_complain, null);
		root.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// swallows clicks so they don't reach the views underneath
			}
		});

		UserHomeActivity.currentInflatedRoot = root;

		editText = (EditText) root.findViewById(R.id.complain_text);
		final ListView complainsList = (ListView) root.findViewById(R.id.complain_lv);

		String[] complainReasons = getResources().getStringArray(R.array.complains);

		final ComplainsAdapter adapter = new ComplainsAdapter(inflater, complainReasons);

		complainsList.setVerticalScrollBarEnabled(false);
		complainsList.setAdapter(adapter);
		complainsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				pos = position;
				adapter.notifyDataSetChanged();
			}
		});

		Button btnSend = (Button) root.findViewById(R.id.complain_btn_ok);
		btnSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sending needs a reason other than Other, or a non-blank comment: pos 7 with "
				// " trims to length 0 and sends nothing, while pos 2 with empty text is sent.
				if (pos != OTHER_INDEX || editText.getText().toString().trim().length() != 0) {

					LPApplication.hideSoftKeyboard(getActivity(), 0);
					new LPAsyncTask<Integer, Void, LPResponse>(getActivity()) {
						private int position;

						@Override
						protected void onPreExecute() {
							showDialog = false;
							setCancelable(false);
							super.onPreExecute();
						}

						@Override
						protected LPResponse doInBackground(Integer... params) {
							position = params[0]; //0-7
							String comment = editText.getText().toString().trim();
							// The reason goes out one-based: pos 0 is sent as 1, and pos 7 as 8.
							return LPApplication.getInstance().getAccountService().complain(login, position + 1, comment);
						}

						@Override
						protected void onPostExecute(LPResponse lpResponse) {
							super.onPostExecute(lpResponse);
							if (lpResponse.ok) {
								// The fragment may be detached by the time the reply arrives, so
								// going back happens only while an Activity is still attached.
								if (getActivity() != null) {
									getActivity().onBackPressed();
								}
							} else {
								LPApplication.getInstance().showToast(lpResponse.strErr.toString(), Toast.LENGTH_LONG);
							}
						}
					}.executeInThreadPool(pos);
				}
			}
		});

		return root;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (login != null) {
			outState.putString("other_user_login", login);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		setupActionBar();
	}

	@Override
	public String getActionBarTitle() {
		if (getActivity() != null) {
			return getString(R.string.str_manage_user_complain);
		}
		return null;
	}

	private void setupActionBar() {
		UserHomeActivity.getInstance().getSupportActionBar().show();
		UserHomeActivity.getInstance().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		UserHomeActivity.getInstance().getSupportActionBar().setDisplayShowHomeEnabled(true);
		UserHomeActivity.getInstance().getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back_white);

		UserHomeActivity.getInstance().crushesAndLightning.setVisibility(View.GONE);
		UserHomeActivity.getInstance().getSupportActionBar().setBackgroundDrawable(new ColorDrawable(LPApplication.getInstance().getResources().getColor(R.color.pink_main_color)));
		UserHomeActivity.getInstance().toolbar.setTitleTextColor(getResources().getColor(R.color.white));

		// Top padding is the action bar height alone, with no status bar term.
		UserHomeActivity.getInstance().frame.setPadding(0, LPApplication.getInstance().getActionBarHeight(), 0, 0);

		LPApplication.getInstance().switchTitleBar(getActivity(), false);
		if (UserHomeActivity.getInstance().bottomMenuView != null) {
			UserHomeActivity.getInstance().bottomMenuView.setVisibility(View.GONE);
		}
		getActivity().supportInvalidateOptionsMenu();
	}

	/**
	 * Its row count comes from the complains array, while each row's label comes from a string
	 * resource chosen by position.
	 */
	private class ComplainsAdapter extends BaseAdapter {
		private final LayoutInflater mInflater;
		private final String[] complainsReasonsList;

		public ComplainsAdapter(LayoutInflater inflater, String[] list){
			this.mInflater = inflater;
			this.complainsReasonsList = list;
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			Holder holder;

			if(convertView == null){
				convertView = mInflater.inflate(R.layout.view_row_complain, parent, false);
				holder = new Holder();
				holder.complainText = (TextView) convertView.findViewById(R.id.complain_name);
				holder.checkbox = (RadioButton) convertView.findViewById(R.id.complain_checkbox);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			// Positions 0 to 7 map to complains_1 to complains_8; the text of the array passed in
			// is not used for labels.
			if (position == 0) {
				holder.complainText.setText(getString(R.string.complains_1));
			} else if (position == 1) {
				holder.complainText.setText(getString(R.string.complains_2));
			} else if (position == 2) {
				holder.complainText.setText(getString(R.string.complains_3));
			} else if (position == 3) {
				holder.complainText.setText(getString(R.string.complains_4));
			} else if (position == 4) {
				holder.complainText.setText(getString(R.string.complains_5));
			} else if (position == 5) {
				holder.complainText.setText(getString(R.string.complains_6));
			} else if (position == 6) {
				holder.complainText.setText(getString(R.string.complains_7));
			} else if (position == 7) {
				holder.complainText.setText(getString(R.string.complains_8));
			}
			// Every redraw checks only the row whose position equals pos, which keeps the choice
			// single.
			if (pos == position) {
				holder.checkbox.setChecked(true);
			} else {
				holder.checkbox.setChecked(false);
			}

			// The row and its radio both set pos and redraw all rows, so tapping either one moves
			// the check mark.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pos = position;
					notifyDataSetChanged();
				}
			});

			holder.checkbox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pos = position;
					notifyDataSetChanged();
				}
			});

			return convertView;
		}

		@Override
		public int getCount() {
			return complainsReasonsList.length;
		}

		@Override
		public Object getItem(int position) {
			// Returns null for an empty list or a position at or past the end, instead of
			// throwing.
			if(getCount() == 0) return null;
			return position >= getCount() ? null : complainsReasonsList[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
	}

	/**
	 * Caches the row's views in its tag, so recycled rows skip findViewById.
	 */
	private class Holder{
		RadioButton checkbox;
		TextView complainText;
	}

	@Override
	public void cleanUp() {

	}

	/**
	 * Exposes the root view that onCreateView inflated; it is null before that call.
	 */
	public View getRoot() {
		return root;
	}
}
