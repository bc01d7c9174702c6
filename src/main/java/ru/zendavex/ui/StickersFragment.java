/*
 * Shows the stickers of one set, looked up by id in the application-wide sticker set map, in a
 * vertical staggered grid with 4 columns in landscape and 2 otherwise. The set id and mode come
 * from the setters before the view is created, or from the saved state bundle when the fragment is
 * recreated. In buy mode the screen also shows the set's name, cover and a button that sends a
 * payment request with the set id and cost. In use mode the buy container is hidden and the
 * padding of the stickers root is removed. The adapter receives the mode and this fragment, from
 * which it can reach the sticker send callback through its getter.
 */
package ru.zendavex.ui;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.wonder.dating.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

import ru.zendavex.adapter.StickersAdapter;
import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.data.sticker.IStickerSend;
import ru.zendavex.data.sticker.StickerSet;

@SuppressWarnings("ALL")
public class StickersFragment extends BaseFragment {

	/**
	 * Stays 0 unless setStickerSetId is called or the id is restored from saved state.
	 */
	private int stickerSetId;

	public static final int MODE_USE_STICKER_SET = 0;
	public static final int MODE_BUY_STICKER_SET = 1;

	private int mode = MODE_USE_STICKER_SET;

	private RecyclerView stickerGrid;

	public StickersAdapter stickerSetAdapter;

	private IStickerSend stickerSendCallback;

	private static final String TAG = "StickersFragment";

	@Override
	public void cleanUp() {
		
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

        root = inflater.inflate(R.layout.fragment_stickers, null);

		// The id and mode are restored together, and only when the id key exists, so the default
		// of 1 passed to getInt is not reached through this path.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("sticker_set_id")) {
				this.stickerSetId = savedInstanceState.getInt("sticker_set_id", 1);
				this.mode = savedInstanceState.getInt("mode", StickersFragment.MODE_USE_STICKER_SET);
			}
		}

        UserHomeActivity.currentInflatedRoot = root;

		// If no set has this id, the grid gets no adapter and the buy UI is not filled in, but the
		// buy container's visibility is still set below.
		final StickerSet stickerSet = LPApplication.stickerSetMap.get(this.stickerSetId);

		stickerGrid = root.findViewById(R.id.stickers_list);
        // The column count comes from LPApplication.currentOrientation, not from the fragment's
        // own configuration.
        StaggeredGridLayoutManager gridLayoutManager = new StaggeredGridLayoutManager(LPApplication.currentOrientation == Configuration.ORIENTATION_LANDSCAPE ? 4 : 2, RecyclerView.VERTICAL);
        stickerGrid.setLayoutManager(gridLayoutManager);

		if (stickerSet != null) {


            // The set's stickers are copied into a new list in the map's iteration order.
            StickersAdapter adapter = new StickersAdapter(new ArrayList<>(stickerSet.stickerSetMap.values()), mode, StickersFragment.this);
			stickerGrid.setAdapter(adapter);
            stickerGrid.setItemAnimator(null);

			if (mode == MODE_BUY_STICKER_SET) {
                ((TextView) root.findViewById(R.id.sticker_set_name)).setText(stickerSet.stickerSetName);

                ImageLoaderHelper.getInstance().loadAndDisplayImage(stickerSet.getStickerSetImageURL(), (ImageView) root.findViewById(R.id.sticker_set_cover),
                        R.drawable.stub_default_photo, true, 300, null, null, 5, 0, 0);

                Button buyStickerSetButton = (Button) root.findViewById(R.id.buy_sticker_set);

                final StickersFragment _this = this;

                // Any cost above 0 shows the buy label; a cost of 0 or less shows the free label.
                buyStickerSetButton.setText(stickerSet.cost > 0 ? R.string.str_sticker_set_list_buy : R.string.str_sticker_set_list_price_free);

                buyStickerSetButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The click flag is cleared after one request, so later taps send nothing
                        // until something calls setAllowItemClick(true).
                        if (_this.isAllowItemClick()) {
                            List<BasicNameValuePair> postParamList = new ArrayList<>();
                            // Both values are sent as strings; for example, set 7 at cost 50 posts
                            // id=7 and sticker_cost=50.
                            postParamList.add(new BasicNameValuePair("id", String.valueOf(_this.stickerSetId)));
                            postParamList.add(new BasicNameValuePair("sticker_cost", String.valueOf(stickerSet.cost)));

                            LPApplication.getInstance().getAccountService().makePaymentServiceRequest(null, "sticks", postParamList);
                            _this.setAllowItemClick(false);
                        }
                    }
                });
            } else {
                View stickersRoot = root.findViewById(R.id.stickers_root);
                stickersRoot.setPadding(0, 0, 0, 0);
            }
		}

		// This runs even when the set was not found, so buy mode still shows an empty buy
		// container.
		root.findViewById(R.id.buy_sticker_container).setVisibility(mode == MODE_BUY_STICKER_SET ? View.VISIBLE : View.GONE);

		return root;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);

	    if (getActivity() != null && newConfig != null) {
			// The layout manager is rebuilt from LPApplication.currentOrientation rather than
			// newConfig, so the column count follows whatever that field holds at this point.
			StaggeredGridLayoutManager gridLayoutManager = new StaggeredGridLayoutManager(LPApplication.currentOrientation == Configuration.ORIENTATION_LANDSCAPE ? 4 : 2, RecyclerView.VERTICAL);
			stickerGrid.setLayoutManager(gridLayoutManager);
		}
	}

	@Override
	public String getActionBarTitle() {
		if (getActivity() != null) {
			// Only buy mode has a title; use mode returns null.
			return this.mode == MODE_BUY_STICKER_SET ? getString(R.string.str_sticker_set_list_buy_title) : null;
		}

		return null;
	}

	public void setStickerSetId(int stickerSetId) {
		this.stickerSetId = stickerSetId;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setStickerSendCallback(IStickerSend stickerSendCallback) {
		this.stickerSendCallback = stickerSendCallback;
	}

	public IStickerSend getStickerSendCallback() {
		return stickerSendCallback;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// These keys must match the ones read in onCreateView for the state to be restored.
		outState.putInt("sticker_set_id", stickerSetId);
		outState.putInt("mode", mode);
	}
}
