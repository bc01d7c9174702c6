/*
 * Shows a single-choice list for one profile attribute and writes the chosen option back into the
 * current user's profile block. The caller passes a map through setGroupInformation before the
 * view is created, and only the map's last entry is used. That entry's key supplies the title,
 * attribute name, block name and type, and its value list supplies the row labels and which row
 * starts selected. The inner adapter draws one radio row per label, checks the row whose label
 * equals selectedItem, and on a tap records that label and the parsed option key in newValue. The
 * done menu item stores newValue in the block, marks the block and the profile changed, and goes
 * back.
 */
package ru.zendavex.ui;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.wonder.dating.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import ru.zendavex.app.LPApplication;
import ru.zendavex.data.profile.EProfileType;
import ru.zendavex.data.profile.ProfileAttrAbstract;
import ru.zendavex.data.profile.ProfileAttrOptionSingle;
import ru.zendavex.data.user.User;
import ru.zendavex.data.user.UserBlock;
import ru.zendavex.data.user.UserBlockAttr;

public class PersonalInfoFragment extends BaseFragment {
	/**
	 * The id of the single options-menu item, which saves the choice and closes the screen.
	 */
	public static final int MENU_ID_SAVE_PROFILE = 1;

	private ItemListAdapter itemListAdapter;
	/**
	 * Row labels in map order; the adapter receives this same list object, not a copy.
	 */
	private ArrayList<String> childs = new ArrayList<>();
	private String header;

	private User user;

	private LinkedHashMap<ProfileAttrAbstract, ArrayList<Pair<String, Boolean>>> mGroups;
	private RecyclerView viewsItemView;

	private TextView titleContainer;
	private View tapToMoreInfo;
	/**
	 * Alternates between 0 and 1 so that taps on the "more info" view show and hide the
	 * descriptions for "appear".
	 */
	private int clickCount = 0;

	private boolean isSelected;
	private String selectedItem;

	private String nameAttr;
	private String blockName;

	/**
	 * Stays null until a row is tapped; the boxed Integer lets a save tell "no choice made" apart
	 * from any key.
	 */
	private Integer newValue;
	private EProfileType attrType;

	@Override
	public View onCreateView(LayoutInflater inflater,
							 ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		root = inflater.inflate(R.layout.fragment_my_profile_personal_info, null);

		viewsItemView = (RecyclerView) root.findViewById(R.id.item_container);
		tapToMoreInfo = root.findViewById(R.id.personal_info_tap_to_more_info_container);
		titleContainer = (TextView) root.findViewById(R.id.personal_info_title_container);

		user = LPApplication.getInstance().getAccountService().getUser();

		// Passing size() makes getChildrenCount read index size() - 1, the last entry. mGroups
		// must therefore be set and non-empty before the view is created.
		int childGroupCount = this.getChildrenCount(mGroups.size());

		// With zero children, which includes "block" and "self" attributes, header, nameAttr,
		// blockName and attrType stay null and the list is empty.
		if (childGroupCount > 0) {
			// A LinkedHashMap keeps insertion order, so "last" here means the entry inserted last.
			this.header = ((ProfileAttrAbstract) mGroups.keySet().toArray()[mGroups.size() - 1]).description;
			this.nameAttr = ((ProfileAttrAbstract) mGroups.keySet().toArray()[mGroups.size() - 1]).name;
			this.blockName = ((ProfileAttrAbstract) mGroups.keySet().toArray()[mGroups.size() - 1]).parentBlockName;
			this.attrType = ((ProfileAttrAbstract) mGroups.keySet().toArray()[mGroups.size() - 1]).getType();

			for (int i = 0; i < childGroupCount; i++){
				String childText = ((ArrayList<Pair<String, Boolean>>) mGroups.values().toArray()[mGroups.size() - 1]).get(i).first;
				boolean isSelected = ((ArrayList<Pair<String, Boolean>>) mGroups.values().toArray()[mGroups.size() - 1]).get(i).second;

				Log.d("TEST", "selected item child = " + childText + " / isSelected = " + isSelected);

				// If several pairs are flagged true, the last one wins as the preselected label.
				if(isSelected){
					this.selectedItem = childText;
				}

				childs.add(childText);

			}

			int lastCheckedPosition = 0;

			// The result is 0 when the block is missing, the attribute is missing or the value is
			// empty; otherwise the stored text is parsed, e.g. "3" gives 3. A non-numeric value
			// throws NumberFormatException.
			if(user.getBlocksMap().get(blockName) == null ||
					user.getBlocksMap().get(blockName).getAttribut(nameAttr) == null ||
					user.getBlocksMap().get(blockName).getAttribut(nameAttr).getValue().length() == 0){
				lastCheckedPosition = 0;
			}
			else {
				lastCheckedPosition = Integer.parseInt(user.getBlocksMap().get(blockName).getAttribut(nameAttr).getValue());
			}

			Log.d("TEST", "lastCheckedPosition = " + lastCheckedPosition);
		}

		if(header != null){
			titleContainer.setText(header);
		}

		// The "tap for more info" view is shown only for the "identity" and "appear" attributes.
		if("identity".equals(nameAttr) || "appear".equals(nameAttr)){
			tapToMoreInfo.setVisibility(View.VISIBLE);
		}

		// attrType can be null here, but only when childs is empty, and then onBindViewHolder,
		// which switches on it, is never called.
		itemListAdapter = new ItemListAdapter(childs, this.attrType);
		viewsItemView.setAdapter(itemListAdapter);
		// Declares that content changes never change the RecyclerView's own size, so a data change
		// does not trigger a relayout of the list container.
		viewsItemView.setHasFixedSize(true);

		LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
		viewsItemView.setLayoutManager(mLayoutManager);

		// For "appear", taps alternate between showing and hiding the descriptions. For
		// "identity", each tap opens the identity detail screen.
		tapToMoreInfo .setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if("appear".equals(nameAttr)) {
					if (clickCount == 0) {
						itemListAdapter.showDescription(true);
						clickCount++;
					} else {
						itemListAdapter.showDescription(false);
						clickCount = 0;
					}
				}
				if("identity".equals(nameAttr)) {
					UserHomeActivity.addFragment(new IdentityDetailFragment(), UserHomeActivity.IDENTITY_DETAIL_FRAGMENT, false);
				}
			}
		});

		return root;
	}

	/**
	 * groupPosition is 1-based: passing 3 reads the third map entry. Entries named "block" or
	 * "self" count as having no children.
	 */
	public int getChildrenCount(int groupPosition) {
		int count = 0;

		boolean isBlock = ((ProfileAttrAbstract) mGroups.keySet().toArray()[groupPosition - 1]).name.equals("block");
		boolean isSelf = ((ProfileAttrAbstract) mGroups.keySet().toArray()[groupPosition - 1]).name.equals("self");

		if (isBlock || isSelf) {
			count = 0;
		}
		else {
			count = ((ArrayList<Pair<String, Boolean>>) mGroups.values().toArray()[groupPosition - 1]).size();
		}

		return count;
	}

	public void setGroupInformation(LinkedHashMap<ProfileAttrAbstract, ArrayList<Pair<String, Boolean>>> groupInformation){
		this.mGroups = groupInformation;
	}

	private class ItemListAdapter extends RecyclerView.Adapter<ItemListAdapter.ViewHolder> {
		private ArrayList<String> childs;
		private EProfileType itemType;
		private final LayoutInflater mInflater;
		private boolean showDescription = false;

		public class ViewHolder extends RecyclerView.ViewHolder {

			public TextView text;
			public RadioButton box;
			public TextView description;
			private View mainContainer;

			public ViewHolder(View v) {
				super(v);
				mainContainer = v.findViewById(R.id.main_container);
				text = (TextView) v.findViewById(R.id.text_child);
				box = (RadioButton) v.findViewById(R.id.check_box);
				description = (TextView) v.findViewById(R.id.text_child_description);
			}
		}

		public ItemListAdapter(ArrayList<String> childs, EProfileType type) {
			this.childs = childs;
			this.itemType = type;
			this.mInflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getItemCount() {
			return childs.size();
		}

		// Returns the name for a given position in the list.
		public String getItem(int position) {
			// Returns null for any position at or past the end; a negative position still reaches
			// childs.get and throws.
			return getItemCount() == 0 ? null : (position < getItemCount() ? childs.get(position) : null);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
			View v = mInflater.inflate(R.layout.view_personal_item, parent, false);
			return new ViewHolder(v);
		}

		/**
		 * Rebinds every row so that each description's visibility follows the new flag.
		 */
		public void showDescription(boolean show) {
			showDescription = show;
			notifyDataSetChanged();
		}

		@Override
		public void onBindViewHolder(final ViewHolder holder, final int position) {
			// Rows are matched by label text, so two rows with the same label would both show as
			// checked.
			if(childs.get(position).equals(selectedItem)){
				holder.box.setChecked(true);
			}
			else {
				holder.box.setChecked(false);
			}

			if(showDescription){
				holder.description.setVisibility(View.VISIBLE);
			}
			else {
				holder.description.setVisibility(View.GONE);
			}

			// The checkbox and label are set only for the option and int types. The description
			// texts for "appear" cover positions 0 to 5; a recycled row at any later position
			// keeps its earlier text.
			switch (itemType){
				case OPTION_SINGLE:
				case OPTION_MULTI:
				case INT:
					holder.box.setVisibility(View.VISIBLE);
					holder.text.setText(childs.get(position));
					if(nameAttr.equals("appear")){
						if(position == 0){
							holder.description.setText(getString(R.string.str_appear_description_no_answer));
						}
						else if(position == 1){
							holder.description.setText(getString(R.string.str_appear_description_feminine));
						}
						else if(position == 2){
							holder.description.setText(getString(R.string.str_appear_description_versatile));
						}
						else if(position == 3){
							holder.description.setText(getString(R.string.str_appear_description_tomboy));
						}
						else if(position == 4){
							holder.description.setText(getString(R.string.str_appear_description_butch));
						}
						else if(position == 5){
							holder.description.setText(getString(R.string.str_appear_description_androgynous));
						}
					}
				break;
				default:
					break;
			}

			holder.mainContainer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectedItem = (String)holder.text.getText();

					// The stored value is the element's key, not its label or position: e.g.
					// position 2 whose key is "7" yields 7. This needs the last attribute to be a
					// ProfileAttrOptionSingle with int-parsable keys in the same order as the
					// rows.
					ProfileAttrAbstract pAttr = ((ProfileAttrAbstract) mGroups.keySet().toArray()[mGroups.size() - 1]);
					newValue = Integer.parseInt(((ProfileAttrOptionSingle) pAttr).getElements()[position].key);

					Log.d("TEST", "onClick newValue = " + String.valueOf(newValue) + " selectedItem = " + selectedItem);

					// Rebinds all rows so that the check mark moves to the newly selected label.
					itemListAdapter.notifyDataSetChanged();
				}
			});
		}
	}

	@Override
	public void onBackEvent() {
		setupActionBar();
	}

	@Override
	public void onResume() {
		super.onResume();

		setupActionBar();
	}

	/**
	 * Unlike the notification screen, this styling hides the up arrow and uses the gradient
	 * drawable as the action bar background.
	 */
	private void setupActionBar() {
		UserHomeActivity.getInstance().getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		UserHomeActivity.getInstance().getSupportActionBar().setDisplayShowHomeEnabled(false);
		UserHomeActivity.getInstance().getSupportActionBar().setDisplayShowTitleEnabled(true);

		UserHomeActivity.getInstance().frame.setPadding(0, LPApplication.getInstance().getActionBarHeight() + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? LPApplication.getStatusBarHeight(UserHomeActivity.getInstance()) : 0), 0, 0);

		UserHomeActivity.getInstance().crushesAndLightning.setVisibility(View.GONE);

		UserHomeActivity.getInstance().getSupportActionBar().setBackgroundDrawable(LPApplication.getInstance().getResources().getDrawable(R.drawable.action_bar_gradient));
		UserHomeActivity.getInstance().toolbar.setTitleTextColor(getResources().getColor(R.color.white));

		LPApplication.getInstance().switchTitleBar(getActivity(), false);

		// скрыть BottomMenu, если он есть
		if (UserHomeActivity.getInstance().bottomMenuView != null) {
			UserHomeActivity.getInstance().bottomMenuView.setVisibility(View.GONE);
		}

		UserHomeActivity.getInstance().getSupportActionBar().show();
		getActivity().supportInvalidateOptionsMenu();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (getActivity() != null) {
			// The item has an empty title and shows only the done icon, always displayed in the
			// bar.
			menu.add(0, MENU_ID_SAVE_PROFILE, 1, "").setIcon(R.drawable.icon_done).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// While clicks are disallowed the selection is consumed and ignored; clicks are then
		// disallowed so that a fast second tap cannot save twice.
		if (!isAllowItemClick()) return true;
		setAllowItemClick(false);

		switch (item.getItemId()) {
			case MENU_ID_SAVE_PROFILE:
				Log.d("TEST", "Save userInfo PersonalInfoFragment= " + blockName + " / nameAttr = " + nameAttr + "selectedItem = "  + selectedItem);
				// сохранить изменения в моем профиле
				if(newValue != null){
					// The key is stored as text, e.g. newValue 7 becomes "7", under nameAttr in
					// the named block. That block must exist in the user's map.
					user.getBlocksMap().get(blockName).put(new UserBlockAttr(nameAttr, String.valueOf(newValue)));
				}

				// Runs even when no row was tapped and newValue is null: the attribute keeps its
				// value, yet the block is still marked changed and the screen closes. A screen
				// without options (no blockName) only closes.
				if (blockName != null) {
					user.getBlocksMap().get(blockName).setChanged(true);
					LPApplication.getInstance().setProfileIsChanged(true);
				}
				// Leaves the screen through the activity's back handling.
				UserHomeActivity.getInstance().onBackPressed();
				return true;
			default:
				return false;
		}
	}

	public String getActionBarTitle() {
		if (getActivity() != null) {
			// This is the last attribute's description, which stays null when the list had no
			// options.
			return header;
		} else {
			return null;
		}
	}

	@Override
	public void cleanUp() {
	}
}
