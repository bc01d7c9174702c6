/*
 * Shows one private conversation with another user. It loads up to 50 stored messages from the
 * local database into CurrentChatAdapter. The endless ChatAdapter wraps it and pages further
 * messages through MessagesManager when the list reaches the top or is pulled at the bottom.
 * Sending is optimistic: an unsent row is added and saved first, then replaced with the server's
 * ids on success, or flagged or removed on failure. Shared fields (isSoftKeyboardVisible,
 * smilesIsActive, currentSoftKeyboardHeight, orientationIsChanged, skipOrientationUpdate) keep
 * keyboard, smiles panel and input margins in step across listeners, the pre-draw hook and
 * onConfigurationChanged. otherUser must be set through setOtherUser before the view is created,
 * unless it is restored from saved state.
 */
package ru.zendavex.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.library21.custom.SwipeRefreshLayoutBottom;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.ViewTreeObserver.OnPreDrawListener;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupMenu.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.query.Select;
import com.appsflyer.AppsFlyerLib;
import com.commonsware.cwac.endless.LPEndlessAdapter;
import com.flurry.android.FlurryAgent;
import com.readystatesoftware.viewbadger.BadgeView;
import com.wonder.dating.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import ru.zendavex.adapter.CurrentChatAdapter;
import ru.zendavex.adapter.IAddData;
import ru.zendavex.adapter.StickerSetHorizontalAdapter;
import ru.zendavex.app.LPApplication;
import ru.zendavex.data.Album;
import ru.zendavex.data.ChatMessage;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.Photo;
import ru.zendavex.data.attach.AbstractAttach;
import ru.zendavex.data.attach.GiftAttach;
import ru.zendavex.data.attach.ImageAttach;
import ru.zendavex.data.attach.StickerAttach;
import ru.zendavex.data.sticker.IStickerSend;
import ru.zendavex.data.sticker.StickerSet;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.manager.IManagerUsersCallback;
import ru.zendavex.manager.chat.MessagesManager;
import ru.zendavex.ui.messages.MessagesFragment;
import ru.zendavex.utill.ChatMessageHelper;
import ru.zendavex.utill.LPAsyncTask;
import ru.zendavex.utill.SoftKeyboardUtil;
import ru.zendavex.utill.SoftKeyboardUtil.OnSoftKeyBoardHideListener;

/**
 * Chat - Send message screen
 */
public class CurrentChatFragment extends BaseUploadPhotoFragment implements OnSoftKeyBoardHideListener, IStickerSend, StickerSetHorizontalAdapter.ISelectStickerSet {
    private static final String TAG = CurrentChatFragment.class.getSimpleName();
	/**
	 * Upper line count at which the input section stops growing. afterTextChanged adds one line
	 * height per new line up to this count, then removes half a line when text passes it.
	 */
	private static final int MAX_MESSAGE_EDITOR_LINES = 4;
	/**
	 * Item ids added in onCreateOptionsMenu and matched in onOptionsItemSelected.
	 */
	public static final int MENU_ID_CHAT_MORE = 1;
	public static final int MENU_ID_CHAT_PROFILE = 2;
	public static final int MENU_ID_ADD_TO_FAVORITE = 3;
	
	private ListView chatListView;
	private EditText msgBox;
	private View inputSection;	// input field is a part of fragment, NOT ListView
	
	/**
	 * Line count that the input section height was last adjusted for. afterTextChanged moves it by
	 * one step per change, so a jump of several lines is caught up over later edits.
	 */
	private int prevLinesCount = 1;
	private ViewGroup smilesRoot;
	private View chatSendMessageRoot;
	private CurrentChatAdapter currentChatAdapter;
	private ChatAdapter chatAdapterWrapper;
	private OtherUser otherUser;
	private MessagesManager messagesManager;
	private boolean fromContactList = false;
	/**
	 * Input section height read from layout params at creation. afterTextChanged never lets the
	 * section shrink below it.
	 */
	private int inputSectionHeight;
	/**
	 * The fragment's own record of whether the keyboard is up. It is set on focus, click and
	 * switchSmileVisibility and cleared by hideInput. onSoftKeyBoardVisibilityChanged ignores
	 * reports that disagree with it.
	 */
	public boolean isSoftKeyboardVisible = false;
	/**
	 * Last keyboard height in pixels, with 0 meaning not yet known. It feeds the input section's
	 * bottom margin in onConfigurationChanged.
	 */
	public int currentSoftKeyboardHeight = 0;
	public boolean smilesIsActive = false;
	private Configuration configuration;
	public boolean isPortrait = true;
	/**
	 * Set just before the fragment calls onConfigurationChanged itself, so that call is not
	 * handled as a rotation and does not refresh isPortrait. onConfigurationChanged clears it at
	 * its end, so it covers one call only.
	 */
	public boolean skipOrientationUpdate = false;
	/**
	 * Chat list height at the last pre-draw pass; a change triggers the pin-to-last-row logic
	 * there.
	 */
	private int prevChatListHeight = 0;
	/**
	 * Set by onConfigurationChanged on a real rotation while a keyboard height is known. While it
	 * is set, the pre-draw listener does not treat root height changes as keyboard events.
	 */
	private boolean orientationIsChanged = false;
	/**
	 * Set when the message box gains focus. The next onConfigurationChanged consumes it: it plays
	 * the fade animation when the bottom margin is zero and stores the keyboard height globally.
	 */
	public boolean showInputFieldAnimation = false;
	/**
	 * Layout height of the input section, captured on the first global layout. The send button
	 * restores it, and it is the smiles panel's top margin.
	 */
	public int baseInputFieldHeight = 0;
	/**
	 * Number of messages that arrived while the list was not near the bottom; shown on the badge
	 * as "+ N".
	 */
	public int unreadedMessageCounter;
	/**
	 * Adapter position of the first message counted in unreadedMessageCounter. The scroll listener
	 * moves it forward as rows come into view.
	 */
	private int unreadMessagePosition;
	public int unreadedMessagesDelta = 0;	// unread messages not yet subtracted from the global counter
	private BadgeView unreadedMessageCounterBadge;
	private int totalGeoChatsInvolved = 0;
    /**
     * Id of the sticker set currently in sticker_container, with 0 meaning none yet.
     * onStickerSetSelected uses it to skip reselection and to name back-stack entries.
     */
    private int currentStickerSetId = 0;
    private boolean isAnonymousMode = false;
    /**
     * Icon of the menu item currently tinted by setSelectedMenuItem.
     */
    ImageView lastSelected = null;
    StickerSetHorizontalAdapter stickerSetListAdapter;
    /**
     * Root view height used as the baseline for detecting the keyboard. The pre-draw listener
     * compares each frame against it; a smaller root means the keyboard appeared, a larger one
     * that it left.
     */
    private int rootHeight = 0;
    /**
     * When true and smiles are inactive, onConfigurationChanged puts the input section at zero
     * bottom margin even with the keyboard flagged visible.
     */
    private boolean useZeroMargin = true;

    @SuppressWarnings("deprecation")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		
		// After recreation, otherUser is reloaded from the database row id that
		// onSaveInstanceState stored under "other_user_id".
		if(savedInstanceState != null)
		{
			if(savedInstanceState.containsKey("other_user_id"))
			{
				if(otherUser == null)
				{
					OtherUser savedUser = Model.load(OtherUser.class, savedInstanceState.getLong("other_user_id", 0));
					if(savedUser != null)
					{
						savedUser.initORMData();
						otherUser = savedUser;
					}
				}
			}
		}
		// Needs otherUser to be non-null here. It starts an async fetch of favourite, blocked and
		// deleted flags, which later rebuilds the options menu.
		loadUserContactData(otherUser.login);
		
		// root is the base-class field. Other methods read views through it, so it must be set
		// before any of them run.
		root = inflater.inflate(R.layout.fragment_chat_send_message, null);
		chatSendMessageRoot = root.findViewById(R.id.chat_send_message_root);
		SoftKeyboardUtil.observeSoftKeyBoard(getActivity(), this);
		
		// reset CAPTCHA mark
		UserHomeActivity.getInstance().setCaptchaIsShowingNow(false);

		Log.e(TAG, "chat onCreateView");
		
		UserHomeActivity.currentInflatedRoot = root;
		context = getActivity();
		
		// One-shot listener. On the first layout it jumps the list to the last row, and repeats
		// that 100 ms later. It also records baseInputFieldHeight. The finally block removes it
		// even if the body throws, so it never runs twice.
		ViewTreeObserver vto = root.getViewTreeObserver();
	    vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
	        public void onGlobalLayout() {
				try{
					if(currentChatAdapter != null && currentChatAdapter.getCount() > 0)
					{
						// scroll to very bottom when opening dialog
						listToBottom(0);
						new Handler().postDelayed(new Runnable(){@Override public void run(){listToBottom(0);}}, 100);
					}
					baseInputFieldHeight = ((LayoutParams)root.findViewById(R.id.input_section).getLayoutParams()).height;
				} catch(Exception e){ Log.e(TAG, "", e);} finally {
                    root.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
	        }
	    });
		
		root.findViewById(R.id.scandal_promo).setVisibility(View.GONE);
		
		// consume clicks on the root so they do not reach views beneath it
		root.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
			}
			});
						
        // Pull-to-refresh at the bottom edge. fromPull makes cacheInBackground reset the manager's
        // counters and reload from the newest page, and appendCachedData later stops the spinner.
        SwipeRefreshLayoutBottom currentChatListWrapper = (SwipeRefreshLayoutBottom) root.findViewById(R.id.chat_messages_container); 
        
        currentChatListWrapper.setOnRefreshListener(new SwipeRefreshLayoutBottom.OnRefreshListener() {
            @Override
            public void onRefresh() { // vertical refresh
            	Log.e(TAG, "-------about to pull to refresh");
            	if(chatAdapterWrapper != null)
				{
            		chatAdapterWrapper.setShowLoadingMessage(false);
            		chatAdapterWrapper.fromPull.set(true);
	            	chatAdapterWrapper.manualUpdate.set(true);
	            	resetData();
				}
            }
        });
		
		chatListView = (ListView) root.findViewById(R.id.current_chat_list);
		// Reads the newest 50 stored rows for this user. The helper collects them into a map keyed
		// by Long, which seeds CurrentChatAdapter.
		List<ChatMessage> addData = new Select().from(ChatMessage.class).where("otherUser = ?", otherUser.getId()).limit(50).orderBy("timestamp DESC").execute();
		java.util.HashMap<Long, ChatMessage> map = new java.util.HashMap<Long, ChatMessage>();
		for(ChatMessage msg : addData) {
			msg.initORM();
			ChatMessageHelper.putChatMessageToMap(map, msg);
			// For star users, any stored restriction flag on these messages is cleared and saved.
			// That way restriction notices from a non-star period are not shown again.
			if(LPApplication.getInstance().getAccountService().getUser().isStar && msg.showRestrictions) {
				msg.showRestrictions = false;
				msg.save();
			}
		}
		// One MessagesManager is shared by the row adapter, the endless wrapper and the scroll
		// listener. It holds paging offsets and read marking.
		messagesManager = new MessagesManager(otherUser, null);
		
		currentChatAdapter = new CurrentChatAdapter(getActivity(), map, otherUser, messagesManager, this);
		chatAdapterWrapper = new ChatAdapter(getActivity(), currentChatAdapter);
		chatListView.setAdapter(chatAdapterWrapper);
		
		chatListView.setOnScrollListener(new EndlessScrollListener());
		
		// With cached rows present, the wrapper is started in pull mode. Setting is1stCall to
		// false stops cacheInBackground from returning early on the existing rows, and fromPull
		// makes it refetch from the newest page.
		if(map.size() > 0)
		{
			chatAdapterWrapper.prepareAppendTask();
			chatAdapterWrapper.restartAppending();
			chatAdapterWrapper.is1stCall.set(false);
			chatAdapterWrapper.fromPull.set(true);

			chatAdapterWrapper.getView(chatAdapterWrapper.getCount() + 1, null, null);
		}
			
		// Long press shows a Copy/Cite popup. It is allowed only for messages with no attachments,
		// or with a single gift attachment that has a non-empty comment. The handler always
		// returns true, so the press is consumed and no click follows.
		chatListView.setOnItemLongClickListener(new OnItemLongClickListener(){
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, final View v, int position, long id)
			{
				try {
					final ChatMessage msg = currentChatAdapter.getItem(position);
					
					// Rows without a bubble container, or positions with no message, are ignored.
					final ViewGroup bubble = (ViewGroup) v.findViewById(R.id.message_bubble_container);
					if(bubble == null || msg == null)
						return true;
					
					// Example: one sticker attachment → size 1 and not a gift → the inner test is
					// true → no popup. A gift with comment "hi" → inner test false → popup shown.
					if(!(msg.attachList.size() > 1 || (msg.attachList.size() == 1 && (msg.attachList.get(0).attachType != AbstractAttach.ATTACH_TYPE_GIFT || ((GiftAttach)msg.attachList.get(0)).getGiftComment().isEmpty()))))
					{
						// The bubble is dimmed to half opacity while the popup is open, and the
						// dismiss listener restores it.
						bubble.setAlpha(0.5f);
			            final TextView tv_message = (TextView) v.findViewById(R.id.view_row_chat_me_tv_message);
			            final CharSequence text = tv_message.getText().toString();
			            final CharSequence timeFull = ((TextView)v.findViewById(R.id.view_row_chat_me_tv_time)).getText().toString();
			            // The quote header uses the account's own user name, not the other user's.
			            final CharSequence name = LPApplication.getInstance().getAccountService().getUser().name;
			            
			            UserHomeActivity.getInstance().stateHandler.run(new Runnable() {
						public void run() {
			            	final PopupMenu pm = new PopupMenu(CurrentChatFragment.this.context, tv_message);
			    	    	pm.getMenuInflater().inflate(R.menu.copy_cite_message_popup_menu, pm.getMenu());
			    	    	pm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
			    	        {
			    	            @Override
			    	            public boolean onMenuItemClick(MenuItem item) {
			    	                switch (item.getItemId())
			    	                {
			    	                    // Cite appends a quote block "> name (time)" and "> text"
			    	                    // to the draft, after a newline if the draft is non-empty.
			    	                    // It then moves the cursor to the end and grows the input
			    	                    // section by lineHeight × (lineCount + 0.5). Example: 40
			    	                    // px lines and 3 lines add 140 px.
			    	                    case R.id.cite_message:
			    	            			String content = msgBox.getText().toString();
			    	            			if(content.length() > 0)
			    	            				content += '\n';
			    	            			content += "> "+name+" ("+timeFull+")\n> "+text+'\n';
			    	            			msgBox.setText(content);
			    	            			msgBox.setSelection(msgBox.getText().length());
			    	            			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)inputSection.getLayoutParams();
			    	            			layoutParams.height = (int)(layoutParams.height + msgBox.getLineHeight()*(msgBox.getLineCount()+0.5));
			    	            			break;
			    	                    case R.id.copy_message:
			    	                    	ClipboardManager clipboard = (ClipboardManager) CurrentChatFragment.this.context.getSystemService(Context.CLIPBOARD_SERVICE);
			    	                    	// Copies only the message text, as plain text with the
			    	                    	// label "LPchat".
			    	                    	clipboard.setPrimaryClip(ClipData.newPlainText("LPchat", text));
			    	                        break;
			    	                    default:
			    	                        break;
			    	                }
			    	                return true;
			    	            }
			    	        });
			    	    	pm.setOnDismissListener(new OnDismissListener(){
				    				@Override
				    				public void onDismiss(PopupMenu menu) {
				    					bubble.setAlpha(1.0f);
				    				}});
			    	    	pm.show();
							}});
					}
				} catch (Exception e) {
				    Log.e(TAG, "", e);
				}
                return true;
            }
        });
		
		// Tapping a row resets the message text's alpha and closes the keyboard or smiles panel if
		// either is open.
		chatListView.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{
				if(v != null)
				{
					View reset = v.findViewById(R.id.view_row_chat_me_tv_message);
					if(reset != null)
						reset.setAlpha(1.0f);
				}
				if(smilesIsActive || isSoftKeyboardVisible)
					hideInput();
			}
		});
		
		msgBox = (EditText) root.findViewById(R.id.chat_send_te_message_send);
		smilesRoot = (ViewGroup) root.findViewById(R.id.smiles_root);

		// On focus gain it records the keyboard as shown with unknown height and arms the input
		// animation. It also hides the smiles panel and clears the menu highlight. The next
		// onConfigurationChanged or onSoftKeyBoardVisibilityChanged call completes the layout.
		msgBox.setOnFocusChangeListener(new OnFocusChangeListener(){
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if(hasFocus == true)
				{
					isSoftKeyboardVisible = true;
					currentSoftKeyboardHeight = 0;
					showInputFieldAnimation = true;
					orientationIsChanged = false;
					prevLinesCount = msgBox.getLineCount();
					msgBox.setSelection(msgBox.getText().length());
					smilesRoot.setVisibility(View.GONE);
					clearSelectedMenuItem();
				}
			}
		});
		
		// Covers taps when the box already has focus, which fire no focus change. It repeats the
		// focus-gain bookkeeping except the menu highlight reset.
		msgBox.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v)
			{
				if (isSoftKeyboardVisible)	// keyboard is already shown
					return;
				
				isSoftKeyboardVisible = true;
				currentSoftKeyboardHeight = 0;
				showInputFieldAnimation = true;
				orientationIsChanged = false;
				prevLinesCount = msgBox.getLineCount();
				msgBox.setSelection(msgBox.getText().length());
				smilesRoot.setVisibility(View.GONE);
			}});
		
		final ImageButton btnSend = (ImageButton) root.findViewById(R.id.chat_send_btn_send);
		
		msgBox.addTextChangedListener(new TextWatcher() {@Override
            public void onTextChanged(CharSequence s, int start, int before, int count){}
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after){}
            
            @Override
            public void afterTextChanged(Editable s){
        		int linesCount = msgBox.getLineCount(); 
            	// Adjusts the input section by one step per change. Examples: 1→2 lines: no
            	// change, because prevLinesCount must exceed 1. 2→3: +lineHeight. 4→5:
            	// −lineHeight/2. 5→4: +lineHeight/2. 3→2: −lineHeight. The smiles panel's top
            	// margin is then set to the new section height.
            	if(linesCount != prevLinesCount) {
            		LayoutParams layoutParams = (LayoutParams)inputSection.getLayoutParams();
            		
            		if(linesCount > prevLinesCount)
            		{
            			if(linesCount == MAX_MESSAGE_EDITOR_LINES+1)
            				layoutParams.height -= msgBox.getLineHeight()/2;
                    	else if(linesCount <= MAX_MESSAGE_EDITOR_LINES && prevLinesCount > 1)
                    		layoutParams.height += msgBox.getLineHeight();
            			prevLinesCount ++;	// we do not care about 0
            		}
            		else if(linesCount < prevLinesCount){
                    	if(linesCount == MAX_MESSAGE_EDITOR_LINES)
                			layoutParams.height += msgBox.getLineHeight()/2;
            			else if(linesCount < MAX_MESSAGE_EDITOR_LINES && linesCount > 1)
            				layoutParams.height -= msgBox.getLineHeight();
            			prevLinesCount --;	// we do not care about 0
                    }
            		// never shrink below the initial input section height
            		if(layoutParams.height < inputSectionHeight)
            			layoutParams.height = inputSectionHeight;
            		
            		Log.v("TEST", "addTextChangedListener prevLinesCount:"+prevLinesCount+" inputSectionHeight:"+inputSectionHeight+" baseInputFieldHeight:"+baseInputFieldHeight+" linesCount:"+linesCount);

            		((RelativeLayout.LayoutParams)smilesRoot.getLayoutParams()).topMargin = layoutParams.height;
                } 
            }
        });
        
        // Sending ignores taps while a CAPTCHA is up. It closes the input and restores the base
        // input height before the empty check, so even an empty tap collapses the editor.
        btnSend.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v){
            	if (UserHomeActivity.getInstance().isCaptchaIsShowingNow())
	    			return;
            	
            	hideInput();
            	if(baseInputFieldHeight > 0)
	        	{
	        		LayoutParams layoutParams = (RelativeLayout.LayoutParams)root.findViewById(R.id.input_section).getLayoutParams();
        			layoutParams.height = baseInputFieldHeight;
        			root.findViewById(R.id.input_section).setLayoutParams(layoutParams);
	        	}
                // Whitespace-only drafts are dropped and nothing is sent.
                if (msgBox.getText() == null || msgBox.getText().toString().trim().length() == 0) {
                    Log.e("TEST", "send message: nothing to send");
                    return;
                }
                Log.d("TEST", "about to send: " + msgBox.getText());

                String message = msgBox.getText().toString().trim();
                // A null CAPTCHA token and code mark this as a first attempt, so sendMessage adds
                // the local row immediately.
                sendMessage(null, null, otherUser.login, message, null);
                msgBox.setText("");
            }
        });
		
		inputSection = root.findViewById(R.id.input_section);
		// Captured from layout params before any text change can alter them; used as the shrink
		// floor.
		inputSectionHeight = inputSection.getLayoutParams().height;
		// Service users (isServiceUser == 1) get no input section at all.
		if(otherUser.isServiceUser == 1)
			inputSection.setVisibility(View.GONE);
		else
			inputSection.setVisibility(View.VISIBLE);
		
		Log.e(TAG, "about to call onConfigChanged from onCreate");
	    // Syncs isPortrait and raises skipOrientationUpdate, so the call below only applies
	    // margins and panel visibility and is not handled as a rotation.
	    isPortrait = LPApplication.getInstance().isPortrait();
	    skipOrientationUpdate = true;
	    
		onConfigurationChanged(configuration != null ? configuration : getResources().getConfiguration());
		
		// The chat opens with keyboard and smiles closed.
		hideInput();
		root.findViewById(R.id.btn_attach_from_photo).setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View v) {
              // Both attach buttons preselect the same album before opening camera or gallery. An
              // uploaded photo comes back through onPhotoUploadFinished and is sent as an image
              // attachment.
              preSelectedAlbumToUpload = new Album(true, 4);
              openCamera();
          }
        });

        root.findViewById(R.id.btn_attach_from_album).setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View v) {
              preSelectedAlbumToUpload = new Album(true, 4);
              openGallery();
          }
        });
		
        root.findViewById(R.id.btn_smiles).setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View v) {
              switchSmileVisibility();
          }
        });

        // Opens the sticker set manager. onBackEvent refreshes the sticker strip when that screen
        // is the current fragment.
        root.findViewById(R.id.btn_sticker_sets).setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View v) {
              UserHomeActivity.addFragment(new StickerSetFragment(), "ru.zendavex.ui.StickerSetFragment", false);
          }
        });

		// Deleted users cannot be messaged, so the input is hidden.
		if(otherUser.isDeleted())
			root.findViewById(R.id.input_section).setVisibility(View.GONE);

        TextView promoText = ((TextView) root.findViewById(R.id.buy_premium_text));
        promoText.setText(context.getString(R.string.str_premium_in_chat_offer));
		
		// service callback
		root.findViewById(R.id.buy_premium_button).setOnClickListener(new OnClickListener(){
          @Override
          public void onClick(View v) {
              // Builds the payment request for the premium offer with origin, login, event and
              // tracking values. Fake users also get either winked=1 when fakeType is -1000, or
              // fake=<fakeType>.
              List<NameValuePair> params = new ArrayList<NameValuePair>();

              params.add(new BasicNameValuePair("origin", "usermessages"));
              params.add(new BasicNameValuePair("login", otherUser.login));
              params.add(new BasicNameValuePair("event", "purchase"));
              params.add(new BasicNameValuePair("track", otherUser.track));
              if (otherUser.isFakeUser) {
                  if (otherUser.fakeType == -1000)
                      params.add(new BasicNameValuePair("winked", "1"));
                  else
                      params.add(new BasicNameValuePair("fake", String.valueOf(otherUser.fakeType)));
              }
              LPApplication.getInstance().getAccountService().makePaymentServiceRequest(null, "elite", params);
              LPApplication.sendFireBaseEvent("message_block_try", null);
          }
      });
		
		// Runs the block check after 100 ms instead of inline.
		new Handler().postDelayed(
				new Runnable() {
					public void run()
					{
						checkBlock(false);
				}}, 100);
		
		unreadedMessageCounterBadge = (BadgeView) root.findViewById(R.id.unreaded_message_counter);
		updateUnreadedMessagesBadge();

        // Horizontal strip of owned sticker sets visible on the panel, in sortPosition order. The
        // same query's first row picks the initial set, with id 1 used when none exist.
        RecyclerView rvList = (RecyclerView) root.findViewById(R.id.sticker_set_list);
        LinearLayoutManager layoutManager
                = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        rvList.setLayoutManager(layoutManager);

        List<StickerSet> stickerSetList = new Select().from(StickerSet.class).
                where("isOwned = ? and isVisibleOnPanel = ?", true, true).orderBy("sortPosition ASC").execute();
        stickerSetListAdapter = new StickerSetHorizontalAdapter(context, new ArrayList<StickerSet>(stickerSetList), this, this);
        rvList.setAdapter(stickerSetListAdapter);

        StickerSet startingSet = new Select().from(StickerSet.class).
                where("isOwned = ? and isVisibleOnPanel = ?", true, true).orderBy("sortPosition ASC").executeSingle();
        onStickerSetSelected(startingSet != null ? startingSet.stickerSetId : 1);

		// The Firebase and AppsFlyer event names depend on whether the other user is fake.
		LPApplication.sendGoogleAnalyticsScreenView("Private_messenger_open");
		LPApplication.sendFireBaseEvent(otherUser != null && otherUser.isFakeUser ? "message_from_bot" : "message_open", null);

		AppsFlyerLib.getInstance().trackEvent(LPApplication.getInstance().getApplicationContext(), otherUser != null && otherUser.isFakeUser ? "fake_income" : "message", null);
				
		return root;
	}
	
	/**
	 * Highlights v and, if hideDelay is positive, clears the highlight after that many
	 * milliseconds. The delayed clear acts on whatever item is selected then, not necessarily v.
	 */
	public synchronized void setSelectedMenuItem(final View v, long hideDelay)
	{
		setSelectedMenuItem(v);
		if(hideDelay > 0)
			new Handler().postDelayed(
				new Runnable() {
					public void run()
					{
						clearSelectedMenuItem();
					}}, hideDelay);
	}
	
	/**
	 * v must be a ViewGroup whose first child is an ImageView. Any previous highlight is cleared,
	 * then that icon's drawable is tinted with a multiply color filter.
	 */
	public synchronized void setSelectedMenuItem(final View v)
	{
		clearSelectedMenuItem();
		ViewGroup menuItem = (ViewGroup)v;
    	lastSelected = (ImageView)menuItem.getChildAt(0);
    	lastSelected.getDrawable().setColorFilter(0x1F2C85D8, PorterDuff.Mode.MULTIPLY);
	}
	
	/**
	 * Removes the tint list (API 21 and up) and the color filter from the last highlighted icon.
	 * lastSelected is kept, so repeated calls just clear the same drawable again.
	 */
	public synchronized void clearSelectedMenuItem()
	{
		if(lastSelected != null && lastSelected instanceof ImageView)
		{
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				lastSelected.getDrawable().setTintList(null);
			lastSelected.getDrawable().clearColorFilter();
		}
	}

    /**
     * Shows the chosen set's StickersFragment in sticker_container. It reuses a child fragment
     * tagged with the set id if present, else creates one in use mode with this fragment as
     * sender. Selecting the current id does nothing.
     */
    @Override
    public void onStickerSetSelected(int stickerSetId) {
        if (currentStickerSetId == stickerSetId)
            return;

        StickersFragment stickerFragment = (StickersFragment)
                getChildFragmentManager().findFragmentByTag(String.valueOf(stickerSetId));
        if (stickerFragment == null) {
            stickerFragment = new StickersFragment();
            stickerFragment.setStickerSetId(stickerSetId);
            stickerFragment.setMode(StickersFragment.MODE_USE_STICKER_SET);
            stickerFragment.setStickerSendCallback(this);
        }

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.sticker_container, stickerFragment, String.valueOf(stickerSetId));
        // The previous set goes on the back stack only if there was one, so the first set shown
        // adds no entry.
        if (currentStickerSetId > 0)
            transaction.addToBackStack(String.valueOf(currentStickerSetId));
        transaction.commit();

        currentStickerSetId = stickerSetId;
    }

	/**
	 * Toggles the smiles panel. Keyboard up → hide keyboard, show panel. Keyboard down with a
	 * known keyboard height → show panel at that height and re-run the layout. Keyboard down with
	 * no known height → focus the box and show the keyboard instead. Turning smiles off with
	 * keyboard down → show keyboard and hide the panel.
	 */
	private void switchSmileVisibility()
	{
		smilesIsActive = !smilesIsActive;
		// For the next 14 pre-draw passes the listener returns false, which cancels those frames
		// while the layout switches.
		onDrawSkipFrameCountdown = 14;
        Log.w("TEST", "switchSmileVisibility - smilesIsActive go " + smilesIsActive + " keyboardOpen:" + isSoftKeyboardVisible);
		if(smilesIsActive && isSoftKeyboardVisible)
		{
			LPApplication.hideSoftKeyboard(getActivity(), 0);
			isSoftKeyboardVisible = false;
			currentSoftKeyboardHeight = 0;
			changeSmilesVisibility(false);
		}
		else if(smilesIsActive && !isSoftKeyboardVisible) 
		{
			// The global keyboard height is stored by onConfigurationChanged when the input
			// animation completes. Zero means no height has been recorded yet.
			if(LPApplication.getInstance().getCurrentKeyboardHeight() != 0)
			{
				skipOrientationUpdate = true;
				currentSoftKeyboardHeight = LPApplication.getInstance().getCurrentKeyboardHeight();
				changeSmilesVisibility(false);
				onConfigurationChanged(configuration != null ? configuration : getResources().getConfiguration());

			}
			else
			{
				msgBox.requestFocus();
				LPApplication.showSoftKeyboard(getActivity(), InputMethodManager.SHOW_IMPLICIT, 0);
				isSoftKeyboardVisible = true;
				currentSoftKeyboardHeight = 0;
			}
		} 
		else if (!smilesIsActive && !isSoftKeyboardVisible)
		{
			msgBox.requestFocus();
			LPApplication.showSoftKeyboard(getActivity(), InputMethodManager.SHOW_FORCED, 0);
			isSoftKeyboardVisible = true;
			currentSoftKeyboardHeight = 0;
			smilesRoot.setVisibility(View.GONE);
		}
	}

	/**
	 * hide=true sets the panel GONE. false makes it visible with a 300 ms fade-in.
	 */
	public void changeSmilesVisibility(boolean hide)
	{
		if(hide)
		{
			if(smilesRoot != null && hide == true)
				smilesRoot.setVisibility(View.GONE);
		}
		else
		{
			smilesRoot.setVisibility(View.VISIBLE);
			AlphaAnimation anim = new AlphaAnimation(0f, 1f);
        	anim.setDuration(300);
        	smilesRoot.setAnimation(anim);
        	anim.setAnimationListener(new AnimationListener(){
				@Override
				public void onAnimationEnd(Animation animation) { }
				@Override
				public void onAnimationRepeat(Animation animation) { }
				@Override
				public void onAnimationStart(Animation animation) { }
        	});
		}
	}
	
	/**
	 * Replaces the input with the premium offer. That happens when force is true, or when the user
	 * is not a star and otherUser.blockCode is 5. In either case both message counters must be at
	 * least 1. Example: blockCode 5, outMessageCount 0 → returns early and input stays.
	 */
	public void checkBlock(boolean force)
	{
		if(LPApplication.getInstance().getAccountService().getUser() != null && otherUser != null)
		{		
			if((!LPApplication.getInstance().getAccountService().getUser().isStar && otherUser.blockCode == 5) || force)
			{
				if(otherUser.outMessageCount < 1 || otherUser.inMessageCount < 1)
					return;
				
				root.findViewById(R.id.input_section).setVisibility(View.GONE);
				root.findViewById(R.id.buy_premium_section).setVisibility(View.VISIBLE);
				
				// The message list is re-anchored above the premium section so it is not hidden
				// behind it.
				View list = root.findViewById(R.id.chat_messages_container);
				LayoutParams bb = new LayoutParams(list.getLayoutParams());
				bb.addRule(RelativeLayout.ABOVE, R.id.buy_premium_section);
				list.setLayoutParams(bb);
				listToBottom(250);
				AppsFlyerLib.getInstance().trackEvent(LPApplication.getInstance().getApplicationContext(), "block_show", null);
			}
		}
	}
	
	
	/**
	 * Closes input and panel, then sends one sticker attachment with empty text.
	 */
	@Override
	public void onStickerSend(int stickerId) {
	    hideInput();
        changeSmilesVisibility(true);

        ArrayList<AbstractAttach> attachList = new ArrayList<AbstractAttach>();
        StickerAttach sendingSticker = new StickerAttach(stickerId);
        attachList.add(sendingSticker);
        sendMessage(null, null, otherUser.login, "", attachList);
    }

    /**
     * A null photo sends nothing. Otherwise the uploaded URL and photo id go out as one image
     * attachment with empty text.
     */
    @Override
	public void onPhotoUploadFinished(Photo uploadedPhoto) {
		if (uploadedPhoto != null) {
            ArrayList<AbstractAttach> attachList = new ArrayList<AbstractAttach>();
            ImageAttach sendingImage = new ImageAttach(uploadedPhoto.mUrl, uploadedPhoto.id);
            attachList.add(sendingImage);
            sendMessage(null, null, otherUser.login, "", attachList);
		}
    }
	
	@Override
	public void onResume()
	{
		super.onResume();
		// onBackEvent sets up the action bar again and refreshes the sticker strip if needed.
		onBackEvent();
		// Reopens the keyboard if it was flagged visible when the fragment paused.
		if(isSoftKeyboardVisible)
			LPApplication.showSoftKeyboard(getActivity(), InputMethodManager.SHOW_IMPLICIT, 0);
		if(chatListView != null)
		{
			// The pre-draw listener is created once and kept; onResume re-adds it and onPause
			// removes it.
			addPreDrawListener();
			chatListView.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
		}
		
		if(UserHomeActivity.getInstance().bottomMenuView != null)
        	UserHomeActivity.getInstance().bottomMenuView.setVisibility(View.GONE);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		LPApplication.hideSoftKeyboard(getActivity(), 0);
		
		// Only the listener registration is removed; the object stays for the next onResume.
		if(chatListView != null && preDrawListener != null)
		{
			chatListView.getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
			orientationIsChanged = false;
		}
	}
	
	/**
	 * Acts only when the report is "open", matches the keyboard flag, carries a new height, and
	 * the smiles view exists. It records that height, closes the smiles panel and re-runs layout
	 * with skipOrientationUpdate. Example: flag true, stored 0, report open/600 → height becomes
	 * 600.
	 */
	@Override
	public void onSoftKeyBoardVisibilityChanged(boolean open, int keyBoardHeight)
	{
        if (open != isSoftKeyboardVisible || !open || keyBoardHeight == currentSoftKeyboardHeight || smilesRoot == null )
            return;

        currentSoftKeyboardHeight = keyBoardHeight;
        if(open == isSoftKeyboardVisible)
 		{
         	smilesIsActive = false;
 			smilesRoot.setVisibility(View.GONE);
			skipOrientationUpdate = true;
 			onConfigurationChanged(configuration != null ? configuration : getResources().getConfiguration());
 		}
	}

	/**
	 * Builds the listener that reacts to keyboard-driven root resizes, keeps the list pinned to
	 * the last row while input is open, and skips frames on request.
	 */
	@Override
	protected void addPreDrawListener()
	{
		if(preDrawListener == null && chatListView != null)
			preDrawListener = new OnPreDrawListener() {
		        @Override
		        public boolean onPreDraw() {
		        	
		        	if(root != null)
		        	{
		        		// The baseline root height is taken on the first portrait frame.
		        		if(isPortrait && rootHeight == 0)
			        		rootHeight = root.getHeight();
		        		// A smaller root than the baseline means the keyboard appeared. The
		        		// input's bottom margin is set to zero, since the keyboard now sits below
		        		// it, and the panel is hidden unless smiles are active.
		        		if(rootHeight != 0 && rootHeight > root.getHeight() && !orientationIsChanged){
							Log.w("TEST", "2 CHANGED rootHeight:"+rootHeight+" root.getHeight():"+root.getHeight() + " smilesIsActive:"+smilesIsActive+" orientationIsChanged:"+orientationIsChanged);

							if(rootHeight > root.getHeight()){
								((RelativeLayout.LayoutParams)root.findViewById(R.id.input_section).getLayoutParams()).bottomMargin = 0;
								if(!smilesIsActive && smilesRoot != null)
									smilesRoot.setVisibility(View.GONE);
							}
							rootHeight = root.getHeight();
			        		useZeroMargin = true;
		        		}
		        		// A larger root means the keyboard left. With smiles active, the margin
		        		// becomes keyboard height minus status bar height, so the panel fills the
		        		// keyboard's space. Example: 800 − 60 = 740 px. Otherwise the margin is 0.
		        		if(rootHeight != 0 && rootHeight < root.getHeight() && !orientationIsChanged)
		        		{
		        			((RelativeLayout.LayoutParams)root.findViewById(R.id.input_section).getLayoutParams()).bottomMargin = smilesIsActive ? LPApplication.getInstance().getCurrentKeyboardHeight()-LPApplication.getStatusBarHeight(getActivity()) : 0;
		        			rootHeight = root.getHeight();
		        		}
		        	}
		        	
		        	// When the list height changed and has rows, it stays on its last row while
		        	// keyboard or smiles are open.
		        	if(currentChatAdapter != null && prevChatListHeight != chatListView.getHeight() && currentChatAdapter.getCount() > 0)
		        	{
		        		if(isSoftKeyboardVisible || smilesIsActive)
		        			chatListView.setSelection(chatListView.getAdapter().getCount() - 1);
		        		else
		        		{
		        			orientationIsChanged = false;
		        		}
		        		prevChatListHeight = chatListView.getHeight();
		        	}
		        	
		        	// Returning false cancels this frame; the countdown set in
		        	// switchSmileVisibility decides how many are skipped.
		        	if(onDrawSkipFrameCountdown > 0) {
		        		onDrawSkipFrameCountdown--;
		        		return false;
		        	}
		        	else if(orientationIsChanged)
		        	{
		        		// After a rotation, the first drawn frame becomes the new baseline and
		        		// ends rotation mode.
		        		orientationIsChanged = false;
		        		rootHeight = root.getHeight();
		        	}
		        	
		            return true;
		        }
		    };
	}

	/**
	 * Applies input and smiles layout for the current keyboard state. It is called by the system
	 * on real configuration changes and by this fragment with skipOrientationUpdate set.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		configuration = newConfig;
		// Detached fragments skip layout, but the configuration is still stored for later calls.
		if (getActivity() == null || configuration == null) {
			return;
		}

		// A real rotation is detected when isPortrait differs from the app's current orientation
		// and the call is not self-made.
		if(isPortrait != LPApplication.getInstance().isPortrait() && !skipOrientationUpdate)
		{
			// With no known keyboard height, a rotation closes everything: smiles off, margin
			// zero, focus cleared, keyboard hidden. It returns after updating isPortrait.
			if(LPApplication.getInstance().getCurrentKeyboardHeight() == 0) 
			{
				smilesIsActive = false;
				smilesRoot.setVisibility(View.GONE);
				((RelativeLayout.LayoutParams)root.findViewById(R.id.input_section).getLayoutParams()).bottomMargin = 0;
				
				msgBox.clearFocus();
				LPApplication.hideSoftKeyboard(getActivity(), 0);
				isSoftKeyboardVisible = false;
				currentSoftKeyboardHeight = 0;
				isPortrait = LPApplication.getInstance().isPortrait();
				return;
			}
			else
			{
				// The keyboard height is kept across rotation unless the input animation is
				// pending. orientationIsChanged then keeps the pre-draw listener from reading the
				// resize as a keyboard event.
				if(!showInputFieldAnimation)
					currentSoftKeyboardHeight = LPApplication.getInstance().getCurrentKeyboardHeight();
				orientationIsChanged = true;
			}
      	}
		
		((RelativeLayout.LayoutParams)smilesRoot.getLayoutParams()).topMargin = baseInputFieldHeight;
		
		// The bottom margin is zero when smiles are inactive and either useZeroMargin is true or
		// the keyboard is flagged hidden. Otherwise it is keyboard height minus status bar height.
		if(!smilesIsActive)
		{
			smilesRoot.setVisibility(View.GONE);
		}
		((RelativeLayout.LayoutParams)root.findViewById(R.id.input_section).getLayoutParams()).bottomMargin = !smilesIsActive && (useZeroMargin || !isSoftKeyboardVisible) ? 0 : currentSoftKeyboardHeight-LPApplication.getStatusBarHeight(getActivity());
		// The pending input animation plays only when the margin is zero. It is consumed either
		// way, and the current height is stored as the app-wide keyboard height.
		if(showInputFieldAnimation)
		{
			if(((RelativeLayout.LayoutParams)root.findViewById(R.id.input_section).getLayoutParams()).bottomMargin == 0)
			{
				Animation anim = AnimationUtils.loadAnimation(context, R.anim.fadeout);
				root.findViewById(R.id.input_section).startAnimation(anim);
			}
			showInputFieldAnimation = false;
			LPApplication.getInstance().setCurrentKeyboardHeight(currentSoftKeyboardHeight);
		}
		// isPortrait is refreshed only on calls not marked as self-made, and the skip flag is then
		// cleared.
		if(!skipOrientationUpdate)
			isPortrait = LPApplication.getInstance().isPortrait();
		skipOrientationUpdate = false;
	}
		
	/**
	 * Closes keyboard and smiles, zeroes the input's bottom margin and clears the menu highlight.
	 * Focus is cleared only below API 17.
	 */
	public void hideInput()
	{
		smilesIsActive = false;
		if(Build.VERSION.SDK_INT < 17)
			msgBox.clearFocus();
		isSoftKeyboardVisible = false;
		LPApplication.hideSoftKeyboard(UserHomeActivity.getInstance(), 0);
		smilesRoot.setVisibility(View.GONE);
		((RelativeLayout.LayoutParams)root.findViewById(R.id.input_section).getLayoutParams()).bottomMargin = 0;
		clearSelectedMenuItem();
	}
	
	/**
	 * Prefers the stored row with the same uid, reloading its ORM data. The caller's isFakeUser
	 * replaces the stored value. An unknown user is saved as given. Anonymous mode always follows
	 * the passed user and hides the age in the title.
	 */
	public void setOtherUser(OtherUser user)
	{
		isAnonymousMode = user.isAnonymousUser;
		OtherUser dbUser = new Select().from(OtherUser.class).where("uid = ?", user.uid).executeSingle();
		boolean saveIsFake = user.isFakeUser;
		if(dbUser != null)
		{
			dbUser.initORMData();
			otherUser = dbUser;
			otherUser.isFakeUser = saveIsFake;
		}
		else
		{
			otherUser = user;
			otherUser.saveUser();
		}
	}
	
	public OtherUser getOtherUser()
	{
		return otherUser;
	}
	
	/**
	 * Redraws the list, then after 100 ms either scrolls to the new message or counts it as
	 * unread, and re-checks the block state.
	 */
	public void refresh()
	{
		chatAdapterWrapper.notifyDataSetChanged();
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				scrollToNewMessage();
			}
		}, 100);
		checkBlock(false);
	}
	
	/**
	 * Input is shown when the user is a star or blockCode is 0; otherwise the premium section is
	 * shown. When input is shown, the list is re-anchored above it and scrolled to the bottom.
	 */
	@Override
	public void updateUI()
	{
		boolean vis = LPApplication.getInstance().getAccountService().getUser().isStar || otherUser.blockCode == 0;
		root.findViewById(R.id.input_section).setVisibility(vis ? View.VISIBLE : View.GONE);
		root.findViewById(R.id.buy_premium_section).setVisibility(vis ? View.GONE : View.VISIBLE);
		
		if(vis)
		{
			View list = root.findViewById(R.id.chat_messages_container);
			LayoutParams bb = new LayoutParams(list.getLayoutParams());
			bb.addRule(RelativeLayout.ABOVE, R.id.input_section);
			list.setLayoutParams(bb);
			listToBottom(100);
		}
	}
	
	/**
	 * Sends a text and/or attachments to login. A null code marks a first attempt: the message
	 * appears locally at once and is saved. With a code (CAPTCHA retry) no new row is added, and
	 * only the request is made.
	 */
	public void sendMessage(final String captcha_token, final String code, final String login, final String message, final ArrayList<AbstractAttach> attachList)
	{
		// The outgoing message is marked read, unsent and in progress, with time and timestamp in
		// epoch seconds.
		final ChatMessage msg = new ChatMessage();
		msg.type = ChatMessage.MESSAGE_TYPE_OUT;
		msg.isRead = 1;
		msg.time = String.valueOf(System.currentTimeMillis()/1000);
		msg.timestamp = System.currentTimeMillis()/1000;
		msg.message = message;
		msg.sent = false;
		msg.sendInProgress = true;
		msg.lastSendingTryTime = System.currentTimeMillis();
		
		// The temporary muid is the newest stored message's muid + 1 + a random value below
		// 1,000,000 (e.g. 5000 + 1 + 123 = 5124). With no stored messages it is 2,000,000,000 +
		// random. mid mirrors it until the server answers.
		ChatMessage lastMsg = new Select().from(ChatMessage.class).where("otherUser = ?", otherUser.getId()).limit(1).orderBy("timestamp DESC").executeSingle();
		if(lastMsg != null)
		{
			msg.muid = lastMsg.muid + 1 + (int)(Math.random() * (1000000));
			msg.mid = msg.muid;
		}
		else       
		{
			msg.muid = (int)(Math.random() * (1000000)) + 2000000000;
			msg.mid = msg.muid;
		}
		// Attachments are copied into a CopyOnWriteArrayList for the row, and a JSON array is
		// built for the request. Only image (type, url, photoId) and sticker (type, id)
		// attachments are encoded; other types are left out. A JSON error returns without sending
		// anything.
		if(attachList != null) {
			msg.attachList = new CopyOnWriteArrayList<AbstractAttach>(attachList);
			try {
				JSONArray attachData = new JSONArray();
				for(AbstractAttach current : attachList) {
					JSONObject curJsonObj = new JSONObject();
					if(current.attachType == AbstractAttach.ATTACH_TYPE_IMAGE) {
						curJsonObj.put("type", current.getAttachType());
						curJsonObj.put("url", current.getMediaURL());
						curJsonObj.put("photoId", ((ImageAttach)current).getUploadedPhotoId());
						attachData.put(curJsonObj);
                        LPApplication.sendFireBaseEvent("Personal_message_Send_photo", null);
					} else if (current.attachType == AbstractAttach.ATTACH_TYPE_STICKER) {
						curJsonObj.put("type", current.getAttachType());
						curJsonObj.put("id", ((StickerAttach)current).getStickerID());
                        attachData.put(curJsonObj);
					}
				}
				Log.v("ActiveAndroid", "attachData:"+attachData.toString());
                // attachData stays unset when nothing was encoded.
                if (attachData.length() > 0) {
                    msg.attachData = attachData.toString();
                }
			} catch (Exception e) {  return; }
		}
		
		// A detached fragment sends nothing, because the row update and request run on the
		// activity's UI thread.
		if(getActivity() == null)
			return;
		getActivity().runOnUiThread(new Runnable(){
		@Override
		public void run() {
			// First attempt: the row is added before saving so the list updates at once. Near the
			// bottom it smooth-scrolls, otherwise it jumps after 250 ms. Unread counters reset,
			// all messages are marked read, and the messages list fragment gets the new message.
			if(code == null) {
				currentChatAdapter.addMessage(msg);
				chatAdapterWrapper.notifyDataSetChanged();
				msg.otherUser = otherUser;
				msg.save();

                if (currentChatAdapter.getCount() - chatListView.getLastVisiblePosition() < 10) {
                    chatListView.smoothScrollToPosition(currentChatAdapter.getCount());
                    unreadedMessageCounter = 0;
                } else {
                    listToBottom(250);
                }
                unreadedMessageCounter = 0;
                unreadMessagePosition = 0;
                getCurrentChatManager().markAllMessagesAsReaded(null);
                updateUnreadedMessagesBadge();

                MessagesFragment fragment = (MessagesFragment)
                        context.getSupportFragmentManager().findFragmentByTag(UserHomeActivity.MESSAGES_TAG);
                if (fragment != null)
                    fragment.refreshAll(new ArrayList<>(Arrays.asList(msg)), otherUser.login);
            }
			
			// The request runs in the thread pool. onPostExecute reconciles the optimistic row
			// with the result.
			LPAsyncTask<Object, Void, LPResponse> sendMessage = new LPAsyncTask<Object, Void, LPResponse>(null) {
				@Override
				protected LPResponse doInBackground(Object... params) {
					Log.e(TAG, "doInBackground: send task started" );

					LPResponse d = new LPResponse(-1, "", "");

					// While the user is ad-supported, a non-star user gets a synthetic errno 8
					// without a request. A star user sends and clears adSupported, saving the
					// user.
					if(otherUser.adSupported) {
						if(!LPApplication.getInstance().getAccountService().getUser().isStar) {
							d = new LPResponse(8, "", "");
						} else {
							d = LPApplication.getInstance().getAccountService().sendMessage(login, msg, captcha_token, code);
							otherUser.adSupported = false;
							otherUser.saveUser();
						}
					} else {
                        d = LPApplication.getInstance().getAccountService().sendMessage(login, msg, captcha_token, code);
					}
					return d;
				}
				
				@Override
				protected void onPostExecute(LPResponse result) {
					Log.e(TAG, "onPostExecute: send task completed, result " + result);

					super.onPostExecute(result);
					
					// Errors are told apart by errno: CAPTCHA required, user not found, 8, or
					// anything else.
					if(result.ok == false)
					{	// error
						if(result.errno == LPResponse.CAPTCHA_REQUIRED)
						{	// do CAPTCHA
							// CAPTCHA: the detail object's image and service values go to the
							// activity's popup together with this message and its attachments, for
							// a later retry with a code.
							JSONObject curJsonObj = result.jsResponse.optJSONObject("detail");
							if(curJsonObj != null)
							{
								String cappic = curJsonObj.optString("cappic");
								String capserv = curJsonObj.optString("capserv");
								
								if(UserHomeActivity.getInstance() != null)
									UserHomeActivity.getInstance().showCaptchaPopup(CurrentChatFragment.this, cappic, capserv, login, msg, attachList);
							}
						}
						else if(result.errno == LPResponse.USER_NOTFOUND)
						{	//  user not found
							// User not found: the server's error text is shown, or the default
							// string, and the message is deleted locally and removed from the
							// adapter by muid.
							final String toastText = result.jsResponse.optString("error", LPApplication.getInstance().getString(R.string.err_message_user_not_found));
							LPApplication.getInstance().showToast(toastText, Toast.LENGTH_LONG);
							msg.delete();
							getCurrentChatAdapter().removeItem(msg.muid);
							refresh();
						}
						else if (result.errno == 8)
						{
							// Errno 8 keeps the message but marks it restricted, with the server's
							// error text. For non-fake users the activity stores it as the
							// ad-supported message, and the user is flagged so later sends
							// short-circuit in doInBackground.
							msg.showRestrictions = true;
							msg.sendInProgress = false;
							if(!otherUser.isFakeUser && UserHomeActivity.getInstance() != null) {
								UserHomeActivity.getInstance().adSupportedMessage = msg;
								otherUser.adSupported = true;
								otherUser.saveUser();
							}
							msg.restrictionsText = result.strErr.toString();
							msg.save();
							refresh();
							AppsFlyerLib.getInstance().trackEvent(LPApplication.getInstance().getApplicationContext(), "block_show", null);
						}
						else 
						{	// some other error
							// Any other error deletes the row and logs a Flurry event with the
							// message length, mid, token, code and raw server answer.
							msg.delete();
							getCurrentChatAdapter().removeItem(msg.muid);
							refresh();
							
							try
							{
								HashMap <String, String> params = new HashMap <String, String>();
								params.put("user", LPApplication.getInstance().getAccountService().getUser().login);
								params.put("message.length()", String.valueOf(msg.message.length()));
								params.put("mid", String.valueOf(msg.mid));
								params.put("token", captcha_token != null ? captcha_token : null);	// captcha_token may be NULL before CAPTCHA
								params.put("code", code != null ? code : ""); // code may be NULL before CAPTCHA
								params.put("server answer", result.strServerResponse);
								FlurryAgent.logEvent("sendMessage ERROR", params);
							}
							catch(Exception e){
								e.printStackTrace();
							}
						}
					}
					else
					{	// successful
						// Success is applied under the activity's send lock. The row is removed by
						// its temporary muid, updated with server time, mid and muid (old values
						// kept if absent), marked sent and saved, then re-added under the new
						// muid.
						synchronized (UserHomeActivity.sendMessageLock) {
							currentChatAdapter.removeItem(msg.muid);
							msg.timestamp = result.jsResponse.optLong("time", msg.timestamp);
							msg.mid = result.jsResponse.optLong("mid", msg.mid);
							msg.muid = result.jsResponse.optLong("muid", msg.muid);
							msg.sent = true;
							msg.sendInProgress = false;
							msg.save();
                            // setMore(1) updates the manager's paging state; the raised
                            // outMessageCount can satisfy the counter test in checkBlock.
                            messagesManager.setMore(1);
                            otherUser.outMessageCount++;

							currentChatAdapter.addMessage(msg);
							UserHomeActivity.messageWasSended = true;
							chatAdapterWrapper.notifyDataSetChanged();
							
							checkBlock(false);
						}	
						LPApplication.sendFireBaseEvent("message_answer", null);
				}
			}			
		};
		sendMessage.executeInThreadPool();
	}});
}	

	/**
	 * Selects the last row after delay ms; a delay of 0 still defers it to a later pass of the UI
	 * thread.
	 */
	private void listToBottom(int delay)
	{
		new Handler().postDelayed(
				new Runnable() {
					public void run()
					{
						chatListView.setSelection(currentChatAdapter.getCount() - 1);
				}}, delay);
	}
	
	/**
	 * True when fewer than 10 rows lie past the last visible one. Example: 120 rows with row 112
	 * last visible → 8 → true.
	 */
	public boolean checkIsNearBottom() {
		return currentChatAdapter.getCount() - chatListView.getLastVisiblePosition() < 10;
	}

    /**
     * Near the bottom, it scrolls to the end, clears the counter and marks everything read.
     * Otherwise the first unseen position is recorded when the counter starts from zero, and the
     * counter is raised.
     */
    public void scrollToNewMessage() {
        if (checkIsNearBottom()) {
            chatListView.smoothScrollToPosition(currentChatAdapter.getCount());
            unreadedMessageCounter = 0;
            getCurrentChatManager().markAllMessagesAsReaded(null);
        } else {
            if (unreadedMessageCounter == 0)
                unreadMessagePosition = currentChatAdapter.getCount();
            unreadedMessageCounter++;
        }
        updateUnreadedMessagesBadge();
    }

	/**
	 * Hidden at zero or below; otherwise it shows "+ N" on the pink badge.
	 */
	public void updateUnreadedMessagesBadge()
	{
		if(unreadedMessageCounterBadge != null)
		{
	        if (unreadedMessageCounter <= 0) {
                unreadedMessageCounterBadge.setVisibility(View.INVISIBLE);
            } else {
                unreadedMessageCounterBadge.setText("+ " + String.valueOf(unreadedMessageCounter));
                unreadedMessageCounterBadge.setBadgeBackgroundColor(LPApplication.getInstance().getResources().getColor(R.color.pink_badge_color));
                unreadedMessageCounterBadge.setVisibility(View.VISIBLE);
            }
		}
	}
	
	public MessagesManager getCurrentChatManager() {
		return messagesManager;
	}
	
	public CurrentChatAdapter getCurrentChatAdapter() {
		return currentChatAdapter;
	}
	
	public ChatAdapter getCurrentChatAdapterWrapper() {
		return chatAdapterWrapper;
	}
		
	/**
	 * Restarts the endless wrapper in append mode; the fromPull and manualUpdate flags set by
	 * callers decide how cacheInBackground loads.
	 */
	private void resetData() {
    	Log.e(TAG, "about to update (reset) data");
        chatAdapterWrapper.prepareAppendTask();
        chatAdapterWrapper.restartAppending();
    }
	public void setFromContactList(boolean b)
	{
		fromContactList = b;
	}
	
	/**
	 * Returns the first visible position in x and its top offset in y; restoreListPos uses only x.
	 */
	public Point getCurrentListPos()
	{
		int index = chatListView.getFirstVisiblePosition();
		View v = chatListView.getChildAt(0);
		int top = (v == null) ? 0 : v.getTop();
		return new Point(index, top);
	}
	
	/**
	 * Posted so the selection is applied after the list has laid out the newly added rows.
	 */
	public void restoreListPos(final Point p)
	{
		chatListView.post(new Runnable() {
            public void run() {
            	chatListView.setSelection(p.x);
            }});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Service users get no actions. Others get a "more" item and a favourite star whose icon
		// reflects the current favourite state.
		if(getActivity() != null && otherUser != null && otherUser.isServiceUser != 1){
			menu.add(0, MENU_ID_CHAT_MORE, 1, "").setIcon(R.drawable.ic_menu_more_round).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			Log.d("TEST", "otherUser.isFav() = " + otherUser.isFav());
            if (otherUser.isFav())
                menu.add(0, MENU_ID_ADD_TO_FAVORITE, 0, "").setIcon(R.drawable.ic_favotite_true).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            else
                menu.add(0, MENU_ID_ADD_TO_FAVORITE, 0, "").setIcon(R.drawable.ic_favotite_false).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
        // "More" opens a popup for profile, block/unblock and complaint, with nothing offered for
        // deleted users. Favourite entries are removed because the star action covers them. Only
        // the applicable one of block or unblock is kept.
        if (item.getItemId() == MENU_ID_CHAT_MORE) {
            if (otherUser.isDeleted())
                return false;
            LPApplication.hideSoftKeyboard(getActivity(), 0);

            final PopupMenu pm = new PopupMenu(getActivity(), getActivity().findViewById(item.getItemId()));

            pm.getMenuInflater().inflate(R.menu.manage_user_menu, pm.getMenu());
            pm.getMenu().removeItem(R.id.user_to_favorite);
            pm.getMenu().removeItem(R.id.user_from_favorite);

            if(otherUser.isBlocked())
                pm.getMenu().removeItem(R.id.user_block);
            else
                pm.getMenu().removeItem(R.id.user_unblock);

            pm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
            {
                @Override
                public boolean onMenuItemClick(MenuItem item)
                {
                    switch (item.getItemId())
                    {
                        case R.id.show_profile:
                        {
                            // parentFragment's click gate is closed before opening the profile, so
                            // repeated taps do not stack profile screens.
                            if (parentFragment.isAllowItemClick()) {
                                parentFragment.setAllowItemClick(false);
                                OtherUserProfileFragment fragment = new OtherUserProfileFragment();
                                fragment.setUser(otherUser);
                                fragment.setMode(1);
                                hideInput();
                                UserHomeActivity.addFragment(fragment, "ru.zendavex.ui.OtherUserProfileFragment", false);
                                parentFragment.setAllowItemClick(false);
                            }
                        }
                        break;
                        case R.id.user_block:
                        case R.id.user_unblock:
                        {
                            // Block or unblock through moveToDir with "blk" or "res". On success
                            // the flags are flipped in the background and the menu is rebuilt
                            // afterwards.
                            new LPAsyncTask<String, Void, String>(null)
                            {
                                private LPResponse response = null;

                                @Override
                                protected void onPreExecute() {
                                    showDialog = false;
                                    setCancelable(false);

                                    super.onPreExecute();
                                }

                                @Override
                                protected String doInBackground(String... params)
                                {
                                    response = LPApplication.getInstance().getAccountService().moveToDir(params[0], params[1]);
                                    if(response.ok == false)
                                        Log.e(TAG, "errno "+response.errno+", "+response.strErr);
                                    else
                                    {
                                        otherUser.isBlocked = !otherUser.isBlocked;
                                        otherUser.isFavourite = false;
                                        otherUser.isDeleted = false;
                                    }
                                    return null;
                                }
                                @Override
                                protected void onPostExecute(String result)
                                {
                                    super.onPostExecute(result);

                                    if(getActivity() != null)
                                        getActivity().invalidateOptionsMenu();
                                }
                            }.execute(otherUser.login, item.getItemId() == R.id.user_block ? "blk" : "res");
                        }
                        break;
                        case R.id.user_from_favorite:
                        case R.id.user_to_favorite:
                        {
                            // Favourite toggle from the popup: "fav" or "res", with block and
                            // delete flags cleared on success.
                            new LPAsyncTask<String, Void, String>(null)
                            {
                                private LPResponse response = null;

                                @Override
                                protected void onPreExecute() {
                                    showDialog = false;
                                    setCancelable(false);

                                    super.onPreExecute();
                                }

                                @Override
                                protected String doInBackground(String... params)
                                {
                                    response = LPApplication.getInstance().getAccountService().moveToDir(params[0], params[1]);
                                    if(response.ok == false)
                                        Log.e(TAG, "errno "+response.errno+", "+response.strErr);
                                    else
                                    {
                                        otherUser.isFavourite = !otherUser.isFavourite;
                                        otherUser.isBlocked = false;
                                        otherUser.isDeleted = false;
                                    }
                                    return null;
                                }
                                @Override
                                protected void onPostExecute(String result)
                                {
                                    super.onPostExecute(result);

                                    if(getActivity() != null)
                                        getActivity().invalidateOptionsMenu();
                                }
                            }.execute(otherUser.login, item.getItemId() == R.id.user_to_favorite ? "fav" : "res");
                        }
                        break;
                        case R.id.user_show_complain:
                        {
                            ComplainsFragment complains = new ComplainsFragment();
                            complains.setLogin(otherUser.login);
                            UserHomeActivity.addFragment(complains, "ru.zendavex.ui.ComplainsFragment", false);
                        }
                        break;
                    }
                    return true;
                }
            });
            pm.show();
            return true;
        } else if (item.getItemId() == MENU_ID_ADD_TO_FAVORITE) {
            // The star toggles favourite: "res" when already favourite, else "fav", chosen before
            // the task runs. After the task the menu is rebuilt and the star's icon updated from
            // the new state.
            if (otherUser.isDeleted()) {
                return false;
            }
            new LPAsyncTask<String, Void, String>(null) {
                private LPResponse response = null;

                @Override
                protected void onPreExecute() {
                    showDialog = false;
                    setCancelable(false);

                    super.onPreExecute();
                }

                @Override
                protected String doInBackground(String... params) {
                    response = LPApplication.getInstance().getAccountService().moveToDir(params[0], params[1]);
                    if (!response.ok) {
                        Log.e(TAG, "errno " + response.errno + ", " + response.strErr);
                    } else {
                        otherUser.isFavourite = !otherUser.isFavourite;
                        otherUser.isBlocked = false;
                        otherUser.isDeleted = false;
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(String result) {
                    super.onPostExecute(result);

                    if (getActivity() != null)
                        getActivity().invalidateOptionsMenu();

                    if (otherUser.isFav())
                        item.setIcon(LPApplication.getInstance().getResources().getDrawable(R.drawable.ic_favotite_true));
                    else
                        item.setIcon(LPApplication.getInstance().getResources().getDrawable(R.drawable.ic_favotite_false));

                }
            }.execute(otherUser.login, otherUser.isFavourite ? "res" : "fav");
        }
        return false;
    }
	
	@Override
	public String getActionBarTitle() {
		// The title is the name plus ", age", without the age for anonymous chats or ages below
		// 18.
		if(getActivity() != null && otherUser != null)
			return otherUser.name+((isAnonymousMode || otherUser.age < 18) ? "" : ", "+otherUser.age);

        return null;
	}
	
	/**
	 * Hides the keyboard when the screen is initialised, if the activity exists.
	 */
	@Override
	public void onInitEvent()
	{
		UserHomeActivity activity = UserHomeActivity.getInstance();
		if (activity != null) {
			LPApplication.hideSoftKeyboard(activity, 0);
		}
	}
	
	/**
	 * Runs when the screen comes back into view, including every onResume.
	 */
	@Override
	public void onBackEvent() {
		setupActionBar();
		
		// subtract messages read in this chat from the global unread counter
		final Handler mHandler = new Handler();
	    // After 150 ms, if the list is near the bottom, messages counted in unreadedMessagesDelta
	    // are subtracted from the app-wide unread count and the delta is cleared.
	    mHandler.postDelayed(new Runnable() {
	        @Override
	        public void run() {
	        	if(checkIsNearBottom() && unreadedMessagesDelta>0 )
                {
                    UserHomeActivity.newmess -= unreadedMessagesDelta;
                    unreadedMessagesDelta = 0;
                }
	        }
	    }, 150);

        // After the sticker set manager, the strip is reloaded because sets may have been hidden
        // or reordered.
        if(UserHomeActivity.fragment instanceof StickerSetFragment)
		{
        	List <StickerSet> stickerSetList = new Select().from(StickerSet.class).where("isOwned = ? and isVisibleOnPanel = ?", true, true).orderBy("sortPosition ASC").execute();
			
			int currentSelected = stickerSetListAdapter.getSelectedItem();
			int stickerSetId = stickerSetListAdapter.getItem(currentSelected).stickerSetId;
			Log.v("TEST", "currentSelected:"+currentSelected+" stickerSetId:"+stickerSetId);
			// check whether the selected sticker set is still visible on the panel
			int stickerSetIdNumber = 0;
			// If the selected set is no longer visible on the panel, set 1 is tried. If any owned
			// visible set exists, its id is used instead.
			stickerSetIdNumber = new Select().from(StickerSet.class).where("stickerSetId = ? and isVisibleOnPanel = ?", stickerSetId, true).count();
			stickerSetId = stickerSetIdNumber != 0 ? stickerSetId : 1;
			if(stickerSetIdNumber == 0)
			{	// fall back to the first visible sticker set
				StickerSet startingSet = new Select().from(StickerSet.class).where("isOwned = ? and isVisibleOnPanel = ?", true, true).executeSingle();
				
				if(startingSet != null) {
					stickerSetId = startingSet.stickerSetId;
				}
			}
			// Finds the chosen set's index in the new list. If it is absent, the previous index is
			// kept.
			for(int i = 0; i < stickerSetList.size(); i++)
				if(stickerSetList.get(i).stickerSetId == stickerSetId)
					currentSelected = i;
			Log.v("TEST", "currentVisibleNumber:"+stickerSetIdNumber+" currentSelected:"+currentSelected+" stickerSetId:"+stickerSetId);
			
			// The strip gets the new list and selection, and the sticker container switches to the
			// chosen set.
			stickerSetListAdapter.addData(stickerSetList);
    	    
			stickerSetListAdapter.setSelectedItem(currentSelected);
			onStickerSetSelected(stickerSetId);
            stickerSetListAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * After a gift is sent, the chat reloads from the newest page as a pull, then closes the input
	 * on the UI thread.
	 */
	@SuppressWarnings("deprecation")
	public void onGiftSend()
	{
		if(chatAdapterWrapper != null)
		{
			chatAdapterWrapper.setShowLoadingMessage(false);
			chatAdapterWrapper.fromPull.set(true);
	    	chatAdapterWrapper.manualUpdate.set(true);
	    	if(getActivity() != null)
	    		getActivity().runOnUiThread(
	    				new Runnable() {
	    					public void run()
	    					{	
	    						CurrentChatFragment.this.resetData();
	    						CurrentChatFragment.this.hideInput();
	    				}});
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Only the database row id is kept; onCreateView reloads the user from it.
		if(otherUser != null && otherUser.getId() != null)
			outState.putLong("other_user_id", otherUser.getId());
	}
	
	@Override
	public void cleanUp() {
	}
	
	/**
	 * Shows the action bar with a back arrow and gradient and hides the lightning view and bottom
	 * menu. The content frame is padded below the bar, plus the status bar height on API 19 and
	 * up. The options menu is then rebuilt.
	 */
	@SuppressWarnings("deprecation")
	private void setupActionBar() {
		UserHomeActivity.getInstance().getSupportActionBar().show();
		UserHomeActivity.getInstance().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		UserHomeActivity.getInstance().getSupportActionBar().setDisplayShowHomeEnabled(true); 
		UserHomeActivity.getInstance().getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back_white);
		UserHomeActivity.getInstance().crushesAndLightning.setVisibility(View.GONE);
		UserHomeActivity.getInstance().getSupportActionBar().setBackgroundDrawable(LPApplication.getInstance().getResources().getDrawable(R.drawable.action_bar_gradient));
		UserHomeActivity.getInstance().frame.setPadding(0, LPApplication.getInstance().getActionBarHeight()+(Build.VERSION.SDK_INT >= 19 ? LPApplication.getStatusBarHeight(UserHomeActivity.getInstance()) : 0), 0, 0);
		LPApplication.switchTitleBar(getActivity(), false);
		if(UserHomeActivity.getInstance().bottomMenuView != null)
        	UserHomeActivity.getInstance().bottomMenuView.setVisibility(View.GONE);
		
		getActivity().supportInvalidateOptionsMenu();
	}
	
	/**
	 * Loads the other user's contact folder. fid 2 sets favourite, 3 blocked and 4 deleted; any
	 * other value clears all three. The menu is rebuilt afterwards so the star icon matches.
	 */
	private void loadUserContactData(final String userLogin)
	{
		new LPAsyncTask<Void, Void, LPResponse>(null) {
			
			@Override
			protected void onPreExecute() {
				showDialog = false;
				super.onPreExecute();
			}
			
			@Override
			protected LPResponse doInBackground(Void... params) {
				try {
					LPResponse response = LPApplication.getInstance().getAccountService().loadContacts(userLogin);
					if (!response.ok) {
						Log.e(TAG, "can not load contact, " + response.strErr);
					} else {
						JSONObject jsObj = new JSONObject(response.strServerResponse);
						if (jsObj.has("user")) {
							JSONArray users = jsObj.optJSONArray("user");
							if (users.length() > 0) {
								JSONObject user = users.getJSONObject(0);
								int fid = user.optInt("fid", 0);
								otherUser.isFavourite = fid == 2;
								otherUser.isBlocked = fid == 3;
								otherUser.isDeleted = fid == 4;
							}
						}
					}
					return response;
				} catch (Exception e) {
					// Network or parsing failures return an empty response; the flags are left
					// unchanged.
					Log.e(TAG, "", e);
					return new LPResponse();
				}
			}
			
			@Override
			protected void onPostExecute(LPResponse result) {
				super.onPostExecute(result);
				
				if (getActivity() != null) {
					getActivity().supportInvalidateOptionsMenu();
				}
			}
		}.executeInThreadPool();
	}

	/** Loads older messages when the list is scrolled to the top and tracks read unread messages */
	private class EndlessScrollListener implements OnScrollListener {
		/**
		 * Stays at 10 unless the second constructor is used.
		 */
		private int visibleThreshold = 10;
		/**
		 * First visible position from the last onScroll, read when scrolling stops to detect the
		 * top of the list.
		 */
		private int last1st;
		public EndlessScrollListener() {	}

		public EndlessScrollListener(int threshold) {visibleThreshold = threshold;	}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
		{
			last1st = firstVisibleItem;
			
			// Counts unread messages as seen while they scroll into view. Example: unread position
			// 100, counter 5, 105 rows. With rows 90–101 visible, firstInvisibleItem 102 gives
			// delta 2, counter 3, position 102. Reaching row 105 sets delta to the 3 remaining,
			// the counter to 0, and marks all messages read.
			if(unreadedMessageCounter > 0)
			{
				int firstInvisibleItem = firstVisibleItem+visibleItemCount;
				Log.v("TEST", "BEFORE lastVisible:"+firstInvisibleItem+" unreadMessagePosition:"+unreadMessagePosition+" unreadedMessageCounter:"+unreadedMessageCounter+" totalItemCount:"+totalItemCount+" unreadedMessagesDelta:"+unreadedMessagesDelta+" currentChatAdapter.getCount():"+currentChatAdapter.getCount());
				if((firstInvisibleItem > unreadMessagePosition || firstInvisibleItem >= totalItemCount))
				{
					int delta = firstInvisibleItem - unreadMessagePosition;
                    // At the end of the list, all remaining unread messages count as seen.
                    // unreadedMessagesDelta is set so the same amount is subtracted from the
                    // app-wide counter.
                    if (firstInvisibleItem >= totalItemCount) {
                        delta = unreadedMessageCounter;
                        unreadedMessagesDelta = delta;	// switch to 'mark all as read mode'
                    }
                    unreadMessagePosition = firstInvisibleItem;
                    unreadedMessageCounter -= delta;
                    if(unreadedMessagesDelta > 0)
                    {	// part of previous unread messages were shown - mark them read
                        UserHomeActivity.newmess -= delta;
                        unreadedMessagesDelta -= delta;
                    }
                    updateUnreadedMessagesBadge();
					if(unreadedMessageCounter <= 0)
						getCurrentChatManager().markAllMessagesAsReaded(null);
				}
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState)
		{
			// Top reached: the list is idle and the first visible position is 0.
			boolean userScrolledToTop = (scrollState == OnScrollListener.SCROLL_STATE_IDLE) & (last1st != 0 ? false : true); 
			// Older messages are loaded only when the manager reports a next page.
			if(userScrolledToTop && messagesManager.isNext())
			{	// Load next messages page
				Log.d("TEST", "... about to load new messages from chat");
				chatAdapterWrapper.restartAppending();
			}
		}
	}
	
	/**
	 * Endless wrapper around CurrentChatAdapter. It loads pages through MessagesManager and
	 * restores scroll position or unread tracking when they are appended. Loading defaults to the
	 * top edge; prepareAppendTask switches the direction and cleanUpAppendTask switches it back.
	 */
	public class ChatAdapter extends LPEndlessAdapter{
		//保存用来回调的super.OnPostExecute方法的结果数组
		private List<ChatMessage> data = new ArrayList<ChatMessage>();
		private AtomicBoolean is1stPage = new AtomicBoolean(true);

		//更新、初始化
		public ChatAdapter(Context context, ListAdapter baseAdapter) {
			super(context, baseAdapter, R.layout.list_loading);
			setFromTop(true);
		}
		
		@Override
		protected View getPendingView(ViewGroup parent) {
			View v = super.getPendingView(parent);
		    if (v != null) {
		    	// Outside a pull, the pending row hides its round loader. During a pull it is
		    	// replaced with an invisible layout, since the swipe layout's indicator is
		    	// showing.
		    	if(!fromPull.get())
		    		v.findViewById(R.id.loading_round).setVisibility(View.GONE);
		    	else
		    	{
		    		LayoutInflater mInflater = (LayoutInflater) LPApplication.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		            v = mInflater.inflate(R.layout.list_loading_invisible, parent, false);
		    	}
		    }
			return v;
		}
		
		//回调，保证初始化调用
		@Override
		public void prepareAppendTask() {
			setFromTop(false);
		}
		//回调，保证初始化调用
		@Override
		protected void cleanUpAppendTask() {
			setFromTop(true);
		}
		
		@Override
		public ListAdapter getWrappedAdapter() {
			return super.getWrappedAdapter();
		}

        /**
         * Does nothing; callers may call it freely.
         */
        public void setShowLoadingMessage(boolean show) {}

        //实际数据加载
		@Override
		public boolean cacheInBackground() {
			// On the first call, if rows are already present, they become the manager's message
			// count and nothing is loaded.
			if(is1stCall.get())
			{	
				final int realAdapterCount = getWrappedAdapter().getCount();
				if(realAdapterCount > 0)
				{
					messagesManager.currentMessagesNumber = realAdapterCount;
					return false;
				}
			}
			
			// A pull resets the manager's count and database offset, so loading restarts from the
			// newest messages.
			if(fromPull.get()) {
				messagesManager.currentMessagesNumber = 0;
				messagesManager.currentDBOffset = -1;
			}
			
			is1stPage.set(((messagesManager.currentMessagesNumber == 0) ? true : false));
			// The callback filters the page through checkMessagesToAdd, adds it to the row
			// adapter, and returns the added count to the manager. The page is kept in data for
			// appendCachedData. A null result reuses the previous data list.
			messagesManager.loadMessages(new IManagerUsersCallback() {
               @Override
               public int onFinish(List entities)
               {
                  if (entities != null)
                      data = entities;
                  CurrentChatAdapter adapter = (CurrentChatAdapter) getWrappedAdapter();
                  adapter.checkMessagesToAdd(data);
                  Log.e(TAG, "loadMessages: " + data.size() + " messages " + " addedMessagesCount:" + adapter.addedMessagesCount);
                  ((IAddData) getWrappedAdapter()).addData(data);
                  return adapter.addedMessagesCount;
               }

               @Override
               public void onException(LPResponse response) {
                  Log.e(TAG, "loadMessages error: " + response.strErr);
               }
			});
			// Returning false tells the endless adapter there is no more to append until
			// restartAppending is called again, as the scroll listener and refresh paths do.
			return false;
		}
		
		//将结果数组组装
		@Override
		public void appendCachedData() {
			// On the first append an empty page ends the load and stops any pull spinner.
			if(is1stCall.get())
			{
				is1stCall.set(false);
				if(data.size() == 0) {
			    	if(fromPull.get())
			    	{
			    		fromPull.set(false);
						((SwipeRefreshLayoutBottom)chatListView.getParent()).setRefreshing(false);
			    	}
					
                    return;
				}
			}
			
			Point p = getCurrentListPos();
			
			int unreadedIncoming = 0;
			int unreadedOutgoing = 0;
			if (data.size() > 0) {
                for(ChatMessage d : data)
                {
                    // Type 0 counts as incoming and anything else as outgoing. The user's counters
                    // only ever grow to the page's counts, which can satisfy the counter test in
                    // checkBlock.
                    if(d.type == 0)
                        unreadedIncoming++;
                    else
                        unreadedOutgoing++;
                }
                if(unreadedIncoming > otherUser.inMessageCount) {
                    otherUser.inMessageCount = unreadedIncoming;
                }
                if(unreadedOutgoing > otherUser.outMessageCount) {
                    otherUser.outMessageCount = unreadedOutgoing;
                }

                // After a pull, the list follows new rows when near the bottom. Otherwise they are
                // added to the unread badge, starting at count − added. Example: 80 rows after
                // adding 5 gives position 75.
                if(fromPull.get())
                {
                    checkBlock(false);
                    Log.v("TEST", "----(getWrappedAdapter().getCount() - chatListView.getLastVisiblePosition()):"+(getWrappedAdapter().getCount() - chatListView.getLastVisiblePosition()));
                    if (getWrappedAdapter().getCount() - chatListView.getLastVisiblePosition() < 10)
                        listToBottom(0);
                    else
                    {
                        unreadedMessageCounter += ((CurrentChatAdapter)getWrappedAdapter()).addedMessagesCount;
                        unreadMessagePosition = getWrappedAdapter().getCount() - ((CurrentChatAdapter) getWrappedAdapter()).addedMessagesCount;
                        updateUnreadedMessagesBadge();
                    }
                }
                else
                {
                    // For an older page added above, selecting the added-row count keeps the
                    // previously first row in view. Any pending unread position shifts down by the
                    // same count.
                    p.x = ((CurrentChatAdapter) getWrappedAdapter()).addedMessagesCount;
                    restoreListPos(p);
                    if(unreadedMessageCounter > 0)
                        unreadMessagePosition += ((CurrentChatAdapter) getWrappedAdapter()).addedMessagesCount;
                }
            }
			// The page buffer is emptied so the next load starts clean; the spinner is then
			// stopped for pull loads.
			data.clear();
			// Anyway we have to turn off animation
	    	if(fromPull.get())
	    	{
	    		((SwipeRefreshLayoutBottom)chatListView.getParent()).setRefreshing(false);
	    		fromPull.set(false);
	    	}
		}
	}
}
