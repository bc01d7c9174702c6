/*
 * Builds a manage-profile screen with logout and delete-account buttons, each of which first asks
 * for confirmation in a yes/no dialog that cannot be cancelled. Confirming logout starts the
 * logout task held by UserHomeActivity. Confirming deletion starts a new background task. That
 * task fades out the activity frame, asks the account service to delete the account, and on
 * success resets app status, cancels notifications and clears local data before starting the same
 * logout task. Every step reaches the activity through UserHomeActivity.getInstance(), so that
 * instance must be alive while dialogs and tasks run. onResume and onBackEvent reapply the
 * action-bar setup.
 */
package ru.zendavex.ui;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.wonder.dating.R;

import ru.zendavex.app.LPApplication;
import ru.zendavex.data.LPResponse;
import ru.zendavex.utill.LPAsyncTask;
import ru.zendavex.utill.Settings;

public class ManageProfileFragment extends BaseFragment {
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		root = inflater.inflate(R.layout.fragment_manage_profile, null);
		root.findViewById(R.id.user_logout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// ..raise popup
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(UserHomeActivity.getInstance(), R.style.AlertDialogStyle);
				alertDialogBuilder.setMessage(R.string.str_really_exit).setCancelable(false).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();

					// An AsyncTask instance can run only once, so the shared logout task is
					// started only while it is still pending. A repeated confirmation during or
					// after logout does nothing.
					if(UserHomeActivity.getInstance().logoutTask.getStatus() != AsyncTask.Status.RUNNING &&
							UserHomeActivity.getInstance().logoutTask.getStatus() != AsyncTask.Status.FINISHED)
						UserHomeActivity.getInstance().logoutTask.executeInThreadPool();
					}
				}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				// ..and show it
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			}});

		root.findViewById(R.id.user_delete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// ..raise popup
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(UserHomeActivity.getInstance(), R.style.AlertDialogStyle);
				alertDialogBuilder.setMessage(R.string.str_delete_account_warning).setCancelable(false).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();

					// A fresh task is built on every confirmation, unlike the single logout task
					// the activity keeps.
					final LPAsyncTask<Void, Void, LPResponse> deleteAccountTask = new LPAsyncTask<Void, Void, LPResponse>(getActivity()) {

						@Override
						protected void onPreExecute() {
							setCancelable(false);
							super.onPreExecute();
							// Outstanding account-service requests are cancelled before the delete
							// request is sent.
							LPApplication.getInstance().getAccountService().cancelAllHttpRequests();
							Log.e("TEST", "Account DELETE is is STARTED");
							ManageProfileFragment.this.getActivity().runOnUiThread(new Runnable() {
								public void run() {
									if (UserHomeActivity.getInstance().frame != null) {
										// The fade lasts 1500 ms. It hides the action bar when it
										// starts and leaves the frame at alpha 0 when it ends, so
										// the screen stays blank while the delete runs.
										// onPostExecute reverses this on failure.
										Animation ani = AnimationUtils.loadAnimation(UserHomeActivity.getInstance().getBaseContext(), R.anim.fadein);
										ani.setDuration(1500);
										ani.setAnimationListener(new Animation.AnimationListener() {
											@Override
											public void onAnimationStart(Animation animation) {
												if(UserHomeActivity.getInstance().getSupportActionBar() != null)
													UserHomeActivity.getInstance().getSupportActionBar().hide();
											}

											@Override
											public void onAnimationRepeat(Animation animation) {
											}

											@Override
											public void onAnimationEnd(Animation animation) {
												// The frame is checked again because it may be gone
												// by the time the animation finishes.
												if(UserHomeActivity.getInstance().frame != null) {
													UserHomeActivity.getInstance().frame.setAlpha(0.0f);
												}
											}
										});
										UserHomeActivity.getInstance().frame.startAnimation(ani);
									}
								}
							});
						}

						@Override
						protected LPResponse doInBackground(Void... params) {
							// Order matters: the server delete comes first, and only once it has
							// succeeded are status and notifications reset and local data cleared.
							LPResponse result = LPApplication.getInstance().getAccountService().deleteAccount();
							if (!result.ok)
								return result;
							LPApplication.getInstance().setApplicationStatus(LPApplication.APP_STATUS_INIT);
							// Notifications are removed only after a successful delete, since a
							// failure returns early above.
							NotificationManager notificationManager = (NotificationManager)UserHomeActivity.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
							notificationManager.cancelAll();
							LPApplication.clearDBandMaps(); // очистим DB и все мэп-данные
							return result;
						}

						@Override
						protected void onPostExecute(LPResponse result) {
							super.onPostExecute(result);
							// A failed delete keeps the user logged in: the error is told and the faded screen comes back.
							if (!result.ok) {
								LPApplication.getInstance().showToast(result.strErr.toString(), Toast.LENGTH_LONG);
								// The animation is cleared before the alpha is reset, so 1.0 is
								// the last value written and the frame is visible again.
								UserHomeActivity.getInstance().frame.clearAnimation();
								UserHomeActivity.getInstance().frame.setAlpha(1.0f);
								UserHomeActivity.getInstance().getSupportActionBar().show();
								return;
							}
							// This is the same pending-only guard used for the logout button. The
							// stored login values are blanked only when the logout task actually
							// starts here.
							if(UserHomeActivity.getInstance().logoutTask.getStatus() != AsyncTask.Status.RUNNING &&
									UserHomeActivity.getInstance().logoutTask.getStatus() != AsyncTask.Status.FINISHED) {
								Settings.setLastUserLogin("");
								Settings.setLastUserLogin2("");
								UserHomeActivity.getInstance().logoutTask.executeInThreadPool();
							}
						}
					};
					deleteAccountTask.executeInThreadPool();

					}
				}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				// ..and show it
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			}});
		return root;
	}
	
	/**
	 * Shows a back arrow and title on a pink bar with white title text. It hides the
	 * crushesAndLightning view and, when present, the bottom menu. It invalidates the options menu
	 * so the menu is rebuilt for this screen.
	 */
	private void setupActionBar() {
		UserHomeActivity.getInstance().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		UserHomeActivity.getInstance().getSupportActionBar().setDisplayShowHomeEnabled(true);
		UserHomeActivity.getInstance().getSupportActionBar().setDisplayShowTitleEnabled(true);
		UserHomeActivity.getInstance().getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back_white);
		// The top padding equals the action-bar height, so with a 56 px bar the content starts 56
		// px down, below the bar.
		UserHomeActivity.getInstance().frame.setPadding(0, LPApplication.getInstance().getActionBarHeight(), 0, 0);
		UserHomeActivity.getInstance().getSupportActionBar().setBackgroundDrawable(new ColorDrawable(LPApplication.getInstance().getResources().getColor(R.color.pink_main_color)));
		UserHomeActivity.getInstance().toolbar.setTitleTextColor(getResources().getColor(R.color.white));

		UserHomeActivity.getInstance().crushesAndLightning.setVisibility(View.GONE);
		LPApplication.getInstance().switchTitleBar(getActivity(), false);
		if(UserHomeActivity.getInstance().bottomMenuView != null)
			UserHomeActivity.getInstance().bottomMenuView.setVisibility(View.GONE);
		UserHomeActivity.getInstance().getSupportActionBar().show();

		getActivity().supportInvalidateOptionsMenu();
	}
	
	@Override
	public String getActionBarTitle() {
		// getString needs an attached activity, so a detached fragment returns null instead of a
		// title.
		if (getActivity() != null)
			return getString(R.string.str_settings_manage_profile);

		return null;
	}

	@Override
	public void onBackEvent() {
		// Returning to this fragment reapplies its bar setup, which another screen may have
		// changed.
		setupActionBar();
	}

	@Override
	public void onResume() {
		super.onResume();
		setupActionBar();
	}

	@Override
	public void cleanUp() {
	}

}
