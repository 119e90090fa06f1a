/*
 * Runs a chat screen for either one contact or a group room, chosen by the "remote_entity" intent
 * extra. onCreate wires the views and listeners, then calls loadConversation, which decides
 * between room and contact and sets up the matching toolbar, status line and banner. onResume
 * loads the message cursor in a background task, registers an XmppStatusHandler with
 * DalChatManager for cursor, chat-state and presence updates, and registers an ordered broadcast
 * receiver; onPause removes the handler and the receiver again. Sending, forwarding, deleting and
 * retrying messages go through DalChatManager, ChatDatabaseHelper and FileMsgOutService: database
 * work runs in AsyncTasks, and network queries run on plain threads that post back through
 * Handlers. Media, location and forwarding flows use startActivityForResult request codes 4040 to
 * 4046 and permission request codes 4, 5 and 7, and their pending state is kept in fields that are
 * saved with the instance state.
 */
package com.ixvaza.android.chat.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixvaza.android.DalApplication;
import com.ixvaza.android.DalSessionManager;
import com.ixvaza.android.NetworkStateMonitor;
import com.ixvaza.android.R;
import com.ixvaza.android.ServiceLauncher;
import com.ixvaza.android.chat.ChatDatabaseHelper;
import com.ixvaza.android.chat.DalChatManager;
import com.ixvaza.android.chat.FileMsgOutService;
import com.ixvaza.android.chat.DalGeoLocation;
import com.ixvaza.android.chat.MediaIntentFactory;
import com.ixvaza.android.chat.MucLightUtils;
import com.ixvaza.android.chat.VoicePlayer;
import com.ixvaza.android.chat.image_swipe.PhotoViewerActivity;
import com.ixvaza.android.chat.emoji.EmojiFragment;
import com.ixvaza.android.chat.emoji.MediaMsgFragment;
import com.ixvaza.android.chat.emoji.MessageTabsFragment;
import com.ixvaza.android.chat.emoji.StickerFragment;
import com.ixvaza.android.chat.rooms.ChatRoomManager;
import com.ixvaza.android.chat.rooms.Room;
import com.ixvaza.android.chat.rooms.RoomDetailsActivity;
import com.ixvaza.android.contact.ui.ContactDialogFragment;
import com.ixvaza.android.contact.ui.DalContactActivity;
import com.ixvaza.android.contacts.ContactManager;
import com.ixvaza.android.contacts.DalContact;
import com.ixvaza.android.contacts.ui.SelectPeersActivity;
import com.ixvaza.android.feedback.FeedbackTicker;
import com.ixvaza.android.feedback.RateAppDialogFragment;
import com.ixvaza.android.image.BitmapLoader;
import com.ixvaza.android.model.DalAccount;
import com.ixvaza.android.model.DalStickerSet;
import com.ixvaza.android.notifications.ChatNotificationManager;
import com.ixvaza.android.stickers.StickerStore;
import com.ixvaza.android.stickers.ui.StickerSetDetailsActivity;
import com.ixvaza.android.ui.CallbackActivity;
import com.ixvaza.android.ui.util.ConfirmationDialogFragment;
import com.ixvaza.android.ui.util.UiUtils;
import com.ixvaza.android.util.FileUtil;
import com.ixvaza.android.util.GeneralUtil;
import com.ixvaza.android.util.PermissionUtil;
import com.ixvaza.android.util.RingtoneUtil;
import com.ixvaza.android.util.StorageUtil;
import com.ixvaza.android.xmpp.XmppManager;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.iqlast.packet.LastActivity;
import org.jxmpp.jid.parts.Resourcepart;

/**
 * Base chat screen for a one-to-one conversation or a group room; subclasses supply the layout.
 */
public abstract class ChatActivity extends CallbackActivity implements TextWatcher,
		View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
		MediaMsgFragment.Callbacks, StickerFragment.Callbacks,
		EmojiFragment.Callbacks, AudioViewBinder {

	public static final String TAG = ChatActivity.class.getSimpleName();

	/**
	 * Set by loadConversation when ChatRoomManager knows a Room for remoteEntity. It gates the
	 * room-only toolbar and status clicks, and it makes sendChatState do nothing, so rooms never
	 * get chat-state notifications.
	 */
	private boolean isRoom;

	private TextView chatNameView;

	private View statusView;

	private TextView statusTextView;

	private ListView chatListView;
	/**
	 * Scroll state taken from the saved instance in onCreate. LoadMessagesTask applies it once,
	 * when the first cursor arrives, and then clears it, so later loads scroll to the end instead.
	 */
	private Parcelable listViewState;

	private ChatMessageCursorAdapter chatAdapter;

	/**
	 * The view tags of mediaButton and iconButton hold a Boolean (or null, which counts as false)
	 * that records which options panel is selected. updateOptionsPanel reads both tags, and the
	 * toggle methods keep at most one of them true.
	 */
	ImageButton mediaButton;
	ImageButton iconButton;
	EditText messageInput;
	ImageButton sendButton;
	private ViewGroup optionsLayout;
	/**
	 * Panel fragments are created lazily by updateOptionsPanel under the tags "media" and "icon".
	 * After recreation, onCreate looks them up again by those tags, so they are not added a second
	 * time.
	 */
	private Fragment mediaFragment;
	private Fragment iconFragment;
	/**
	 * Created in onCreate, registered in onResume and unregistered in onPause, so it only reacts
	 * while the screen is in the foreground.
	 */
	private BroadcastReceiver messageReceiver;
	/**
	 * Created once by startComposingTimer and restarted on each non-blank text change. It is
	 * cancelled on send and in onPause.
	 */
	private CountDownTimer composingTimer;

	/**
	 * The message chosen for forwarding, held across the SelectPeersActivity round trip (request
	 * 4040) and saved in the instance state. forwardType holds the row's var1 column, which
	 * decides between text, location and file forwarding.
	 */
	private String forwardText;
	private long forwardRowId;
	private String forwardType;
	private String forwardGeolocXml;

	/**
	 * Output file of the last camera photo or video capture, cleared before every pick or capture.
	 * It is used for the media scan, as the video fallback when the result has no data URI, and
	 * for deletion when the description screen is cancelled.
	 */
	private File capturedFile;

	/**
	 * The pending media action (1 pick photo, 2 take photo, 3 video, as mapped in
	 * handleMediaType). It is kept while a storage permission request or settings round trip is
	 * outstanding, and it is saved in the instance state.
	 */
	private int mediaMsgType;
	/**
	 * Contact or room ID of this conversation. While it is null, loadConversation stops early,
	 * onResume skips loading and handler registration, and sending does nothing.
	 */
	String remoteEntity = null;
	/**
	 * Written only by the global layout listener in onCreate. updateOptionsPanel reads it to
	 * decide whether to close the keyboard first or to show the panel.
	 */
	private boolean keyboardVisible = false;
	/**
	 * Non-null exactly while the "no longer a participant" banner is attached to the root layout.
	 * While it is set, the message bar stays hidden.
	 */
	private TextView nonParticipantView;

	/**
	 * Delivers results of the background presence and last-activity queries to the thread that
	 * created it. requestPresence and queryLastActivity create it on the UI thread. msg.what 0
	 * carries a Presence, 1 an OFFLINE LastActivity and 2 an ONLINE one. The WeakReference lets a
	 * finished activity be collected, and messages that arrive after that are dropped.
	 */
	private static class StatusUpdateHandler extends Handler {

			private WeakReference<ChatActivity> activityRef;

			public StatusUpdateHandler(ChatActivity activity) {
					this.activityRef = new WeakReference<ChatActivity>(activity);
			}

			@Override
			public void handleMessage(final Message msg) {
					final ChatActivity activity = activityRef.get();
					if (activity != null) {
							if (DalApplication.DEBUG) {
									final String logMsg = Thread.currentThread() + " StatusUpdateHandler - msg.what: " + msg.what + ", msg.obj: " + msg.obj;
							}
							// These codes must match those used in requestPresence (0) and
							// queryLastActivity (1 or 2); an unknown code is ignored.
							if (msg.what == 0) {
									activity.updatePresence((Presence) msg.obj);
							} else if (msg.what == 1) {
									activity.updateLastActivity((LastActivity) msg.obj, DalChatManager.LastActivityQueryType.OFFLINE);
							} else if (msg.what == 2) {
									activity.updateLastActivity((LastActivity) msg.obj, DalChatManager.LastActivityQueryType.ONLINE);
							}
					}
			}

	}

	/**
	 * Created and registered only for rooms, and at most once, because of the null check in
	 * registerRoomInfoReceiver. onDestroy unregisters it only when it was set.
	 */
	private BroadcastReceiver roomInfoReceiver;

	/**
	 * Handler for message cursor, chat state and presence updates of the current conversation.
	 */
	public static class XmppStatusHandler extends Handler {

			/**
			 * Weak reference, so a handler that is still held after the activity is gone does not
			 * keep the activity alive; handleMessage then does nothing.
			 */
			private WeakReference<ChatActivity> activityRef;

			public XmppStatusHandler(ChatActivity activity) {
					this.activityRef = new WeakReference<ChatActivity>(activity);
			}

			@Override
			public void handleMessage(final Message msg) {
					final ChatActivity activity = activityRef.get();
					if (activity != null) {

							final Object msgObj = msg.obj;

							// New message or message status update
							if (msgObj instanceof Cursor) {
									if (DalApplication.DEBUG) {
											final String logMsg = Thread.currentThread() + " Cursor update: " + msg.obj;
									}

									if (activity.chatAdapter != null) {
											Cursor newCursor = (Cursor) msg.obj;
											activity.chatAdapter.changeCursor(newCursor);

											// what 0 marks a new message: after the cursor swap
											// the list jumps to the last row. Any other code keeps
											// the user's scroll position.
											if (msg.what == 0) {
													if (activity.chatAdapter.getCount() > 0) {
															activity.chatListView.setSelection(activity.chatAdapter.getCount() - 1);
													}
											}
									}
							}

							// New chat state received
							else if (msgObj instanceof ChatState) {
									final ChatState chatState = (ChatState) msgObj;
									if (DalApplication.DEBUG) {
											final String logMsg = Thread.currentThread() + " Chat state update: " + chatState;
									}

									// Chat states only come in for one-to-one chats, because the
									// statusView background set here is hidden for rooms.
									activity.showChatState(chatState);
							}

							// New presence state received
							else if (msgObj instanceof Presence) {
									final Presence presence = (Presence) msgObj;
									if (DalApplication.DEBUG) {
											final String logMsg = Thread.currentThread() + " Presence update: " + presence;
									}

									activity.updatePresence(presence);
							}

					}
			}

	}

	/**
	 * Shared by the toolbar and the status text. It does nothing unless isRoom is true, so a tap
	 * in a contact chat has no effect.
	 */
	private View.OnClickListener openRoomDetailsListener = new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
					if (isRoom) {

							final Intent intent = new Intent(ChatActivity.this, RoomDetailsActivity.class);
							intent.putExtra("parent_class_name", getClass().getName());
							intent.putExtra("room_id", remoteEntity);
							startActivity(intent);
					}
			}

	};

	/**
	 * Runs for rooms only, from loadConversation. A long press asks for fresh room info on a new
	 * thread and returns true so that no click follows. A plain tap opens the room details screen
	 * through the shared listener.
	 */
	private void setupStatusListeners() {
			statusTextView.setOnLongClickListener(new View.OnLongClickListener() {
							@Override
							public boolean onLongClick(View v) {

									if (isRoom) {
											final Thread thread = new Thread(new Runnable() {
															public void run() {
																	MucLightUtils.requestRoomInfo(ChatActivity.this, remoteEntity, null);
															}
													});
											thread.start();
									}
									return true;
							}
					});

			statusTextView.setOnClickListener(openRoomDetailsListener);
	}

	/**
	 * Refreshes the room name, member list and participant banner when a room-info broadcast names
	 * this conversation. The null check stops loadConversation, which runs again from onNewIntent,
	 * from registering a second receiver.
	 */
	private void registerRoomInfoReceiver() {

			if (roomInfoReceiver == null) {
					roomInfoReceiver = new BroadcastReceiver() {

									@Override
									public void onReceive(final Context context, final Intent intent) {
											final String roomId = intent.getStringExtra("room_id");

											if (DalApplication.DEBUG) {
													final String logMsg = Thread.currentThread() + " intent action: "
															+ intent.getAction() + ", roomId: " + roomId;
											}

											// TextUtils.equals handles a null remoteEntity or a
											// broadcast without the extra, and treats two nulls as
											// equal.
											if (TextUtils.equals(remoteEntity, roomId)) {
													// The room is read again on every broadcast, because
													// the broadcast only carries the room ID and not the
													// changed data.
													final Room room = ChatRoomManager.getInstance(ChatActivity.this).getRoom(remoteEntity);
													if (room != null) {
															chatNameView.setText(room.getName());
															statusTextView.setText(room.getMemberNames(ChatActivity.this));

															updateParticipantBanner(room);
													}
											}
									}
							};

					// Register the broadcast receiver...
					final IntentFilter roomInfoIntentFilter = new IntentFilter();
					roomInfoIntentFilter.addAction("com.ixvaza.android.ACTION_ROOM_INFO_CHANGE");
					registerReceiver(roomInfoReceiver, roomInfoIntentFilter);
			}
	}

	/**
	 * Runs for rooms only, so tapping the toolbar of a contact chat does nothing.
	 */
	private void setupToolbarClick() {
			final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			toolbar.setOnClickListener(openRoomDetailsListener);
	}

	/**
	 * Builds the long-press menu for one message row. Items are added in a fixed order, and the
	 * click handler finds the chosen action by comparing the label with the same string resources,
	 * so each label must stay distinct. Example: an outgoing image with empty text and delivery
	 * time -2, whose text names no sticker set, gets retry send, view, delete and forward.
	 */
	private void showMessageOptionsDialog(
			final long recordId, final int direction, final String msgText, final Long deliveryTime,
			final String var1, final String geolocXml) {

			AlertDialog.Builder builder;
			boolean showForward = true;

			builder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);

			final boolean stickerMsg = msgText.startsWith("sticker://");

			// Message might be a sticker representation, a media file's representation
			// or an actual message text
			final String mediaCategory = DalChatManager.getMediaCategoryWithLocation(var1);

			// The title is a prefix plus the sticker label, or a media label when the text is
			// empty, or the message text itself. Empty text with a category not listed here adds
			// nothing after the dash.
			final StringBuilder dialogTitle = new StringBuilder(getString(R.string.msg_options_dialog_title));
			dialogTitle.append(" - ");
			if (stickerMsg) {
					dialogTitle.append(getString(R.string.sticker));
			} else if (msgText.length() == 0) {
					if ("image".equals(mediaCategory)) {
							dialogTitle.append(getString(R.string.image));
					} else if ("video".equals(mediaCategory)) {
							dialogTitle.append(getString(R.string.video));
					} else if ("audio".equals(mediaCategory)) {
							dialogTitle.append(getString(R.string.audio));
					} else if ("no category".equals(mediaCategory)) {
							dialogTitle.append(getString(R.string.file));
					} else if ("location".equals(mediaCategory)) {
							dialogTitle.append(getString(R.string.location));
					}
			} else {
					dialogTitle.append(msgText);
			}

			// The formatted title can be null, so the plain StringBuilder text is used then.
			final int additionalTitleTextSizePx = ChatTextUtil.getTextSizePx(this, R.dimen.large_text_size);
			final CharSequence dialogTitleFormatted = ChatTextUtil.applyTextSize(this, dialogTitle.toString(),
							additionalTitleTextSizePx);
			builder.setTitle(dialogTitleFormatted != null ? dialogTitleFormatted : dialogTitle.toString());

			final List<String> _items = new ArrayList<String>();
			// A null delivery time offers no retry. For a value of -2 or lower, any direction
			// other than 0 counts as incoming and gets the download retry.
			if (deliveryTime != null && deliveryTime.longValue() <= -2L) {
					if (direction == 0) {
							// For outgoing messages, assume (delivery time <= -2) to mean send error
							_items.add(getString(R.string.msg_send_failed_retry));
					} else {
							_items.add(getString(R.string.msg_download_failed_retry));
					}
			}

			// Only these three categories have a viewer screen; audio and plain files get no View
			// item.
			if ("image".equals(mediaCategory) || "video".equals(mediaCategory) || "location".equals(mediaCategory)) {
					_items.add(getString(R.string.msg_view));
			}

			if (!stickerMsg && msgText.length() > 0) {
					_items.add(getString(R.string.msg_copy_text));
			}

			_items.add(getString(R.string.msg_delete));

			// A sticker from a set that is not downloaded yet gets "get it" instead of Forward,
			// because showForward is cleared.
			final String stickerSetId = StickerStore.parseStickerSetFromUri(msgText);
			if (stickerSetId != null) {
					DalAccount account = DalSessionManager.getInstance(this).getAccount();
					String userId = "";
					if (account != null && account.getUserName() != null) {
							userId = account.getUserName();
					}
					if (!StickerStore.getDownloadedSetIds(this).contains(stickerSetId)) {
							_items.add(getString(R.string.msg_get_it));
							showForward = false;
					}
			}

			// Don't add 'Forward' option if user is getting sticker set details
			// and it doesn't yet exist on the device to be forwarded
			if (showForward) {
					_items.add(getString(R.string.msg_forward));
			}

			// The same array backs the dialog rows and the click lookup, so "which" indexes it
			// directly.
			final String[] items = _items.toArray(new String[_items.size()]);

			builder.setItems(items, new DialogInterface.OnClickListener() {
							@SuppressLint("NewApi")
							@Override
							public void onClick(DialogInterface dialog, int which) {
									final String item = items[which];

									if (item.equals(getString(R.string.msg_view))) {
											if ("image".equals(mediaCategory)) {
													final Intent intent = new Intent(ChatActivity.this, PhotoMsgViewActivity.class);
													intent.putExtra("record_id", recordId);
													intent.putExtra("msg_text", msgText);
													startActivity(intent);
											} else if ("video".equals(mediaCategory)) {
													final Intent intent = new Intent(ChatActivity.this, VideoMsgViewActivity.class);
													intent.putExtra("record_id", recordId);
													intent.putExtra("msg_text", msgText);
													startActivity(intent);
											} else if ("location".equals(mediaCategory)) {
													final Intent intent = new Intent(ChatActivity.this, LocationViewActivity.class);
													intent.putExtra("geoloc_xml", geolocXml);
													intent.putExtra("geoloc_desc", msgText);
													startActivity(intent);
											}
									} else if (item.equals(getString(R.string.msg_copy_text))) {
											GeneralUtil.copyToClipboard(ChatActivity.this, "msg", msgText);
									} else if (item.equals(getString(R.string.msg_delete))) {
											confirmDeleteMessage(recordId, var1);
									} else if (item.equals(getString(R.string.msg_forward))) {
											// The choice is kept in fields rather than passed on,
											// because the peer list only comes back later through
											// onActivityResult (4040), possibly after recreation,
											// which is why these fields are saved in
											// onSaveInstanceState.
											forwardText = msgText;
											forwardRowId = recordId;
											forwardType = var1;
											forwardGeolocXml = geolocXml;

											final Intent intent = new Intent(ChatActivity.this, SelectPeersActivity.class);
											startActivityForResult(intent, 4040);
									} else if (item.equals(getString(R.string.msg_get_it))) {
											openStickerSet(stickerSetId);
									} else if (item.equals(getString(R.string.msg_send_failed_retry))) {
											// The parameter order (Long id, text, var1, geoloc
											// XML) must match the casts in
											// FileSendRetryTask.doInBackground.
											new FileSendRetryTask().execute(recordId, msgText, var1, geolocXml);
									} else if (item.equals(getString(R.string.msg_download_failed_retry))) {
											// deliveryTime is non-null here, because this item
											// only exists when it was at most -2.
											// FileDownloadRetryTask unboxes it and would fail on
											// null.
											new FileDownloadRetryTask().execute(recordId, deliveryTime, var1);
									}
							}
					});
			builder.show();
	}

	/**
	 * Rooms get no composing timer. For a one-to-one chat the single timer is reused:
	 * onTextChanged cancels and restarts it on each change, so it fires only after 8 s without
	 * typing and then sends 'paused' once.
	 */
	private void startComposingTimer() {

			final Room room = ChatRoomManager.getInstance(this).getRoom(remoteEntity);
			if (room != null) {
					return;
			}

			if (composingTimer == null) {
					// Timer of 8 seconds that counts down one second at a time
					composingTimer = new CountDownTimer(8000, 1000) {
									@Override
									public void onFinish() {
											if (DalApplication.DEBUG) {
													final String logMsg = Thread.currentThread() + " Composing timer finished";
											}

											// Send 'paused' chat state notification
											sendChatState(ChatState.paused);
									}

									@Override
									public void onTick(long millisUntilFinished) {
											if (DalApplication.DEBUG) {
													final String logMsg = Thread.currentThread() +
													" Seconds remaining until composing timer finishes: " + (millisUntilFinished / 1000);
											}
									}
							};
			}
			composingTimer.start();
	}

	/**
	 * Needs network and shows a toast otherwise. The details screen receives a DalStickerSet that
	 * holds only the ID and is expected to load the rest itself.
	 */
	private void openStickerSet(final String stickerSetId) {
			if (!NetworkStateMonitor.isNetworkAvailable(this)) {
					Toast.makeText(this, R.string.no_network_available_msg, Toast.LENGTH_SHORT).show();
					return;
			}

			// Open sticker set details screen
			final DalStickerSet stickerSet = new DalStickerSet();
			stickerSet.setId(stickerSetId);
			final Intent intent = new Intent(this, StickerSetDetailsActivity.class);
			intent.putExtra("sticker_set", stickerSet);
			intent.putExtra("parent_class_name", getClass().getName());
			startActivity(intent);
	}

	/**
	 * Flips iconButton's tag. Turning it on also clears mediaButton's tag, so only one panel is
	 * selected. Example: tags (media true, icon false) become (false, true) and the panel
	 * switches; (false, true) becomes (false, false) and the panel closes.
	 */
	private void toggleMediaOptions() {
			boolean showMedia = Boolean.FALSE;
			final Boolean showMediaTag = (Boolean) iconButton.getTag();
			if (showMediaTag != null) {
				showMedia = showMediaTag.booleanValue();
			}

			if (showMedia) {
					iconButton.setTag(Boolean.FALSE);
			} else {
					iconButton.setTag(Boolean.TRUE);
					mediaButton.setTag(Boolean.FALSE);
			}

			updateOptionsPanel();
	}

	/**
	 * The mirror of toggleMediaOptions, working on mediaButton's tag. Turning it on clears
	 * iconButton's tag, so both tags are never true at once.
	 */
	private void toggleStickerOptions() {
			boolean showStickers = Boolean.FALSE;
			final Boolean showIconMsgsTag = (Boolean) mediaButton.getTag();
			if (showIconMsgsTag != null) {
				showStickers = showIconMsgsTag.booleanValue();
			}

			if (showStickers) {
					mediaButton.setTag(Boolean.FALSE);
			} else {
					mediaButton.setTag(Boolean.TRUE);
					iconButton.setTag(Boolean.FALSE);
			}

			updateOptionsPanel();
	}

	/**
	 * Applies the two tags. With neither selected, the panel is hidden. If one is selected while
	 * the keyboard is up, this call only hides the keyboard; the layout listener then sees the
	 * keyboard close and calls this method again, and only that second call shows the panel.
	 * Otherwise it shows the selected fragment and hides the other one.
	 */
	private void updateOptionsPanel() {
			boolean mediaOptionsPanelVisible = false;
			final Boolean mediaMsgStatus = (Boolean) mediaButton.getTag();
			if (mediaMsgStatus != null) {
				mediaOptionsPanelVisible = mediaMsgStatus.booleanValue();
			}

			boolean stickerPanelVisible = false;
			final Boolean stickerMsgStatus = (Boolean) iconButton.getTag();
			if (stickerMsgStatus != null) {
				stickerPanelVisible = stickerMsgStatus.booleanValue();
			}

			if (!mediaOptionsPanelVisible && !stickerPanelVisible) {
					hideOptionsPanel();
			}

			else if (keyboardVisible) {
					final InputMethodManager inputManager =
									(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
			}

			else {
					optionsLayout.setVisibility(View.VISIBLE);
					final FragmentTransaction transaction = getSupportFragmentManager()
									.beginTransaction();
					if (mediaOptionsPanelVisible) {
							mediaButton.setImageResource(R.drawable.ic_chat_option_media_opened);
							iconButton.setImageResource(R.drawable.ic_chat_option_se_closed);
							if (iconFragment != null) {
									transaction.hide(iconFragment);
							}
							// Created on first use through the fragment factory and added with a
							// tag, so onCreate can find it after recreation instead of creating a
							// duplicate.
							if (mediaFragment == null) {
									mediaFragment = getSupportFragmentManager().getFragmentFactory()
													.instantiate(getClassLoader(), MediaMsgFragment.class.getName());
									transaction.add(R.id.msgOptionsLayout, mediaFragment, "media");
							} else {
									transaction.show(mediaFragment);
							}
					} else {
							mediaButton.setImageResource(R.drawable.ic_chat_option_media_closed);
							iconButton.setImageResource(R.drawable.ic_chat_option_se_open);

							if (mediaFragment != null) {
									transaction.hide(mediaFragment);
							}
							if (iconFragment == null) {
									iconFragment = getSupportFragmentManager().getFragmentFactory()
													.instantiate(getClassLoader(), MessageTabsFragment.class.getName());
									transaction.add(R.id.msgOptionsLayout, iconFragment, "icon");
							} else {
									transaction.show(iconFragment);
							}
					}

					// commitAllowingStateLoss lets the transaction go through even after the
					// instance state has been saved, where commit() would throw. This matters
					// because the layout listener can call this method late.
					transaction.commitAllowingStateLoss();
			}
	}

	/**
	 * A no-op before the first keystroke, because the timer is created lazily.
	 */
	private void cancelComposingTimer() {
			if (composingTimer != null) {
					composingTimer.cancel();
			}
	}

	/**
	 * Stores the action first, so it can be resumed after the permission result (code 5) or after
	 * returning with request code 5000. If the permission is already held, the action runs and any
	 * stored "denied, don't ask again" flag is cleared. If that flag is set, the user is sent to
	 * Settings. Otherwise a rationale dialog appears, and confirming it requests the permission.
	 */
	private void checkStoragePermissionAndPick(final int msgType) {
			mediaMsgType = msgType;

			final SharedPreferences prefs =
							getSharedPreferences("dal_prefs", Context.MODE_PRIVATE);

			// Check if storage permission is granted...
			if (PermissionUtil.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					handleMediaType(msgType);

					// Update SharedPreferences to reflect granted state
					final boolean storageDeniedAndDontAskAgain =
									prefs.getBoolean("storageDeniedAndDontAskAgain", false);
					if (storageDeniedAndDontAskAgain) {
							final SharedPreferences.Editor editor = prefs.edit();
							editor.putBoolean("storageDeniedAndDontAskAgain", false);
							editor.apply();
					}
			}

			// Check if denial state is set to show user the "Settings screen" instead of asking for permission...
			else if (prefs.getBoolean("storageDeniedAndDontAskAgain", false)) {
					PermissionUtil.showUseSettingsSnackbar(this,
									R.string.storage_permission_denied_use_settings,
									5000, 5000);
			}

			else {
					final int baseRationaleStringId = (msgType == 2 /* take photo */) ?
									R.string.storage_permission_rationale_take_photo :
									R.string.storage_permission_rationale_send_media;
					// onConfirmClick turns this confirmation type into a request with code 5.
					// onCancelClick ignores it, so "not now" simply drops the action.
					ConfirmationDialogFragment.newResIdInstance(
									ConfirmationDialogFragment.ConfirmationType.WRITE_EXTERNAL_STORAGE_PERMISSION,
									null,
									baseRationaleStringId,
									R.string._continue,
									R.string.not_now).show(getSupportFragmentManager(), "confirmation_dialog_fragment");
			}
	}

	/**
	 * Code points up to U+FFFF fit in one char; higher ones, for example U+1F600, become a
	 * surrogate pair through Character.toChars.
	 */
	private String codePointToString(final int codePoint) {
			// Convert the codePoint to a string
			if (Character.charCount(codePoint) == 1) {
					return String.valueOf((char) codePoint);
			} else {
					return new String(Character.toChars(codePoint));
			}
	}

	/**
	 * Deletion runs only after the positive button. The work happens in DeleteMessageTask, off the
	 * UI thread, with the row ID and var1 so that the attachment can be found.
	 */
	private void confirmDeleteMessage(final long recordId, final String var1) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
			builder.setMessage(R.string.msg_delete_confirmation);
			builder.setCancelable(true);

			builder.setPositiveButton(R.string.okay,
							new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
											new DeleteMessageTask().execute(recordId, var1);
									}
							});

			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
							}
					});

			final Dialog dialog = builder.create();
			dialog.setOwnerActivity(this);
			dialog.show();
	}

	/**
	 * Checks the network, then hands the attachment lookup to ForwardFileTask. The parameter order
	 * (Long id, desc, var1, XML, contacts) must match that task's casts. A null msgType sends
	 * nothing.
	 */
	private void forwardFileMessage(
					final long recordId,
					final String fileDesc,
					final String msgType,
					final String geolocXml,
					final Set<DalContact> contacts) {
			if (!NetworkStateMonitor.isNetworkAvailable(this)) {
					showMessage(R.string.send_msg_no_network_available);
					return;
			}

			if (msgType != null) {
					new ForwardFileTask().execute(recordId, fileDesc, msgType, geolocXml, contacts);
			}
	}

	private void forwardTextMessage(final String text, final String geolocXml, final Set<DalContact> contacts) {
			if (!NetworkStateMonitor.isNetworkAvailable(this)) {
					showMessage(R.string.send_msg_no_network_available);
					return;
			}

			final boolean stickerMsg = text.startsWith("sticker://");

			final String actualMsgText = stickerMsg ? "DAL_STICKER_MSG" : text;

			final String stickerSetId =
							(stickerMsg ? text.substring(10, text.length()) : null);
			final DalGeoLocation geoLoc =
							geolocXml != null ? new DalGeoLocation(geolocXml) : null;

			int successCount = 0;
			for (final DalContact contact : contacts) {
					if (contact.isDalUser()) {
							final int result = DalChatManager.getInstance(ChatActivity.this).sendMessage(
											actualMsgText,
											stickerSetId,
											geoLoc,
											contact.getJid());

							if (result == 1) {
									successCount++;
							} else if (result == 0 || result == -1) {
									final DalAccount account = DalSessionManager.getInstance(this).getAccount();
									if (account != null) {
											XmppManager.getInstance(this).connect(account, false);
									}
									showMessage(R.string.send_msg_failure);
									return;
							}
					}
			}

			// The success toast appears only if at least one send returned 1, so a list of only
			// non-Dal contacts shows nothing.
			if (successCount > 0) {
					Toast.makeText(this.getApplicationContext(), R.string.msg_forwarded, Toast.LENGTH_SHORT).show();
			}
	}

	/**
	 * Prefers the VoicePlayer held by the retained "audio-manager" fragment, so playback continues
	 * across recreation. If there is none, it creates a player and stores it in a new retained
	 * fragment. The field is set at once, so later calls return it even before the asynchronous
	 * commit has added the fragment.
	 */
	private VoicePlayer getOrCreateAudioPlayer() {
			if (audioPlayer == null) {

					final FragmentManager fm = getSupportFragmentManager();

					// Reuse the player kept by the retained fragment, if there is one
					final AudioManagerFragment aFrag =
									(AudioManagerFragment) fm.findFragmentByTag("audio-manager");

					if (aFrag != null) {
							audioPlayer = aFrag.audioPlayer;
					}

					// Otherwise create a new player and keep it in a new retained fragment
					if (audioPlayer == null) {
							audioPlayer = new VoicePlayer();

							final AudioManagerFragment audioManagerFragment = new AudioManagerFragment();
							audioManagerFragment.audioPlayer = audioPlayer;

							final FragmentTransaction transaction = fm.beginTransaction();
							transaction.add(audioManagerFragment, "audio-manager");
							transaction.commit();
					}
			}

			return audioPlayer;
	}


	/**
	 * Resets both tags to false as well as the icons, so a later keyboard close (which calls
	 * updateOptionsPanel) leaves the panel closed.
	 */
	private void hideOptionsPanel() {
			optionsLayout.setVisibility(View.GONE);
			mediaButton.setImageResource(R.drawable.ic_chat_option_media_closed);
			mediaButton.setTag(Boolean.FALSE);
			iconButton.setImageResource(R.drawable.ic_chat_option_se_closed);
			iconButton.setTag(Boolean.FALSE);
	}

	/**
	 * Reads the conversation from the current intent; onNewIntent swaps in the new intent first.
	 * An intent without extras keeps the previous remoteEntity, while extras without
	 * "remote_entity" clear it and stop here. A room hides the presence indicator, shows member
	 * names and wires the room-only listeners. A contact shows its name. Slow follow-up work then
	 * runs on a low-priority thread.
	 */
	private void loadConversation() {

			final Bundle extras = getIntent().getExtras();
			if (extras != null) {
					remoteEntity = extras.getString("remote_entity");
			}

			if (remoteEntity == null) {
					return;
			}

			// The adapter needs the entity and the room, possibly null, before any cursor arrives,
			// so that rows render for the right kind of chat.
			chatAdapter.setRemoteEntity(remoteEntity);

			final Room room = ChatRoomManager.getInstance(this).getRoom(remoteEntity);
			chatAdapter.setRoom(room);
			String roomName;
			if (room == null) {
					isRoom = false;
					final ContactManager chatContactManger = ContactManager.getInstance(this);
					roomName = chatContactManger.getNameById(remoteEntity);
			} else {
					isRoom = true;
					roomName = room.getName();
					statusView.setVisibility(View.GONE);
					statusTextView.setText(room.getMemberNames(this));
					registerRoomInfoReceiver();
					setupToolbarClick();
					setupStatusListeners();
			}

			chatNameView.setText(roomName);

			updateParticipantBanner(room);

			// Copied into final locals, because the thread below reads them later and must not see
			// fields that change.
			final String roomId = (room == null) ? null : room.getId();

			final String titleText = roomName;
			final Thread thread = new Thread(new Runnable() {
							@Override
							public void run() {
									// For a contact, the roster subscription is checked using the
									// display name. For a room, it is synced through both
									// ChatRoomManager and MucLightUtils.
									if (TextUtils.isEmpty(roomId)) {
											final DalChatManager chatManager = DalChatManager.getInstance(ChatActivity.this);
											chatManager.checkRosterSubscription(remoteEntity, titleText);
									} else {
											ChatRoomManager.getInstance(ChatActivity.this).syncRoom(roomId, true);
											MucLightUtils.syncRoom(ChatActivity.this, roomId);
									}
							}
					});
			thread.setPriority(Thread.MIN_PRIORITY);
			thread.start();
	}

	/**
	 * Builds the emoji text from the drawable's resource entry name: each underscore-separated
	 * part after the first is parsed as hexadecimal, and parts that are not hex are skipped.
	 * Example: an entry name "e_1f600" gives the single code point 0x1F600, two chars long. The
	 * text is inserted at the cursor and nothing is replaced. A drawable ID of 0 or a name with no
	 * hex part inserts nothing.
	 */
	private void insertEmoji(final int drawableId) {

			if (drawableId != 0) {
					final String resourceEntryName = getResources().getResourceEntryName(drawableId);
					if (DalApplication.DEBUG) {
							final String logMsg = "Emoji selected (entry name): " + resourceEntryName;
					}

					final StringBuilder sb = new StringBuilder();

					// Entry name parts after the first one are hex code points
					final String[] emojiEntryNameParts = resourceEntryName.split("_");
					for (int i = 1; i < emojiEntryNameParts.length; i++) {
							try {
									int codePoint = Integer.parseInt(emojiEntryNameParts[i], 16);
									sb.append(codePointToString(codePoint));
							} catch (NumberFormatException ignore) {
							}
					}

					if (sb.length() > 0) {
							final int cursorPosition = messageInput.getSelectionStart();
							messageInput.getText().replace(cursorPosition, cursorPosition, sb);
					}
			}
	}

	/**
	 * Maps the stored action code to its launcher. Any other value, including 0 after a fresh
	 * start, does nothing.
	 */
	private void handleMediaType(final int msgType) {
			switch (msgType) {
			case 1:
					pickImage();
					break;
			case 2:
					captureImage();
					break;
			case 3:
					captureVideo();
					break;
			}
	}

	/**
	 * Gallery picks produce no file of their own, so capturedFile is cleared; this keeps a cancel
	 * of the description screen from deleting an older capture.
	 */
	private void pickImage() {
			capturedFile = null;
			final Intent intent = MediaIntentFactory.createImagePickIntent();
			startActivityForResult(intent, 4041);
	}

	/**
	 * Keeps the chooser's output file, so that request 4044 can fall back to it when the result
	 * carries no data URI.
	 */
	private void captureVideo() {
			capturedFile = null;
			final Pair<Intent, File> result = MediaIntentFactory.createVideoChooserIntent(this, true);
			capturedFile = result.second;
			startActivityForResult(result.first, 4044);
	}

	/**
	 * A null pair means no camera app is available. A pair with a null intent means no output file
	 * could be prepared. Only when both are present is the target file remembered before
	 * launching.
	 */
	private void captureImage() {
			capturedFile = null;
			Pair<Intent, File> result = MediaIntentFactory.createImageCaptureIntent(this, true);
			if (result == null) {
					showMessage(R.string.no_camera_app);
					return;
			} else if (result.first == null) {
					showMessage(R.string.photo_storage_error);
					return;
			}
			capturedFile = result.second;
			startActivityForResult(result.first, 4042);
	}

	/**
	 * Runs the blocking query on a new thread and posts the result, which may be null, to a
	 * StatusUpdateHandler made here on the calling UI thread. OFFLINE maps to what 1 and any other
	 * type to 2, which is how the handler picks the query type again.
	 */
	private void queryLastActivity(final String jid, final Resourcepart resource, final DalChatManager.LastActivityQueryType queryType) {
			final StatusUpdateHandler handler = new StatusUpdateHandler(this);
			new Thread(new Runnable() {
							@Override
							public void run() {
									final LastActivity result = DalChatManager.getInstance(ChatActivity.this).requestLastActivity(jid, resource, queryType);
									final int msgWhat = (DalChatManager.LastActivityQueryType.OFFLINE.equals(queryType)) ? 1 : 2;
									final Message msg = Message.obtain(handler, msgWhat, result);
									handler.sendMessage(msg);
							}
					}).start();
	}

	/**
	 * Fetches the presence off the UI thread and delivers it as what 0. A null presence is passed
	 * on, and updatePresence treats it as offline.
	 */
	private void requestPresence() {
			final StatusUpdateHandler handler = new StatusUpdateHandler(this);
			new Thread(new Runnable() {
							@Override
							public void run() {
									final Presence presence = DalChatManager.getInstance(ChatActivity.this).getPresence(remoteEntity);
									final Message msg = Message.obtain(handler, 0, presence);
									handler.sendMessage(msg);
							}
					}).start();
	}

	/**
	 * Does nothing for rooms or before a conversation is loaded. Result 0 or -1 starts a reconnect
	 * with the stored account but shows no message.
	 */
	private void sendChatState(final ChatState chatState) {
			if (remoteEntity == null || isRoom) {
					return;
			}
			int result = DalChatManager.getInstance(ChatActivity.this).sendChatState(chatState, remoteEntity);
			if (result == 0 || result == -1) {
					final DalAccount account = DalSessionManager.getInstance(this).getAccount();
					if (account != null) {
							XmppManager.getInstance(ChatActivity.this).connect(account, false);
					}
			}
	}

	/**
	 * Shared by text, sticker and location sends. msgExt is the sticker set ID for stickers and
	 * null otherwise, so text and location sends clear the input and stop the composing timer,
	 * while sticker sends keep the draft. Result 1 may also bring up the rate-app dialog. Result 0
	 * or -1 reconnects and shows a failure toast. Nothing happens without network or a remote
	 * entity.
	 */
	private void sendMessage(final String msg, final String msgExt, final DalGeoLocation geoLoc) {
			if (!NetworkStateMonitor.isNetworkAvailable(this)) {
					showMessage(R.string.send_msg_no_network_available);
					return;
			}

			if (remoteEntity != null) {
					final int result = DalChatManager.getInstance(ChatActivity.this).sendMessage(msg, msgExt, geoLoc, remoteEntity);
					if (result == 1) {
							if (msgExt == null) {
									messageInput.setText("");
									cancelComposingTimer();
							}
							if (FeedbackTicker.shouldShowRateDialog(this)) {
									// Show rate dialog
									final RateAppDialogFragment dialogFragment = new RateAppDialogFragment();

									final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
									transaction.add(dialogFragment, "rate-app-dialog");
									transaction.commit();
							}
					} else if (result == 0 || result == -1) {
							final DalAccount account = DalSessionManager.getInstance(this).getAccount();
							if (account != null) {
									XmppManager.getInstance(ChatActivity.this).connect(account, false);
							}
							showMessage(R.string.send_msg_failure);
					}
			}
	}

	/**
	 * Adds the banner at child index 2 of the root layout when the room does not list the device
	 * user as a member. It removes the banner when membership returns or there is no room. The
	 * message bar is hidden while the banner is shown or when the entity is read-only, and it is
	 * shown again otherwise.
	 */
	private void updateParticipantBanner(final Room room) {
			final DalSessionManager sessionManager = DalSessionManager.getInstance(this);
			final DalAccount account = sessionManager.getAccount();
			final String deviceUserId = (account != null && account.getUserName() != null) ? account.getUserName() : "";

			if (nonParticipantView == null) {
					if (room != null && !room.isMember(deviceUserId)) {

							nonParticipantView = new TextView(this);
							nonParticipantView.setText(R.string.group_no_longer_participant_chat);
							nonParticipantView.setGravity(Gravity.CENTER);
							nonParticipantView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
							nonParticipantView.setTextColor(ContextCompat.getColor(this, R.color.white));
							nonParticipantView.setBackgroundColor(ContextCompat.getColor(this, R.color.dal_medium_dark_main));

							final int padding = getResources().getDimensionPixelSize(R.dimen.chat_info_text_padding);
							nonParticipantView.setPadding(padding, padding, padding, padding);

							final ViewGroup parent = (ViewGroup) findViewById(R.id.dalChatActivityLayout);
							parent.addView(nonParticipantView, 2);
					}
			} else {
					if (room == null || room.isMember(deviceUserId)) {
							final ViewGroup parent = (ViewGroup) findViewById(R.id.dalChatActivityLayout);
							parent.removeView(nonParticipantView);
							nonParticipantView = null;
					}
			}

			final ViewGroup msgBarLayout = (ViewGroup) findViewById(R.id.msgBarLayout);
			if (DalContact.isReadOnlyEntity(remoteEntity) || nonParticipantView != null) {
					msgBarLayout.setVisibility(View.GONE);
			} else {
					msgBarLayout.setVisibility(View.VISIBLE);
			}
	}

	/**
	 * A null presence clears the status text, while an unavailable one shows "away"; both start an
	 * OFFLINE last-activity query. For available presences the mode picks the text and colour:
	 * away or xa also queries ONLINE last activity for the sending resource, and a missing mode
	 * counts as online. Other presence types leave the status unchanged.
	 */
	private void updatePresence(final Presence presence) {
			Resourcepart resource = null;

			if (presence == null || presence.getType().equals(Presence.Type.unavailable)) {

					if (presence == null) {
							statusTextView.setText("");
					} else {
							statusTextView.setText(R.string.status_away);
					}
					statusView.setBackgroundResource(R.drawable.status_view_yellow_dark_bg);

					// Kick off a last activity query
					queryLastActivity(remoteEntity, null, DalChatManager.LastActivityQueryType.OFFLINE);
			} else {
					if (presence.getType().equals(Presence.Type.available)) {
							final Presence.Mode mode = presence.getMode();
							if (mode != null) {
									switch (mode) {
											case available:
											case chat:
													statusTextView.setText(R.string.status_online);
													statusView.setBackgroundResource(R.drawable.status_view_green_bg);
													break;

											case away:
											case xa:
													statusTextView.setText(R.string.status_away);
													statusView.setBackgroundResource(R.drawable.status_view_yellow_bg);

													// Kick off a last activity query for the sending resource
													if (presence.getFrom() != null) {
															// The resource narrows the ONLINE query to the
															// device that reported away; it stays null when the
															// presence has no sender.
															resource = presence.getFrom().getResourceOrNull();
													}
													queryLastActivity(remoteEntity, resource, DalChatManager.LastActivityQueryType.ONLINE);
													break;

											case dnd:
													statusTextView.setText(R.string.status_on_a_call);
													statusView.setBackgroundResource(R.drawable.status_view_red_bg);
													break;

											default:
													break;
									}
							} else {
									statusTextView.setText(R.string.status_online);
									statusView.setBackgroundResource(R.drawable.status_view_green_bg);
							}
					}
			}

	}

	/**
	 * Any state other than composing, including paused, inactive and gone, shows "online" again.
	 */
	private void showChatState(final ChatState chatState) {
			if (ChatState.composing.equals(chatState)) {
					statusTextView.setText(R.string.status_typing);
					statusView.setBackgroundResource(R.drawable.status_view_green_bg);
			} else {
					statusTextView.setText(R.string.status_online);
					statusView.setBackgroundResource(R.drawable.status_view_green_bg);
			}
	}

	/**
	 * Text for last activity. A null result with an empty status shows "away", and so does an
	 * OFFLINE query that got no answer. Otherwise OFFLINE shows "last seen" and ONLINE "active"
	 * text, with these durations: under 60 s and under 120 s
	 * use fixed strings; under an hour shows minutes (for example 600 s gives 10); under a day
	 * shows hours and minutes (5400 s gives 1 hour 30 min); beyond that shows days and hours
	 * (90000 s gives 1 day 1 hour). Zero or negative seconds leave the status unchanged.
	 */
	private void updateLastActivity(final LastActivity lastActivity, final DalChatManager.LastActivityQueryType queryType) {
			if (lastActivity != null || !TextUtils.isEmpty(statusTextView.getText())) {

					// No answer to an OFFLINE query shows "away". No answer to an ONLINE query
					// keeps the text set by updatePresence.
					if (lastActivity == null && DalChatManager.LastActivityQueryType.OFFLINE.equals(queryType)) {
							statusTextView.setText(R.string.status_away);
							statusView.setBackgroundResource(R.drawable.status_view_yellow_bg);
							return;
					} else if (lastActivity == null) {
							return;
					}

					final long seconds = lastActivity.getIdleTime();
					if (seconds > 0) {
							String lastActivityStr = "";
							if (seconds < 60) {
									lastActivityStr = (DalChatManager.LastActivityQueryType.OFFLINE.equals(queryType)) ?
													getString(R.string.status_last_seen_less_1min) :
													getString(R.string.status_active_less_1min);
							}

							else if (seconds < 120) {
									lastActivityStr = (DalChatManager.LastActivityQueryType.OFFLINE.equals(queryType)) ?
													getString(R.string.status_last_seen_less_2min) :
													getString(R.string.status_active_less_2min);
							}

							else if (seconds < 3600) {
									// Integer division drops the seconds: for example 3599 s gives
									// 59 minutes.
									final long minutes = seconds / TimeUnit.MINUTES.toSeconds(1);
									final String timeStrFormat = (DalChatManager.LastActivityQueryType.OFFLINE.equals(queryType)) ?
													getString(R.string.status_last_seen_minutes) :
													getString(R.string.status_active_minutes);
									lastActivityStr = String.format(timeStrFormat, minutes);
							}

							else if (seconds < 86400) {
									final long hours = seconds / TimeUnit.HOURS.toSeconds(1);
									// Example: 7260 s gives 2 hours and 60 s left over, which is 1
									// minute, so the hours label is plural and the minutes label
									// singular.
									final long minutes = (seconds % TimeUnit.HOURS.toSeconds(1)) / TimeUnit.MINUTES.toSeconds(1);

									final String hoursLabel = hours == 1 ? getString(R.string.hour) : getString(R.string.hours);
									final String minutesLabel = minutes == 1 ? getString(R.string.minute_abbr) : getString(R.string.minutes_abbr);
									final String timeStrFormat = (DalChatManager.LastActivityQueryType.OFFLINE.equals(queryType)) ?
													getString(R.string.status_last_seen) :
													getString(R.string.status_active);

									lastActivityStr = String.format(timeStrFormat,
													hours, hoursLabel,
													minutes, minutesLabel);
							} else {
									final long days = seconds / TimeUnit.DAYS.toSeconds(1);
									// Example: 172800 s gives 2 days and 0 hours. 0 is not 1, so
									// both labels are plural.
									final long hours = (seconds % TimeUnit.DAYS.toSeconds(1) / TimeUnit.HOURS.toSeconds(1));

									final String daysLabel = (days == 1 ? getString(R.string.day) : getString(R.string.days));
									final String hoursLabel = (hours == 1 ? getString(R.string.hour) : getString(R.string.hours));

									final String timeStrFormat = (DalChatManager.LastActivityQueryType.OFFLINE.equals(queryType)) ?
													getString(R.string.status_last_seen) :
													getString(R.string.status_active);

									lastActivityStr = String.format(timeStrFormat,
													days, daysLabel,
													hours, hoursLabel);
							}

							statusTextView.setText(lastActivityStr);
							statusView.setBackgroundResource(R.drawable.status_view_yellow_bg);
					}
					return;
			}

			statusTextView.setText(R.string.status_away);
			statusView.setBackgroundResource(R.drawable.status_view_yellow_bg);
	}

	/**
	 * Video also goes through the storage check, with action code 3.
	 */
	@Override
	public void pickVideo() {
			checkStoragePermissionAndPick(3 /* video */);
	}

	/**
	 * Turns a confirmed rationale dialog into a system permission request. Codes 4, 5 and 7 are
	 * read back in onRequestPermissionsResult; other confirmation types go to the base class.
	 */
	@Override
	public void onConfirmClick(
					final DialogFragment dialogFragment,
					final ConfirmationDialogFragment.ConfirmationType confType,
					final Object data,
					final Object msgType) {
			if (DalApplication.DEBUG) {
					final String logMsg = "onConfirmClick() - confType: " + confType + " msg: " + msgType
									+ " data: " + data;
			}

			if (confType == ConfirmationDialogFragment.ConfirmationType.ACCESS_FINE_LOCATION_PERMISSION) {
					ActivityCompat.requestPermissions(this,
									new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
									4);
			}

			else if (confType == ConfirmationDialogFragment.ConfirmationType.WRITE_EXTERNAL_STORAGE_PERMISSION) {
					ActivityCompat.requestPermissions(this,
									new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
									5);
			}

			else if (confType == ConfirmationDialogFragment.ConfirmationType.STORAGE_AUDIO_PERMISSION_PTT) {
				ActivityCompat.requestPermissions(this,
								new String[] {Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE},
								7);
			}

			else {
					super.onConfirmClick(dialogFragment, confType, data, msgType);
			}
	}

	@Override
	public void onCancelClick(
					final DialogFragment dialogFragment,
					final ConfirmationDialogFragment.ConfirmationType confType,
					final Object data,
					final Object msgType) {
			if (DalApplication.DEBUG) {
					final String logMsg = "onCancelClick() - confType: " + confType + " msg: " + msgType
									+ " data: " + data;
			}

			// Declining the location rationale still opens the picker. Declining storage is
			// swallowed, so the pending media action is dropped. Other types go to the base class.
			if (confType == ConfirmationDialogFragment.ConfirmationType.ACCESS_FINE_LOCATION_PERMISSION) {
					startActivityForResult(new Intent(this, LocationPickerActivity.class),
									4046);
			}

			else if (confType != ConfirmationDialogFragment.ConfirmationType.WRITE_EXTERNAL_STORAGE_PERMISSION) {
					super.onCancelClick(dialogFragment, confType, data, msgType);
			}
	}

	/**
	 * Action code 2 also selects the photo-specific rationale text in
	 * checkStoragePermissionAndPick.
	 */
	@Override
	public void takePhoto() {
			checkStoragePermissionAndPick(2 /* photo */);
	}

	@Override
	public void pickPhoto() {
			checkStoragePermissionAndPick(1 /* photo */);
	}

	/**
	 * The picker opens immediately when permission is held, and any stale denial flag is cleared.
	 * Otherwise the rationale dialog is shown first. The result comes back as request 4046.
	 */
	@Override
	public void sendLocation() {
			if (DalApplication.DEBUG) {
					final String logMsg = "ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION) => "
									+ ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION);
			}

			final SharedPreferences prefs
							= getSharedPreferences("dal_prefs", Context.MODE_PRIVATE);

			if (PermissionUtil.hasLocationPermission(this)) {
					startActivityForResult(new Intent(this, LocationPickerActivity.class),
									4046);

					// Update SharedPreferences to reflect granted state
					final boolean locationDeniedAndDontAskAgain =
									prefs.getBoolean("locationDeniedAndDontAskAgain", false);
					if (locationDeniedAndDontAskAgain) {
							final SharedPreferences.Editor editor = prefs.edit();
							editor.putBoolean("locationDeniedAndDontAskAgain", false);
							editor.apply();
					}
			}

			// Location was denied for good: open the picker without asking again
			else if (prefs.getBoolean("locationDeniedAndDontAskAgain", false)) {
					startActivityForResult(new Intent(this, LocationPickerActivity.class),
									4046);
			}

			else {
					ConfirmationDialogFragment.newResIdInstance(
									ConfirmationDialogFragment.ConfirmationType.ACCESS_FINE_LOCATION_PERMISSION,
									null,
									R.string.access_fine_location_permission_rationale,
									R.string._continue,
									R.string.not_now).show(getSupportFragmentManager(), "confirmation_dialog_fragment");
			}
	}

	@Override
	public void onEmojiSelected(final int drawableId) {
			insertEmoji(drawableId);
	}

	/**
	 * Dispatches on the pair of request code and result code; the first match wins. Empty branches
	 * mark cancellations that need no action. Any pair not listed falls through without effect.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
			super.onActivityResult(requestCode, resultCode, data);

			if (DalApplication.DEBUG) {
					final String logMsg = "onActivityResult() data intent: " + data;
			}

			// Handle message forwarding case - send text or media message to one or
			// more peer contacts
			if (resultCode == Activity.RESULT_OK && requestCode == 4040) {
					// The peer screen returns a HashSet of contacts under this key; the cast is
					// unchecked.
					final HashSet<DalContact> peerContacts = (HashSet<DalContact>)
									data.getSerializableExtra("selected_peer_contacts");

					if (DalApplication.DEBUG) {
							final String logMsg = "Selected peer contacts:\n" + peerContacts;
					}
					// Decided by the saved var1. A null category means text, forwarded as is.
					// "location" sends the location marker text with the saved XML. Anything else
					// is a file, forwarded from its stored attachment.
					final String mediaCategory = DalChatManager.getMediaCategoryWithLocation(forwardType);
					if (mediaCategory == null) {
							// Forwarded message is just text
							forwardTextMessage(forwardText, forwardGeolocXml, peerContacts);

					}
					// Forwarded message is a location
					else if ("location".equals(mediaCategory)) {
							forwardTextMessage("DAL_LOCATION_MSG", forwardGeolocXml, peerContacts);
					}
					// Forwarded message is a media file
					else {
							forwardFileMessage(forwardRowId, forwardText, forwardType, forwardGeolocXml, peerContacts);
					}
			}

			// User backed out from peer selection screen
			else if (resultCode == Activity.RESULT_CANCELED && requestCode == 4040) {
					// Nothing to do...
			}

			else if (resultCode == Activity.RESULT_OK && requestCode == 4041) {

					final Uri imageUri = data.getData();

					if (DalApplication.DEBUG) {
							final String logMsg = "Selected image URI: " + imageUri;
					}

					// The content URI is resolved to a file path. Only supported image files go on
					// to the description screen (4043).
					final String filePath = FileUtil.getPath(this, imageUri);
					if (filePath == null || filePath.length() == 0) {
						showMessage(R.string.invalid_file_selection);
					} else if (FileUtil.isSupportedImage(filePath)) {
						final Intent intent = new Intent(this, PhotoMsgDescActivity.class);
						intent.putExtra("file_path", filePath);
						startActivityForResult(intent,
										4043);
					} else {
							showMessage(R.string.selected_file_unsupported);
					}
			}

			else if (resultCode == Activity.RESULT_CANCELED && requestCode == 4041) {
					// Nothing to do...
			}

			else if (resultCode == Activity.RESULT_OK && requestCode == 4042) {
					if (DalApplication.DEBUG) {
							final String logMsg = "Captured image file: " + capturedFile;
					}

					// The file is scanned so that the gallery sees the new photo; the description
					// screen then gets its path.
					if (capturedFile != null) {
							// Let the media scanner pick up the captured file
							final Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
							final Uri uri = Uri.fromFile(capturedFile);
							intent.setData(uri);
							sendBroadcast(intent);

							final String filePath = capturedFile.getPath();
							if (DalApplication.DEBUG) {
									final String logMsg = "Captured image file path: " + filePath;
							}

							if (filePath != null && filePath.length() > 0) {
									final Intent sendMediaIntent = new Intent(this, PhotoMsgDescActivity.class);
									sendMediaIntent.putExtra("file_path", filePath);
									startActivityForResult(sendMediaIntent,
													4043);
							}
					}
			}

			else if (resultCode == Activity.RESULT_CANCELED && requestCode == 4042) {
					// Nothing to do...
			}

			else if (resultCode == Activity.RESULT_OK && requestCode == 4044) {
					// A gallery pick or some cameras return a data URI. When there is none, the
					// output file prepared by captureVideo is used instead.
					Uri videoUri = null;
					if (data != null) {
							videoUri = data.getData();
					}
					if (videoUri == null) {
							if (DalApplication.DEBUG) {
									final String logMsg = "Captured video file: " + capturedFile;
							}
							if (capturedFile != null) {
									videoUri = Uri.fromFile(capturedFile);
							}
					}
					if (DalApplication.DEBUG) {
							final String logMsg = "URI of video selected or captured: " + videoUri;
					}

					if (videoUri != null) {
							// Let the media scanner pick up the video file
							final Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
							intent.setData(videoUri);
							sendBroadcast(intent);

							final String filePath = FileUtil.getPath(this, videoUri);
							if (filePath == null || filePath.length() == 0) {
								showMessage(R.string.invalid_file_selection);
							} else if (FileUtil.isSupportedVideo(filePath)) {
								// 15 × 1024 × 1024 = 15,728,640 bytes. A larger video shows the
								// size message formatted with 15 and is not sent.
								final long maxFileSize = 15 * 1024 * 1024;
								final File videoFile = new File(filePath);
								if (videoFile.length() > maxFileSize) {
										showMessageText(String.format(getString(
											R.string.video_file_too_big), 15));
								} else {
									final Intent sendMediaIntent = new Intent(this, VideoMsgDescActivity.class);
									sendMediaIntent.putExtra("file_path", filePath);
									startActivityForResult(sendMediaIntent,
											4045);
								}
							} else {
									showMessage(R.string.selected_file_unsupported);
							}
					}
			}

			else if (resultCode == Activity.RESULT_CANCELED && requestCode == 4044) {
					// Nothing to do...
			}

			else if (resultCode == Activity.RESULT_OK
					&& (requestCode == 4043
					|| requestCode == 4045)) {

					// Both description screens return the path, the description and the type. The
					// upload is handed to FileMsgOutService even without network; in that case a
					// warning toast is shown as well.
					final String filePath = data.getStringExtra("file_path");
					if (filePath != null) {
							if (!NetworkStateMonitor.isNetworkAvailable(this)) {
									showMessage(R.string.send_file_msg_no_network_available);
							}

							final String fileDesc = data.getStringExtra("file_desc");
							final String msgType = data.getStringExtra("file_type");

							final Intent intent = new Intent(this, FileMsgOutService.class);
							intent.putExtra("file_desc", fileDesc);
							intent.putExtra("file_type", msgType);
							intent.putExtra("file_path", filePath);
							// singletonList is cast to Serializable for putExtra; the service
							// receives a one-element recipient list.
							intent.putExtra("recipients",
											(Serializable) Collections.singletonList(remoteEntity));
							ServiceLauncher.startService(this, intent);
					}
			}

			else if (resultCode == Activity.RESULT_CANCELED && requestCode == 4043) {
					// Delete the captured image if it was put in private storage
					final StringBuilder sb = new StringBuilder("Cancelled PhotoMsgDescActivity");
					// Deletion only concerns a capture. A gallery pick left capturedFile null, so
					// the user's original image is never touched. A capture stored in public
					// storage is kept.
					if (capturedFile != null) {
							sb.append(", image was captured");
							if (StorageUtil.isInPrivateInternalStorage(this, capturedFile.getPath())) {
									sb.append(" and put in private internal storage - deleting it.");
									capturedFile.delete();
							} else if (StorageUtil.isInPrivateExternalStorage(this, capturedFile.getPath())) {
									sb.append(" and put in private external storage - deleting it.");
									capturedFile.delete();
							} else {
									sb.append(" and put in public external storage - keeping it.");
							}
					}

					if (DalApplication.DEBUG) {
							final String logMsg = sb.toString();
					}
			}

			else if (resultCode == Activity.RESULT_CANCELED && requestCode == 4045) {
					// Delete the captured video if it was put in private storage
					final StringBuilder sb = new StringBuilder("Cancelled VideoMsgDescActivity");
					// Unlike the photo case, this also checks exists(), because the video output
					// file may never have been written.
					if (capturedFile != null && capturedFile.exists()) {
							sb.append(", video was captured");

							if (StorageUtil.isInPrivateInternalStorage(this, capturedFile.getPath())) {
									sb.append(" and put in private internal storage - deleting it.");
									capturedFile.delete();
							} else if (StorageUtil.isInPrivateExternalStorage(this, capturedFile.getPath())) {
									sb.append(" and put in private external storage - deleting it.");
									capturedFile.delete();
							} else {
									sb.append(" and put in public external storage - keeping it.");
							}
					}

					if (DalApplication.DEBUG) {
							final String logMsg = sb.toString();
					}
			}

			else if (resultCode == Activity.RESULT_OK && requestCode == 4046) {
					final LatLng coordinates = data.getParcelableExtra(
									"selected_latlng");
					// A picker result without coordinates sends nothing.
					if (coordinates == null) {
							return;
					}
					sendMessage("DAL_LOCATION_MSG", null, new DalGeoLocation(coordinates));
			}

			else if (resultCode == Activity.RESULT_CANCELED && requestCode == 4046) {
					// Nothing to do...
			}

			else if (requestCode == 5000) {
					// Re-checks storage after returning with this code and resumes the stored
					// action only if permission is now granted.
					if (PermissionUtil.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
							// Storage permission is now granted, carry on with the pending media action
							handleMediaType(mediaMsgType);
					}
			}

	}

	@Override
	public void onBackPressed() {
			// The back key closes an open options panel first, and only leaves the screen when
			// none is showing.
			if (optionsLayout.getVisibility() == View.VISIBLE) {
					hideOptionsPanel();
			} else {
					super.onBackPressed();
			}
	}

	@Override
	public void onClick(final View view) {
			switch (view.getId()) {
			// The media button flips mediaButton's tag and the icon button flips iconButton's tag,
			// through these oppositely named helpers.
			case R.id.mediaMsgImageButton:
					toggleStickerOptions();
					break;

			case R.id.iconMsgImageButton:
					toggleMediaOptions();
					break;

			case R.id.sendMsgImageButton:
					final String msgText = messageInput.getText().toString();
					if (msgText != null) {
							// Only trimmed, non-blank text is sent: "  hi " sends "hi".
							final String msgTextTrimmed = msgText.trim();
							if (msgTextTrimmed.length() > 0) {
									sendMessage(msgTextTrimmed, null, null);
							}
					}
					break;
			}
	}

	/**
	 * The returned layout must contain every ID looked up here, including the toolbar,
	 * chatListView, the three buttons, msgEditText, msgOptionsLayout, msgBarLayout and
	 * dalChatActivityLayout.
	 */
	abstract int getLayoutResId();

	/**
	 * Sets up the action bar with a custom name and status view, binds the list, buttons and
	 * input, restores panel fragments and the scroll state, and registers the keyboard listener.
	 * loadConversation comes last, because it needs the adapter and status views to exist.
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			setContentView(getLayoutResId());

			// Setup the toolbar
			final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			setSupportActionBar(toolbar);

			final ActionBar actionBar = getSupportActionBar();
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setCustomView(R.layout.dal_chat_action_bar);
			chatNameView = (TextView) actionBar.getCustomView().findViewById(R.id.chatNameTextView);
			statusView = (View) actionBar.getCustomView().findViewById(R.id.statusView);
			statusTextView = (TextView) actionBar.getCustomView().findViewById(R.id.statusTextView);

			// Find views and set listeners
			chatListView = (ListView) findViewById(R.id.chatListView);
			chatListView.setOnItemClickListener(this);
			chatListView.setOnItemLongClickListener(this);

			// Starts without a cursor; LoadMessagesTask in onResume supplies the first one.
			chatAdapter = new ChatMessageCursorAdapter(this, null, this);
			chatListView.setAdapter(chatAdapter);

			mediaButton = (ImageButton) findViewById(R.id.mediaMsgImageButton);
			mediaButton.setOnClickListener(this);

			iconButton = (ImageButton) findViewById(R.id.iconMsgImageButton);
			iconButton.setOnClickListener(this);

			messageInput = (EditText) findViewById(R.id.msgEditText);
			messageInput.addTextChangedListener(this);
			messageInput.requestFocus();

			sendButton = (ImageButton) findViewById(R.id.sendMsgImageButton);
			sendButton.setOnClickListener(this);
			// The send button starts disabled; onTextChanged enables it once the input has
			// non-blank text.
			UiUtils.setImageButtonEnabled(this, false, sendButton, R.drawable.ic_send_message, -1);

			optionsLayout = (ViewGroup) findViewById(R.id.msgOptionsLayout);

			if (savedInstanceState != null) {
					final FragmentManager fragmentManager = getSupportFragmentManager();
					mediaFragment = fragmentManager.findFragmentByTag("media");
					iconFragment = fragmentManager.findFragmentByTag("icon");

					listViewState = savedInstanceState.getParcelable("listview.state");
			}

			// Handles the ordered new-message broadcast. For this conversation it plays the
			// preferred sound and aborts the broadcast, so receivers with lower priority skip it.
			// Messages for other conversations pass through untouched. Any failure to play the
			// sound is swallowed, so the abort still happens.
			messageReceiver = new BroadcastReceiver() {
							@Override
							public void onReceive(final Context context, final Intent intent) {
									if (DalApplication.DEBUG) {
											final String logMsg = Thread.currentThread() + " intent action: " + intent.getAction();
									}

									final String remoteEntityFromIntent =
													intent.getStringExtra("remote_entity");
									if (remoteEntityFromIntent != null &&
													remoteEntityFromIntent.equals(remoteEntity)) {

											try {
													final Uri notification = RingtoneUtil.getPreferredRingtoneUri(getApplicationContext(), 2);
													final Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
													r.play();
											} catch (Exception e) {
											}

											// Keep lower priority receivers from handling this broadcast
											abortBroadcast();
									}
							}
					};

			// Register listener and determine whether keyboard is visible or not
			final int softKeyboardCheck = getResources().getDimensionPixelSize(R.dimen.soft_keyboard_check);
			if (DalApplication.DEBUG) {
					final String logMsg = "softKeyboardCheck: " + softKeyboardCheck + " pixels";
			}
			final View rootLayout = (View) findViewById(R.id.dalChatActivityLayout);
			final ViewTreeObserver viewObservor = rootLayout.getViewTreeObserver();
			viewObservor.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
							@Override
							public void onGlobalLayout() {
									final int heightDiff = rootLayout.getRootView().getHeight() - rootLayout.getHeight();

									if (DalApplication.DEBUG) {
											final String logMsg = "onGlobalLayout() => heightDiff: " + heightDiff;
									}

									final boolean wasKeyboardVisible = keyboardVisible;
									if (heightDiff > softKeyboardCheck) {
											if (DalApplication.DEBUG) {
													final String logMsg = "Soft keyboard currently visible, previously "
																	+ (wasKeyboardVisible ? "visible" : "invisible");
											}
											keyboardVisible = true;

											// Keyboard has just been shown: hide the options panel
											if (!wasKeyboardVisible) {
													hideOptionsPanel();
											}
									} else {
											if (DalApplication.DEBUG) {
													final String logMsg = "Soft keyboard currently invisible, previously "
																	+ (wasKeyboardVisible ? "visible" : "invisible");
											}
											keyboardVisible = false;

											// Keyboard has just been hidden: show the options panel that was
											// selected before the keyboard opened
											if (wasKeyboardVisible) {
													updateOptionsPanel();
											}
									}
							}
					});

			loadConversation();
	}

	/**
	 * A contact that cannot be found gets no menu at all. A temporary contact loses the call item.
	 * A room loses call and favourite, and its view item is renamed to view group.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
			final Room room = ChatRoomManager.getInstance(this).getRoom(remoteEntity);
			if (room == null) {
					final ContactManager contactMgr = ContactManager.getInstance(this);
					final DalContact contact = contactMgr.getContact(remoteEntity);
					if (contact != null) {
							getMenuInflater().inflate(R.menu.dal_chat_activity_actions, menu);

							if (contact.isTemporary()) {
									menu.removeItem(R.id.action_call);
							}

					}
			} else {
					getMenuInflater().inflate(R.menu.dal_chat_activity_actions, menu);

					menu.removeItem(R.id.action_call);
					menu.removeItem(R.id.action_add_or_remove_favourite);

					final MenuItem viewContact = menu.findItem(R.id.action_view_contact_or_group);
					viewContact.setTitle(R.string.action_view_group);
			}

			return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Closes the adapter's cursor and unregisters the room receiver. The audio listener is
	 * detached because it points at this activity's views. The player is released only when the
	 * activity is really finishing, so that the retained player carries on through a configuration
	 * change.
	 */
	@Override
	protected void onDestroy() {
			final Cursor cursor = chatAdapter.getCursor();
			if (cursor != null) {
					cursor.close();
			}

			if (roomInfoReceiver != null) {
					unregisterReceiver(roomInfoReceiver);
			}

			if (audioPlayer != null) {
					audioPlayer.setListener(null);

					if (!isChangingConfigurations()) {
							audioPlayer.release();
					}
			}

			super.onDestroy();
	}

	/**
	 * Opens the viewer that fits the row's media category. Images open the swipe viewer with the
	 * record and user. Audio taps are handled by the row's own controls. Location opens the map
	 * view. Other rows open the sticker set screen only when the text names a set that is not
	 * downloaded yet.
	 */
	@Override
	public void onItemClick(
					final AdapterView<?> adapterView, final View view, final int position, final long id) {
			if (chatAdapter != null) {

					if (DalApplication.DEBUG) {
							final String positionLog = "   position: " + position;
							final String itemIdLog = "   item ID: " + chatAdapter.getItemId(position);
							final String itemLog = "   item: " + chatAdapter.getItem(position);
					}

					final Cursor cursor = (Cursor) chatAdapter.getItem(position);
					final String mediaCategory = DalChatManager.getMediaCategoryWithLocation(cursor.getString(cursor.getColumnIndexOrThrow(
						"var1")));
					if ("image".equals(mediaCategory)) {
							final String messageText = ChatDatabaseHelper.getMessageText(cursor);

							final Intent intent = new Intent(this, PhotoViewerActivity.class);
							intent.putExtra("record_id", id);
							intent.putExtra("remote_user", remoteEntity);
							startActivity(intent);
					} else if ("video".equals(mediaCategory)) {
							final String messageText = ChatDatabaseHelper.getMessageText(cursor);

							final Intent intent = new Intent(this, VideoMsgViewActivity.class);
							intent.putExtra("record_id", id);
							intent.putExtra("msg_text", messageText);
							startActivity(intent);
					} else if ("audio".equals(mediaCategory)) {
							// Nothing to do...
					} else if ("location".equals(mediaCategory)) {
							final String messageText = ChatDatabaseHelper.getMessageText(cursor);

							final String geolocXml = cursor.getString(cursor.getColumnIndexOrThrow(
								"geoloc"));

							final Intent intent = new Intent(this, LocationViewActivity.class);
							intent.putExtra("geoloc_xml", geolocXml);
							intent.putExtra("geoloc_desc", messageText);
							startActivity(intent);
					} else {
							final String messageText = ChatDatabaseHelper.getMessageText(cursor);

							if (DalApplication.DEBUG) {
									final String logMsg = "   message: |" + messageText + "|";
							}

							final String stickerSetId = StickerStore.parseStickerSetFromUri(messageText);
							if (stickerSetId != null) {
									final DalAccount account = DalSessionManager.getInstance(this).getAccount();
									String userId = "";
									if (account != null && account.getUserName() != null) {
											userId = account.getUserName();
									}
									if (!StickerStore.getDownloadedSetIds(this).contains(stickerSetId)) {
											openStickerSet(stickerSetId);
									}
							}
					}
			}
	}

	/**
	 * Collects the row data the options dialog needs. A null delivery_time becomes a null Long, so
	 * no retry item appears. Returns true so that no item click follows.
	 */
	@Override
	public boolean onItemLongClick(
					final AdapterView<?> parentView, final View view, final int position, final long id) {
			if (chatAdapter != null) {

					if (DalApplication.DEBUG) {
							final String positionLog = "   position: " + position;
							final String itemIdLog = "   item ID: " + chatAdapter.getItemId(position);
							final String itemLog = "   item: " + chatAdapter.getItem(position);
					}

					final Cursor cursor = (Cursor) chatAdapter.getItem(position);
					final int incoming = cursor.getInt(cursor.getColumnIndexOrThrow(
						"incoming"));
					final String messageText = ChatDatabaseHelper.getMessageText(cursor);

					if (DalApplication.DEBUG) {
							final String logMsg = "   message: |" + messageText + "|";
					}
					final int deliveryTimeCol = cursor.getColumnIndexOrThrow(
						"delivery_time");
					final Long deliveryTime = (!cursor.isNull(deliveryTimeCol))
					? Long.valueOf(cursor.getLong(deliveryTimeCol)) : null;

					final String var1 = cursor.getString(cursor.getColumnIndexOrThrow("var1"));

					final String geolocXml = cursor.getString(cursor.getColumnIndexOrThrow(
						"geoloc"));

					if (DalApplication.DEBUG) {
							final String logMsg = "   geolocXml: " + geolocXml;
					}

					showMessageOptionsDialog(id, incoming, messageText, deliveryTime, var1, geolocXml);
			}

			return true;
	}

	/**
	 * The intent is only replaced when it carries extras; otherwise the reload keeps the current
	 * entity. The menu is rebuilt because its items depend on whether the entity is a room or a
	 * contact.
	 */
	@Override
	protected void onNewIntent(final Intent intent) {
			super.onNewIntent(intent);
			if (DalApplication.DEBUG) {
					final String logMsg = "onNewIntent() intent.getExtras() => " + intent.getExtras();
			}

			if (intent.getExtras() != null) {
					setIntent(intent);
			}
			loadConversation();

			// supportInvalidateOptionsMenu() is called after the conversation has been reloaded.
			supportInvalidateOptionsMenu();
	}

	/**
	 * A contact is looked up only for non-room chats, so the contact-only actions do nothing in
	 * rooms, and view-details falls through to the room screen.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
			final Room room = ChatRoomManager.getInstance(this).getRoom(remoteEntity);
			DalContact contact = null;
			if (room == null) {
					final ContactManager contactMgr = ContactManager.getInstance(this);
					contact = contactMgr.getContact(remoteEntity);
			}

			switch (item.getItemId()) {

					case R.id.action_add_or_remove_favourite:
							if (contact != null) {
									if (contact.isFavourite(this)) {
											contact.removeFromFavourites(this);
									} else {
											contact.addToFavourites(this);
									}
							}
							return true;

					case R.id.action_call:
							if (contact != null) {
									final ContactDialogFragment dialogFrag = ContactDialogFragment.newInstance(contact, 4);
									dialogFrag.show(getSupportFragmentManager(), "dal_contact_dialog_fragment");
							}
							return true;

					case R.id.action_view_contact_or_group:
							if (contact != null) {

									final Intent intent = new Intent(this, DalContactActivity.class);
									intent.putExtra("contact", contact);
									intent.putExtra("parent_class_name", getClass().getName());
									startActivity(intent);
							} else if (room != null) {

									final Intent intent = new Intent(this, RoomDetailsActivity.class);
									intent.putExtra("parent_class_name", getClass().getName());
									intent.putExtra("room_id", remoteEntity);
									startActivity(intent);
							}
							return true;

					default:
							return super.onOptionsItemSelected(item);
			}
	}

	/**
	 * Reverses the registrations made in onResume: the status handler and the message receiver. It
	 * also stops the composing timer and tells the peer the chat is inactive.
	 */
	@Override
	protected void onPause() {
			DalChatManager.getInstance(this).removeHandler(remoteEntity);

			unregisterReceiver(messageReceiver);

			cancelComposingTimer();

			// Send 'inactive' chat state notification
			sendChatState(ChatState.inactive);

			super.onPause();
	}

	/**
	 * Only the favourite title is updated. Rooms have that item removed in onCreateOptionsMenu, so
	 * they are skipped.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
			final Room room = ChatRoomManager.getInstance(this).getRoom(remoteEntity);
			if (room == null) {
					final ContactManager contactMgr = ContactManager.getInstance(this);
					final DalContact contact = contactMgr.getContact(remoteEntity);
					if (contact != null) {

							// Set add/remove favourite menu item title according to current favourite status
							MenuItem favouriteMenu = menu.findItem(R.id.action_add_or_remove_favourite);
							if (contact.isFavourite(this)) {
									favouriteMenu.setTitle(R.string.action_remove_from_favourites);
							} else {
									favouriteMenu.setTitle(R.string.action_add_to_favourites);
							}
					}
			}

			return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Code 4 opens the location picker whatever the user chose; on Android 6+ targets, a denial
	 * without a rationale is stored, so sendLocation skips the prompt next time. Code 5 resumes
	 * the pending media action if storage was granted, and otherwise stores the same kind of flag.
	 * Code 7 checks audio first, then storage, and only points to Settings when the system will no
	 * longer show its own prompt.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
			if (DalApplication.DEBUG) {
					final String logMsg = "onRequestPermissionsResult() - requestCode: " + requestCode
									+ ", permissions: " + Arrays.toString(permissions)
									+ ", grantResults: " + Arrays.toString(grantResults);
			}

			// Location permission response...
			if (requestCode == 4) {
					startActivityForResult(new Intent(this, LocationPickerActivity.class),
									4046);

					if (DalApplication.DEBUG) {
							final String logMsg = "ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION) => "
											+ ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION);
					}

					if (PermissionUtil.getTargetSdkVersion(this) > Build.VERSION_CODES.LOLLIPOP_MR1) {
							if (!PermissionUtil.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
											&& !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
									// Record that location permission was denied and the user should not be asked again
									final SharedPreferences prefs
													= getSharedPreferences("dal_prefs", Context.MODE_PRIVATE);
									final SharedPreferences.Editor editor = prefs.edit();
									editor.putBoolean("locationDeniedAndDontAskAgain", true);
									editor.apply();
							}
					}
			}

			// Storage permission response...
			else if (requestCode == 5) {

					// Storage permission granted: carry on with the pending media action
					if (PermissionUtil.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
							handleMediaType(mediaMsgType);
					} else if (PermissionUtil.getTargetSdkVersion(this) > Build.VERSION_CODES.LOLLIPOP_MR1) {
							if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
									// Record that storage permission was denied and the user should not be asked
									final SharedPreferences prefs =
													getSharedPreferences("dal_prefs", Context.MODE_PRIVATE);
									final SharedPreferences.Editor editor = prefs.edit();
									editor.putBoolean("storageDeniedAndDontAskAgain", true);
									editor.apply();
							}
					}
			}

			// Storage WITH audio permission response...
			else if (requestCode == 7) {
					if (!PermissionUtil.hasPermission(this, Manifest.permission.RECORD_AUDIO)) {
							if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
									PermissionUtil.showUseSettingsMessage(this,
													R.string.record_audio_permission_denied_use_settings,
													8000);
							}
					} else if (!PermissionUtil.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
							if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
									PermissionUtil.showUseSettingsMessage(this,
													R.string.external_storage_permission_denied_use_settings,
													8000);
							}
					}
			}

			else {
					super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
	}

	/**
	 * Restores the forward fields, captured file and media action written by onSaveInstanceState,
	 * under the same keys, so that results arriving after recreation still find their context.
	 */
	@Override
	public void onRestoreInstanceState(final Bundle savedInstanceState) {
			super.onRestoreInstanceState(savedInstanceState);

			if (savedInstanceState != null) {
					this.forwardText = savedInstanceState.getString(
									"forward_text");
					this.forwardRowId = savedInstanceState.getLong(
									"forward_row_id");
					this.forwardType = savedInstanceState.getString(
									"forward_var1");
					this.forwardGeolocXml = savedInstanceState.getString(
									"forward_geoloc_xml");

					capturedFile = (File) savedInstanceState.getSerializable(
									"captured_media_file");
					mediaMsgType = savedInstanceState.getInt("media_msg_type");
			}
	}

	/**
	 * Requests presence only for contacts, reloads messages, registers the status handler and
	 * clears this chat's notification. The receiver uses priority 2 for the ordered broadcast and
	 * is not exported on Android 13+. Finally it reconnects the account if there is one and sends
	 * 'active'.
	 */
	@Override
	protected void onResume() {
			super.onResume();

			if (remoteEntity != null) {

					final Room room = ChatRoomManager.getInstance(this).getRoom(remoteEntity);
					if (room == null) {
							requestPresence();
					}

					// Load messages asynchronously
					new LoadMessagesTask().execute();

					XmppStatusHandler statusHandler = new XmppStatusHandler(this);
					DalChatManager.getInstance(this).addHandler(remoteEntity, statusHandler);

					// Cancel new chat message notification
					ChatNotificationManager.cancelNotification(this, remoteEntity);
			}

			// Register message receiver
			final IntentFilter filter = new IntentFilter("com.ixvaza.android.ACTION_CHAT_MSG_RECEIVED");
			filter.setPriority(2);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					registerReceiver(messageReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
			} else {
					registerReceiver(messageReceiver, filter);
			}

			// Try and bring online if not already online...
			final DalAccount account = DalSessionManager.getInstance(ChatActivity.this).getAccount();
			if (account != null) {
					XmppManager.getInstance(ChatActivity.this).connect(account, false);
			}

			// Send 'active' chat state notification
			sendChatState(ChatState.active);
	}

	/**
	 * Saves the pending forward, the capture file, the media action and the list scroll state;
	 * onCreate and onRestoreInstanceState read them back.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState) {
			outState.putString("forward_text", this.forwardText);
			outState.putLong("forward_row_id", this.forwardRowId);
			outState.putString("forward_var1", this.forwardType);
			outState.putString("forward_geoloc_xml", this.forwardGeolocXml);

			outState.putSerializable("captured_media_file", capturedFile);
			outState.putInt("media_msg_type", mediaMsgType);

			outState.putParcelable("listview.state", chatListView.onSaveInstanceState());

			super.onSaveInstanceState(outState);
	}

	/**
	 * Adapter listening is paired with onStop, so it only runs while the screen is visible.
	 */
	@Override
	protected void onStart() {
			super.onStart();

			chatAdapter.startListening();
	}

	@Override
	protected void onStop() {

			chatAdapter.stopListening();

			super.onStop();
	}

	@Override
	public void afterTextChanged(final Editable edt) {
	}

	@Override
	public void beforeTextChanged(
					final CharSequence sequence, final int start, final int count, final int after) {
	}

	/**
	 * Blank input disables send. The first non-blank change enables it, and later changes skip the
	 * call. Each non-blank change also restarts the composing timer and sends 'composing', so
	 * typing five characters sends five composing states.
	 */
	@Override
	public void onTextChanged(
					final CharSequence sequence, final int start, final int before, final int count) {
			final String msgText = messageInput.getText().toString();
			if (msgText == null || msgText.trim().length() == 0) {
					UiUtils.setImageButtonEnabled(this, false, sendButton, R.drawable.ic_send_message, -1);
			} else if (!sendButton.isEnabled()) {
					UiUtils.setImageButtonEnabled(this, true, sendButton, R.drawable.ic_send_message, -1);
			}

			if (msgText != null && msgText.trim().length() > 0) {
					cancelComposingTimer();
					startComposingTimer();

					// Send 'composing' chat state notification
					sendChatState(ChatState.composing);
			}
	}

	/**
	 * The set ID travels as msgExt with the sticker marker text; because msgExt is non-null, the
	 * typed draft is kept.
	 */
	@Override
	public void onStickerSelected(final String stickerSetId) {
			sendMessage("DAL_STICKER_MSG", stickerSetId, null);
	}

	/**
	 * Loads the conversation cursor off the UI thread. With more than 2000 rows it trims old
	 * messages, passing the count minus 400 as the position (2500 rows give 2100), and reloads. If
	 * the delete fails, the collected files are dropped so that attachments of rows that still
	 * exist are not removed.
	 */
	private class LoadMessagesTask extends AsyncTask<Void, Void, Void> {

			private Cursor cursor;
			private List<Pair<String, String>> pendingMessages;

			@Override
			protected Void doInBackground(final Void... args) {
					final ChatDatabaseHelper chatDbHelper = ChatDatabaseHelper.getInstance(ChatActivity.this);
					cursor = chatDbHelper.getMessagesCursor(remoteEntity);

					if (cursor != null && cursor.getCount() > 2000) {
							// Large conversation: clean up old messages, collecting their files for deletion
							final int fromPosition = cursor.getCount() - 400;
							// Closed before the delete, because the rows it reads are about to
							// change; a fresh cursor is opened afterwards.
							cursor.close();

							pendingMessages = chatDbHelper.getFilesToDelete(remoteEntity, fromPosition);
							if (!chatDbHelper.deleteOldMessages(remoteEntity, fromPosition)) {
									pendingMessages = null;
							}

							// And reopen the cursor...
							cursor = chatDbHelper.getMessagesCursor(remoteEntity);
					}
					return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
					// The saved scroll state wins once. After that the list jumps to the end only
					// when the row count changed, so a resume with no new messages keeps the
					// position.
					if (cursor != null && chatAdapter != null) {
							final int oldCount = chatAdapter.getCount();
							chatAdapter.changeCursor(cursor);
							final int newCount = chatAdapter.getCount();

							if (listViewState != null) {
									if (DalApplication.DEBUG) {
											final String logMsg = "OnResumeTask onPostExecute() - restoring saved ListView state: " + String.valueOf(listViewState);
									}
									chatListView.onRestoreInstanceState(listViewState);
									listViewState = null;
							} else if (newCount > 0 && oldCount != newCount) {
									if (DalApplication.DEBUG) {
											final String logMsg = "OnResumeTask onPostExecute() - cursor count change (oldCnt: "
															+ oldCount + ", newCnt: " + newCount + "), positioning list at the end";
									}
									chatListView.setSelection(newCount - 1);
							}

							// Mark the conversation's messages as read off the UI thread
							final Thread thread = new Thread(new Runnable() {
											public void run() {
													ChatDatabaseHelper.getInstance(ChatActivity.this)
																	.markMessagesRead(remoteEntity);
											}
									});
							thread.start();
					}

					// Files are deleted only after the rows are gone, on a separate thread.
					if (pendingMessages != null) {
							final Thread thread = new Thread(new Runnable() {
											public void run() {
													StorageUtil.deleteAttachmentFiles(ChatActivity.this, pendingMessages);
											}
									});
							thread.start();
					}
			}

	}

	/**
	 * Deletes one row off the UI thread. For media messages the attachment path is read first,
	 * because it is no longer available once the row is gone. On success it drops the cached
	 * bitmap keyed by var1 and reloads the cursor. Afterwards the file is deleted only when it
	 * sits in the app's private storage; public files are kept.
	 */
	private class DeleteMessageTask extends AsyncTask<Object, Void, Integer> {

			private String filePath;
			private Cursor cursor;

			@Override
			protected Integer doInBackground(Object... params) {
					final long recordId = (Long) params[0];
					final String var1 = (String) params[1];
					if (DalChatManager.getMediaCategory(var1) != null) {
							filePath = ChatDatabaseHelper.getInstance(ChatActivity.this).getAttachmentPath(recordId);
					}
					final int result = ChatDatabaseHelper.getInstance(ChatActivity.this).deleteMessage(recordId);

					if (result > 0) {
							BitmapLoader.removeFromCache(var1);

							cursor = ChatDatabaseHelper.getInstance(ChatActivity.this).getMessagesCursor(remoteEntity);
					}

					return result;
			}

			@Override
			protected void onPostExecute(Integer result) {
					if (cursor != null && chatAdapter != null) {
							chatAdapter.changeCursor(cursor);
					}

					int toastTextResId;

					// A result of 0 or less means no row was deleted; the cursor then stays
					// unchanged and the error toast is shown.
					if (result <= 0) {
							toastTextResId = R.string.msg_delete_error;
					} else {

							toastTextResId = R.string.msg_deleted;

							if (StorageUtil.isInPrivateInternalStorage(ChatActivity.this, filePath) ||
											StorageUtil.isInPrivateExternalStorage(ChatActivity.this, filePath)) {
									// Delete the file off the UI thread
									final Thread thread = new Thread(new Runnable() {
													@Override
													public void run() {
															StorageUtil.deleteMessageFile(ChatActivity.this, filePath);
													}
											});
									thread.start();
							}
					}

					Toast.makeText(getApplicationContext(),
									toastTextResId,
									Toast.LENGTH_SHORT).show();
			}

	}

	private class FileDownloadRetryTask extends AsyncTask<Object, Void, String> {

			private String messageType;
			private long recordId;
			private long deliveryTime;

			@Override
			protected String doInBackground(final Object... params) {
					recordId = (Long) params[0];
					deliveryTime = (Long) params[1];
					messageType = DalChatManager.getMediaCategory((String) params[2]);

					return ChatDatabaseHelper.getInstance(ChatActivity.this).getAttachmentPath(recordId);
			}

			@Override
			protected void onPostExecute(
							final String fileUrl) {
					// Check if file URL is valid URL...
					boolean valid = false;
					if (fileUrl != null) {
							final String fileUrlLowerCase = fileUrl.toLowerCase(Locale.US);
							valid = fileUrlLowerCase.startsWith("http://") ||
											fileUrlLowerCase.startsWith("https://");
					}

					if (valid) {
							DalChatManager.getInstance(ChatActivity.this).storeMediaInfo(
											recordId,
											remoteEntity,
											deliveryTime,
											messageType,
											fileUrl);
					} else {
							showMessage(R.string.file_msg_download_retry_error);
							return;
					}
			}

	}

	/**
	 * Retries a failed send by queueing the stored attachment with FileMsgOutService again for the
	 * current entity only. It requires the local file to still exist and shows an error otherwise.
	 */
	private class FileSendRetryTask extends AsyncTask<Object, Void, String> {

			private String fileDesc;
			private String fileType;
			private String geolocXml;

			@Override
			protected String doInBackground(Object... params) {
					final long recordId = (Long) params[0];
					fileDesc = (String) params[1];
					String var1 = (String) params[2];
					fileType = DalChatManager.getMediaCategory(var1);
					geolocXml = (String) params[3];

					return ChatDatabaseHelper.getInstance(ChatActivity.this).getAttachmentPath(recordId);
			}

			@Override
			protected void onPostExecute(final String filePath) {
					final boolean fileExists = (filePath != null) ? new File(filePath).exists() : false;
					if (fileExists) {
							final Intent intent = new Intent(ChatActivity.this, FileMsgOutService.class);
							intent.putExtra("file_desc", fileDesc);
							intent.putExtra("file_type", fileType);
							intent.putExtra("file_path", filePath);
							intent.putExtra("geoloc_xml", geolocXml);
							intent.putExtra("recipients",
											(Serializable) Collections.singletonList(remoteEntity));
							ServiceLauncher.startService(ChatActivity.this, intent);
					} else {
							showMessage(R.string.file_msg_send_retry_error);
							return;
					}
			}

	}

	/**
	 * Forwards the stored attachment to each selected contact that is a Dal user, in one service
	 * request. If the file no longer exists, only an error toast appears.
	 */
	private class ForwardFileTask extends AsyncTask<Object, Void, String> {

			private String fileDesc;
			private String fileType;
			private String geolocXml;

			Set<DalContact> recipients;

			@Override
			protected String doInBackground(Object... params) {
					final long recordId = (Long) params[0];
					fileDesc = (String) params[1];
					String var1 = (String) params[2];
					fileType = DalChatManager.getMediaCategory(var1);
					geolocXml = (String) params[3];
					recipients = (Set<DalContact>) params[4];

					return ChatDatabaseHelper.getInstance(ChatActivity.this).getAttachmentPath(recordId);
			}

			@Override
			protected void onPostExecute(final String filePath) {
					final boolean fileExists = (filePath != null) ? new File(filePath).exists() : false;
					if (fileExists) {
							final ArrayList<String> recipientJids = new ArrayList<String>();
							for (DalContact contact : recipients) {
									if (contact.isDalUser()) {
											recipientJids.add(contact.getJid());
									}
							}

							if (recipientJids.size() > 0) {
									final Intent intent = new Intent(ChatActivity.this, FileMsgOutService.class);
									intent.putExtra("file_desc", fileDesc);
									intent.putExtra("file_type", fileType);
									intent.putExtra("file_path", filePath);
									intent.putExtra("geoloc_xml", geolocXml);
									intent.putExtra("recipients", recipientJids);
									ServiceLauncher.startService(ChatActivity.this, intent);
							}

							Toast.makeText(ChatActivity.this.getApplicationContext(),
											R.string.file_msg_forwarding,
											Toast.LENGTH_SHORT).show();
					} else {
							showMessage(R.string.file_msg_forwarding_error);
							return;
					}
			}

	}

	/**
	 * Retained fragment that keeps the audio player across configuration changes.
	 */
	public static class AudioManagerFragment extends androidx.fragment.app.Fragment {

			/**
			 * Assigned by getOrCreateAudioPlayer right after construction. The retained instance
			 * keeps this same player when the activity is recreated.
			 */
			private VoicePlayer audioPlayer;

			@Override
			public void onCreate(final Bundle savedInstanceState) {
					super.onCreate(savedInstanceState);
					// Retaining the instance is what keeps the player field across configuration
					// changes.
					setRetainInstance(true);
			}

	}

	/**
	 * One shared listener for all audio rows, created on first bind and attached to the player on
	 * each bind.
	 */
	private AudioMsgViewManager audioCallbacks;

	/**
	 * Called by the adapter for each audio row. A recycled row gets fresh click and seek
	 * listeners, because each set call replaces the previous one. refreshState lets the player
	 * restore the row's playing state and progress for this record and position.
	 */
	@Override
	public void bindView(final View view, final int id, final String filePath, final int position) {

			if (audioCallbacks == null) {
					audioCallbacks = new AudioMsgViewManager();
			}
			audioCallbacks.bindView(view, id, filePath);

			// Retrieve existing or create new audioPlayer
			final VoicePlayer audioPlayer = getOrCreateAudioPlayer();
			audioPlayer.setListener(audioCallbacks);
			audioPlayer.refreshState(id, position);

			final ChatMessageCursorAdapter.AudioViewHolder holder =
							(ChatMessageCursorAdapter.AudioViewHolder) view.getTag();

			holder.audioPlayButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
									if (DalApplication.DEBUG) {
											final String logMsg = "onClick() of audio play ImageView"
															+ " - recId: " + id + ", filePath: " + filePath;
									}

									audioPlayer.togglePlayback(id, filePath);
							}
					});

			holder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
							private int lastProgress = 0;
							final int finalRecordId = id;

							@Override
							public void onStartTrackingTouch(final SeekBar seekBar) {
									if (DalApplication.DEBUG) {
											final String logMsg = "onStartTrackingTouch() of audio SeekBar"
															+ " - recId: " + finalRecordId + ", filePath: " + filePath;
									}

									// The TRUE tag marks an active drag on the seek bar, and it is
									// cleared again in onStopTrackingTouch.
									holder.seekBar.setTag(Boolean.TRUE);
							}

							@Override
							public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
									if (DalApplication.DEBUG) {
											final String logMsg = "onProgressChanged() of audio SeekBar"
															+ " - recId: " + finalRecordId
															+ ", progress: " + progress + ", fromUser: " + fromUser;
									}

									if (fromUser) {
											this.lastProgress = progress;
											// Shows the remaining time from the dragged position.
											// Example: max 90000 ms and progress 15000 give 75000
											// ms, shown as " 1:15", because %2d pads the minutes
											// to two characters.
											final int timeRemaining = holder.seekBar.getMax() - progress;
											final String timeStr = String.format("%2d:%02d",
															TimeUnit.MILLISECONDS.toMinutes(timeRemaining),
															TimeUnit.MILLISECONDS.toSeconds(timeRemaining) % TimeUnit.MINUTES.toSeconds(1));

											if (DalApplication.DEBUG) {
													final String logMsg = "SeekBar's onProgressChanged() setting text for audio time remaining"
																	+ " to " + timeStr + " for audio record " + finalRecordId;
											}

											holder.timeRemainingView.setText(timeStr);
									}
							}

							@Override
							public void onStopTrackingTouch(final SeekBar seekBar) {
									if (DalApplication.DEBUG) {
											final String logMsg = "onStopTrackingTouch() of audio SeekBar"
															+ " - recId: " + finalRecordId + ", filePath: " + filePath;
									}

									holder.seekBar.setTag(Boolean.FALSE);
									// The seek happens only on release, using the last position
									// set by the user.
									audioPlayer.seekTo(finalRecordId, this.lastProgress);
							}
					});

			holder.seekBar.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
									if (DalApplication.DEBUG) {
											final String logMsg = "onClick() of audio SeekBar"
															+ " - recId: " + id + ", filePath:" + filePath;
									}
							}
					});
	}

	/**
	 * Set lazily by getOrCreateAudioPlayer and released in onDestroy unless the activity is only
	 * changing configuration.
	 */
	private VoicePlayer audioPlayer;

	/**
	 * Called from the options fragments to close the panel, which also resets both button tags.
	 */
	@Override
	public void dismissMenu() {
			hideOptionsPanel();
	}

	/**
	 * Shows a short notice to the user.
	 */
	private void showMessage(final int msgResId) {
			Toast.makeText(this, msgResId, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Shows a notice whose text is built at run time.
	 */
	private void showMessageText(final String msg) {
			// Uses the long duration, unlike showMessage, because the text is built at run time.
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

}
