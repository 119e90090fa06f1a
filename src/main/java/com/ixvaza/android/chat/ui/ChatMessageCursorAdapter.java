/*
 * Maps each row of a chat message cursor to one of five row layouts (plain text, sticker, image or
 * location thumbnail, video, audio) and fills it from the row's columns. getItemViewType and
 * newView use the same test. A null var1 column means text or sticker, depending on whether the
 * message text resolves as a sticker URI. Otherwise the media category picks thumbnail, video or
 * audio. newView inflates the layout and stores a holder in the view tag. bindView reads that
 * holder to set the sender label, time and delivery status, bubble alignment and type-specific
 * content. Sticker resolutions and preferred sizes are memoized in two maps reused across calls,
 * and the room and remote entity set through the setters change how rows are drawn and where
 * download retries are sent.
 */
package com.ixvaza.android.chat.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Point;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.ScaleXSpan;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.CursorAdapter;

import com.ixvaza.android.DalApplication;
import com.ixvaza.android.R;
import com.ixvaza.android.chat.ChatDatabaseHelper;
import com.ixvaza.android.chat.DalChatManager;
import com.ixvaza.android.chat.rooms.Room;
import com.ixvaza.android.contacts.ContactManager;
import com.ixvaza.android.image.BitmapLoader;
import com.ixvaza.android.image.ImageLoader;
import com.ixvaza.android.util.StorageUtil;

import java.io.File;
import java.util.Formatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Bridges {@link Cursor} instances and list item views. Supports text, sticker, thumbnail,
 * video and audio message rows.
 */
@SuppressLint("RtlHardcoded")
public class ChatMessageCursorAdapter extends CursorAdapter {
	
	/**
	 * Views every row layout has. The bubble and time views are looked up in newView, while
	 * senderView starts null and is only created by bindView.
	 */
	private static abstract class MessageViewHolder {
		TextView timeView;
		ViewGroup bubbleLayout;
	
		/**
		 * Stays null until the holder first binds an incoming room message with a sender. After
		 * that it is kept in the recycled view and only toggled between visible and gone.
		 */
		TextView senderView;
	}
	
	/**
	 * Also the base of the thumbnail and video holders, so bindView's text styling branch runs for
	 * their caption views too.
	 */
	private static class TextViewHolder extends MessageViewHolder {
		TextView textView;
	}
	
	private static class StickerViewHolder extends MessageViewHolder {
		ImageView stickerView;
	}

	/**
	 * Extends the text holder so the caption gets the same colors, size and linkifying; imageView
	 * is sized from var1 in bindView.
	 */
	private static class ThumbnailViewHolder extends TextViewHolder {
		ImageView imageView;
	}
	
	/**
	 * Adds no fields; bindView handles it through the ThumbnailViewHolder branch, and only
	 * newView's choice of layout differs.
	 */
	private static class VideoViewHolder extends ThumbnailViewHolder {
		
	}
	
	/**
	 * The adapter fills these fields in newView but never reads them; for audio rows bindView
	 * hands the whole row view to the AudioViewBinder.
	 */
	static class AudioViewHolder extends MessageViewHolder {
		ImageView audioPlayButton;
		TextView timeRemainingView;
		SeekBar seekBar;
	}
	
	/**
	 * Values returned by getItemViewType; they must stay in the range 0 to VIEW_TYPE_COUNT - 1 for
	 * list view recycling to work.
	 */
	private static final int ROW_TYPE_TEXT = 0;
	private static final int ROW_TYPE_STICKER = 1;
	private static final int ROW_TYPE_THUMBNAIL = 2;
	private static final int ROW_TYPE_VIDEO_FILE = 3;
	private static final int ROW_TYPE_AUDIO_FILE = 4;
	/**
	 * Must match the number of distinct row types above, as returned by getViewTypeCount.
	 */
	private static final int VIEW_TYPE_COUNT = 5;
    /**
     * smallMargin goes on the side the bubble is aligned to, largeMargin on the opposite side, and
     * mediumMargin on both sides of centered bubbles.
     */
    private int smallMargin;
	private int largeMargin;
	private int mediumMargin;
	private int outgoingTextColor;
	private int incomingTextColor;
	private int dateFlags;
	/**
	 * Reused buffer behind formatter; bindView empties it before each date format because the
	 * Formatter appends to it.
	 */
	private StringBuilder formatBuilder;
	private Formatter formatter;
	/**
	 * Appended after the time of outgoing messages: the single mark when delivery_time is null,
	 * the double mark when it is positive.
	 */
	private SpannableString singleCheckmark;
	private SpannableString doubleCheckmark;

	// sticker URI to drawable resource id or file path
	private Map<String,Object> stickerCache;

	/**
	 * Loads both sticker and thumbnail images into their views; it is built with the sticker
	 * bounds.
	 */
	private ImageLoader imageLoader;
	/**
	 * Receives each audio row's view, id and parsed duration from bindView.
	 */
	private AudioViewBinder listener;
	private Context context;
	/**
	 * Passed with each download retry request made in bindView.
	 */
	private String remoteEntity;
	/**
	 * When non-null, incoming rows show the sender, delivered outgoing rows show a recipient count
	 * and incoming rows without room_user_id are centered.
	 */
	private Room room;
	/**
	 * Row ids whose download retry has already been requested; created lazily and kept for the
	 * adapter's lifetime.
	 */
	private Set<Long> failedDownloadRowIds;
	private int placeholderMaxWidth;
	private int placeholderMaxHeight;
	private int mapThumbnailWidth;
	private int mapThumbnailHeight;
	/**
	 * Emoji size passed to EmojiSpans when building message text, distinct from messageTextSize
	 * which sets the TextView font size.
	 */
	private int bubbleTextSize;
	private int stickerMaxWidth;
	private int stickerMaxHeight;
	private int messageTextSize;
	private int adminMessageTextSize;
	//--------------------------------------------------------------------------------------------------
	public ChatMessageCursorAdapter(final Context context, Cursor cursor, AudioViewBinder listener) {
		// Flags 0 means the adapter neither requeries automatically nor registers a content
		// observer, so new rows appear only when a new cursor is supplied.
		super(context, cursor, 0);

		this.context = context;
		this.listener = listener;
		smallMargin = context.getResources().getDimensionPixelSize(R.dimen.chat_row_small_margin);
		largeMargin = context.getResources().getDimensionPixelSize(R.dimen.chat_row_large_margin);

		if (DalApplication.DEBUG) {
			String message = "Converted R.dimen.chat_row_small_margin: " + smallMargin + " Converted R.dimen.chat_row_large_margin: " + largeMargin;
		}
		
		mediumMargin = context.getResources().getDimensionPixelSize(R.dimen.chat_row_medium_margin);
		outgoingTextColor = ContextCompat.getColor(context, R.color.chat_msg_outgoing_text_color);
		incomingTextColor = ContextCompat.getColor(context, R.color.chat_msg_incoming_text_color);
		dateFlags = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH;

		formatBuilder = new StringBuilder(50);
		formatter = new Formatter(formatBuilder, Locale.getDefault());
		// One half-width span shared by both checkmark strings so the marks take less room beside
		// the time.
		ScaleXSpan span = new ScaleXSpan(0.5f);

		// The two leading spaces separate the mark from the time; the span starts at index 2 so
		// only the marks are compressed, covering index 2 to 3 here and 2 to 4 in the double
		// version.
		singleCheckmark = new SpannableString("  \u2714");
		singleCheckmark.setSpan(span, 2, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		doubleCheckmark = new SpannableString("  \u2714\u2714");
		doubleCheckmark.setSpan(span, 2, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		stickerMaxWidth = context.getResources().getDimensionPixelSize(R.dimen.chat_sticker_max_width);
		stickerMaxHeight = context.getResources().getDimensionPixelSize(R.dimen.chat_sticker_max_height);
		if (DalApplication.DEBUG) {
			String message = "Converted R.dimen.chat_sticker_max_width: " + stickerMaxWidth + " Converted R.dimen.chat_sticker_max_height: " + stickerMaxHeight;
		}
		// Sticker bounds are reused for the loader even though it also serves thumbnails.
		imageLoader = new ImageLoader(context, stickerMaxWidth, stickerMaxHeight);
		
		placeholderMaxWidth = context.getResources().getDimensionPixelSize(R.dimen.chat_placeholder_max_width);
		placeholderMaxHeight = context.getResources().getDimensionPixelSize(R.dimen.chat_placeholder_max_height);
		if (DalApplication.DEBUG) {
			String message = "Converted R.dimen.chat_placeholder_max_width: " + placeholderMaxWidth + " Converted R.dimen.chat_placeholder_max_height: " + placeholderMaxHeight;
		}

		mapThumbnailWidth = context.getResources().getDimensionPixelSize(R.dimen.map_thumbnail_width);
		mapThumbnailHeight = context.getResources().getDimensionPixelSize(R.dimen.map_thumbnail_height);
		if (DalApplication.DEBUG) {
			String message = "Converted R.dimen.map_thumbnail_width: " + mapThumbnailWidth + " Converted R.dimen.map_thumbnail_height: " + mapThumbnailHeight;
		}

		// Computed from the same dimension as messageTextSize but through EmojiSpans.
		bubbleTextSize = EmojiSpans.preferredEmojiSize(context, R.dimen.msg_bubble_text_size);
		messageTextSize = context.getResources().getDimensionPixelSize(R.dimen.msg_bubble_text_size);
		adminMessageTextSize = context.getResources().getDimensionPixelSize(R.dimen.room_admin_msg_text_size);

		// Both caches live as long as the adapter and are never cleared here.
		preferredSizeCache = new HashMap<>();
		stickerCache = new HashMap<>();
	}

	/**
	 * Keys are Integer drawable ids or String file paths; the two key kinds never collide because
	 * an Integer never equals a String.
	 */
	private Map<Object,Point> preferredSizeCache;
	
	private Object resolveStickerResource(String resource) {
		String internalStickerName = resource.substring(10, resource.length());
		// uncategorized: sticker://foo
		// external: sticker://pack_id/foo
		String[] tokens = internalStickerName.split("/");

		if (tokens.length == 1) { // uncategorized pack is for internal stickers
			String stickerName = tokens[0];

			// Cuts at the last dot, so a.b.png looks up the drawable a.b; a name without a dot is
			// used whole.
			int firstDotIndex = stickerName.lastIndexOf('.');
			String id = firstDotIndex > -1 ? stickerName.substring(0, firstDotIndex) : stickerName;

			String packageName = context.getPackageName();
			int resourceId = context.getResources().getIdentifier(id, "drawable", packageName);
			// getIdentifier returns 0 when no drawable has that name, which is reported as null so
			// the message is treated as plain text.
			if (resourceId == 0) return null;
			return resourceId;
		}
		if (tokens.length == 2) {
			File root = StorageUtil.getStickerSetStorageLocation(context);
			if (root != null) {
				File externalSticker = new File(root, internalStickerName);
				// Only an existing regular file counts; a missing file yields null and the row
				// renders as text.
				if (externalSticker.isFile()) return externalSticker.getAbsolutePath();
			}
		}

		return null;
	}

	/**
	 * Cache first, then by resource: image and video placeholders are fit within the placeholder
	 * bounds, the map placeholder takes the fixed map thumbnail size, and any other drawable is
	 * fit within the sticker bounds. Null results are not cached, so an unreadable drawable is
	 * measured again on each call.
	 */
	private Point getResourcePreferredSize(Integer id) {
		Point preferredSize = preferredSizeCache.get(id);
		if (preferredSize != null) {
			if (DalApplication.DEBUG) {
				String message = "Preferred dimensions cache hit. resource: " + context.getResources().getResourceEntryName(id) + " => " + preferredSize;
			}
			return preferredSize;
		}

		Resources res = context.getResources();
		if (id == R.drawable.image_placeholder || id == R.drawable.video_placeholder) {
			Point actualSize = BitmapLoader.getResourceDimensions(res, id);
			if (actualSize == null) {
				// Fallback sizes used when the placeholder's dimensions cannot be read, so
				// fitWithin still gets a size to scale.
				if (id == R.drawable.image_placeholder) actualSize = new Point(622, 415);
				else actualSize = new Point(600, 451);
			}
			preferredSize = BitmapLoader.fitWithin(actualSize, placeholderMaxWidth, placeholderMaxHeight);
			if (DalApplication.DEBUG) {
				String message = "Preferred dimensions calculation. resource: " + res.getResourceEntryName(id) + " | actual (w,h): " + actualSize + " | preferred (w,h): " + preferredSize;
			}
		} else if (id == R.drawable.map_placeholder) {
			// Not scaled: the map placeholder always uses the configured thumbnail size.
			preferredSize = new Point(mapThumbnailWidth, mapThumbnailHeight);
		} else {
			Point actualSize = BitmapLoader.getResourceDimensions(res, id);
			if (actualSize != null) {
				preferredSize = BitmapLoader.fitWithin(actualSize, stickerMaxWidth, stickerMaxHeight);
				if (DalApplication.DEBUG) {
					String message = "Preferred dimensions calculation. resource: " + res.getResourceEntryName(id) + " | actual (w,h): " + actualSize + " | preferred (w,h): " + preferredSize;
				}
			}
		}
		if (preferredSize != null) preferredSizeCache.put(id, preferredSize);
		return preferredSize;
	}
	
	/**
	 * Dispatches on the runtime type produced by getStickerResource: String for sticker files,
	 * Integer for drawables; anything else yields null.
	 */
	private Point getPreferredSize(Object resourceOrPath) {
		if (resourceOrPath instanceof String) {
			return getStickerPathPreferredSize((String) resourceOrPath);
		} else if (resourceOrPath instanceof Integer) {
			return getResourcePreferredSize((Integer) resourceOrPath);
		} else {
			return null;
		}
	}
	
	/**
	 * Measures the file once and caches the fitted size; when the file cannot be measured, null is
	 * returned and nothing is cached.
	 */
	private Point getStickerPathPreferredSize(String stickerPath) {
		Point preferredSize = preferredSizeCache.get(stickerPath);
		if (preferredSize != null) {
			if (DalApplication.DEBUG) {
				String message = "Preferred dimensions cache hit. path: " + stickerPath + " => " + preferredSize;
			}
			return preferredSize;
		}

		Point actualSize = BitmapLoader.getFileDimensions(stickerPath);
		if (actualSize != null) {
			preferredSize = BitmapLoader.fitWithin(actualSize, stickerMaxWidth, stickerMaxHeight);
			if (DalApplication.DEBUG) {
				String message = "Preferred dimensions calculation. sticker file: " + stickerPath + " | actual (w,h): " + actualSize + " | preferred (w,h): " + preferredSize;
			}
			
		}
		if (preferredSize != null) preferredSizeCache.put(stickerPath, preferredSize);
		return preferredSize;
	}

	/**
	 * Returns null for an SQL NULL; getColumnIndexOrThrow throws IllegalArgumentException if the
	 * cursor lacks the column.
	 */
	private String getRoomUserId(Cursor cursor) {
		int roomUserIdColumnIndex = cursor.getColumnIndexOrThrow("room_user_id");
		if (!cursor.isNull(roomUserIdColumnIndex)) {
			return cursor.getString(roomUserIdColumnIndex);
		} else {
			return null;
		}
	}
	
	/**
	 * Counts pipe-separated entries: a|b|c gives 3, null or empty gives 0, and a trailing pipe as
	 * in a| still counts an empty entry, giving 2.
	 */
	private int countRecipients(Cursor cursor) {
		String roomUserId = getRoomUserId(cursor);
		if (TextUtils.isEmpty(roomUserId)) return 0;
		int count = 1;
		for (int i = 0; i < roomUserId.length(); i++) {
			if (roomUserId.charAt(i) == '|') count++;
		}
		return count;
	}
	
	/**
	 * Keeps the part before the first pipe, so u1|u2 looks up u1. A pipe at index 0 fails the
	 * startIndex > 0 test and the whole string is looked up; null or empty input gives an empty
	 * name.
	 */
	private String getSenderName(String sender) {
		String senderName;
		if (!TextUtils.isEmpty(sender)) {
			int startIndex = sender.indexOf('|');
			if (startIndex > 0) sender = sender.substring(0, startIndex);
			senderName = ContactManager.getInstance(context)
					.getNameById(sender);
		} else {
			senderName = "";
		}
		return senderName;
	}

	// Returns the drawable resource id or the file path of a sticker URI, null otherwise
	private Object getStickerResource(String resource) {
		// Guards against null text and anything that is not a sticker URI before the substring in
		// resolveStickerResource.
		if (resource == null || !resource.startsWith("sticker://")) return null;
		
		Object cached = stickerCache.get(resource);
		if (cached != null) {
			if (DalApplication.DEBUG) {
				String message = "Sticker resource/path cache hit. " + resource + " => " + describeResource(cached);
			}
			return cached;
		}
		Object stickerResource = resolveStickerResource(resource);
		if (DalApplication.DEBUG) {
			String message = "Sticker resource/path calculation. " + resource + " => " + describeResource(stickerResource);
		}
		// Only successful resolutions are cached, so ordinary text messages are resolved again on
		// each of getItemViewType, newView and bindView.
		if (stickerResource != null) stickerCache.put(resource, stickerResource);
		return stickerResource;
	}
	
	/**
	 * Used only in debug messages; any non-Integer value is cast to String.
	 */
	private String describeResource(Object resource) {
		return resource instanceof Integer
				? "resource: " + context.getResources().getResourceEntryName((Integer) resource)
				: "path: " + (String) resource;
	}
	
	/**
	 * Requires the view's tag to hold the holder newView created for the same row type, which
	 * getItemViewType and newView keep in step.
	 */
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		String text = ChatDatabaseHelper.getMessageText(cursor);
		// 0 is handled as outgoing; every other value goes down the incoming paths, but the sender
		// label needs exactly 1.
		int direction = cursor.getInt(cursor.getColumnIndexOrThrow("incoming"));
		long serverTime = cursor.getLong(cursor.getColumnIndexOrThrow("timestamp"));

		MessageViewHolder vh = (MessageViewHolder) view.getTag();
		
		String sender;
		// Shows the sender name above the message of a room member
		if (direction == 1 && room != null && !TextUtils.isEmpty(sender = getRoomUserId(cursor))) {
			TextView senderTextView = vh.senderView;
			if (senderTextView == null) {
				// Created on first need and inserted at index 0 so it sits above the bubble
				// content; recycled views keep it, which is why the else branches hide it.
				vh.senderView = senderTextView = new TextView(context);
				vh.bubbleLayout.addView(senderTextView, 0);
			} else {
				senderTextView.setVisibility(TextView.VISIBLE);
			}
			vh.senderView.setText(getSenderName(sender));
		} else {
			if (vh.senderView != null) vh.senderView.setVisibility(TextView.GONE);
		}

		// Clears the reused buffer; without this each formatted date would append to the previous
		// row's text.
		formatBuilder.setLength(0);
		// Equal start and end times format a single moment, not a range.
		String timeText = DateUtils.formatDateRange(context, formatter, serverTime, serverTime, dateFlags).toString();

		// Assumes the bubble's parent is a LinearLayout; gravity and margins are edited on this
		// object and reapplied below.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) vh.bubbleLayout.getLayoutParams();
		// delivery_time encodes state. For outgoing rows: null means single mark, positive means
		// double mark, 0 means time only, -1 means sending, below -1 means failed. For incoming
		// rows: null or at least 0 means time only, -1 means receiving, below -1 means failed with
		// a retry.
		int deliveryTimeColumnIndex = cursor.getColumnIndexOrThrow("delivery_time");
		boolean midText;
		if (direction == 0) {
			if (cursor.isNull(deliveryTimeColumnIndex)) {
				SpannableStringBuilder sb = new SpannableStringBuilder(timeText);
				sb.append(singleCheckmark);
				vh.timeView.setText(sb, TextView.BufferType.SPANNABLE);
			} else {
				long deliveryTime = cursor.getLong(deliveryTimeColumnIndex);
				if (deliveryTime > 0) {
					SpannableStringBuilder sb = new SpannableStringBuilder(timeText);
					sb.append(doubleCheckmark);
					if (room != null) {
						int recipientCount = this.countRecipients(cursor);
						// For example room_user_id a|b appends (2) after the double mark.
						if (recipientCount > 0) sb.append(" (" + recipientCount + ")");
					}
					vh.timeView.setText(sb, TextView.BufferType.SPANNABLE);
				} else if (deliveryTime == 0) {
					vh.timeView.setText(timeText);
				} else if (deliveryTime == -1L) {
					vh.timeView.setText(this.context.getString(R.string.file_msg_sending)); // sending/uploading file
				} else if (deliveryTime < -1L) {
					vh.timeView.setText(this.context.getString(R.string.file_msg_sending_failed));
				}
			}
			// Outgoing bubbles align right with the wide margin on the left.
			params.gravity = Gravity.RIGHT;
			params.leftMargin = largeMargin;
			params.rightMargin = smallMargin;
			midText = false;
		} else {
			if (cursor.isNull(deliveryTimeColumnIndex)) {
				vh.timeView.setText(timeText);
			} else {
				long downloadTime = cursor.getLong(deliveryTimeColumnIndex);
				if (downloadTime >= 0) {
					vh.timeView.setText(timeText);
				} else if (downloadTime == -1L) {
					vh.timeView.setText(this.context.getString(R.string.file_msg_receiving));
				} else if (downloadTime < -1L) {
					vh.timeView.setText(this.context.getString(R.string.file_msg_receiving_failed));
					
					long _id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
					String var1 = cursor.getString(cursor.getColumnIndexOrThrow("var1"));
					String fileType = DalChatManager.getMediaCategory(var1);
					
					// The row id is added before the retry is requested, so later binds of the
					// same row, for example after scrolling, skip the request and only show the
					// failure text.
					boolean alreadyFailed = failedDownloadRowIds != null && failedDownloadRowIds.contains(_id);
					// One single additional download attempt per file message per list display.
					if (alreadyFailed) {
						if (DalApplication.DEBUG) String.format("Binding view for a file message whose download failed but NOT requesting a download re-attempt:\n  var1: %s\n  remoteEntity: %s\n  rowId: %d\n  deliveryTime: %d\n  fileType: %s"
								, var1, remoteEntity, _id, downloadTime, fileType);
					} else {
						if (failedDownloadRowIds == null) failedDownloadRowIds = new HashSet<>();
						failedDownloadRowIds.add(_id);
						if (DalApplication.DEBUG) String.format("Binding view for a file message whose download failed and requesting a download re-attempt:\n  var1: %s\n  remoteEntity: %s\n  rowId: %d\n  deliveryTime: %d\n  fileType: %s"
								, var1, remoteEntity, _id, downloadTime, fileType);
						// Passes the row id, remote entity, stored negative value and media
						// category of var1.
						DalChatManager.getInstance(this.context).storeMediaInfo(_id, remoteEntity, downloadTime, fileType, null);
					}
				}
			}
			// An incoming room message with no room_user_id is drawn centered with the admin size
			// and bubble.
			midText = room != null && cursor.isNull(cursor.getColumnIndexOrThrow("room_user_id"));
			if (midText) {
				params.gravity = Gravity.CENTER;
				params.leftMargin = params.rightMargin = mediumMargin;
			} else {
				params.gravity = Gravity.LEFT;
				params.leftMargin = smallMargin;
				params.rightMargin = largeMargin;
			}
		}
		// Reapplies the edited params so gravity and margin changes reach the layout.
		vh.bubbleLayout.setLayoutParams(params);

		if (vh instanceof TextViewHolder) {
			TextViewHolder textViewHolder = (TextViewHolder) vh;
			// Resets any movement method left on a recycled view before new text is set.
			textViewHolder.textView.setMovementMethod(null);

			// A null result falls back to the unstyled text.
			Spannable smiledText = EmojiSpans.toEmojiSpannable(context, text, bubbleTextSize);
			if (smiledText == null) {
				textViewHolder.textView.setText(text);
			} else {
				textViewHolder.textView.setText(smiledText, TextView.BufferType.SPANNABLE);
			}
			
			Linkify.addLinks(textViewHolder.textView, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
			// Linkify.addLinks sets a link movement method when it finds links; clearing it keeps
			// the link spans but lets touches reach the row.
			textViewHolder.textView.setMovementMethod(null/*route clicks to the view*/);

			if (direction == 0) {
				textViewHolder.timeView.setTextColor(outgoingTextColor);
				textViewHolder.textView.setTextColor(outgoingTextColor);
				textViewHolder.textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, messageTextSize);
				textViewHolder.bubbleLayout.setBackgroundResource(R.drawable.speech_bubble_outgoing_selector);
			} else {
				textViewHolder.timeView.setTextColor(incomingTextColor);
				textViewHolder.textView.setTextColor(incomingTextColor);
				if (midText) {			
					textViewHolder.textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, adminMessageTextSize);
					textViewHolder.bubbleLayout.setBackgroundResource(R.drawable.speech_bubble_admin_selector);
				} else {
					textViewHolder.textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, messageTextSize);
					textViewHolder.bubbleLayout.setBackgroundResource(R.drawable.speech_bubble_incoming_selector);
				}
			}
			// Runs for both thumbnail and video holders, after the caption was styled as text
			// above.
			if (vh instanceof ThumbnailViewHolder) {
				ThumbnailViewHolder thumbnailViewHolder = (ThumbnailViewHolder) vh;
				
				// var1 is either a keyword (no category, image, video, location) choosing a
				// placeholder, or fileType,width,height,origin.
				String var1 = cursor.getString(cursor.getColumnIndexOrThrow("var1"));
					
				if (var1 != null) {
					if (DalApplication.DEBUG) {
						String message = "var1: " + var1;
					}
					int w = 0, h = 0;
					Object originResource;
					String fileType;
					
					if (var1.equals("no category")) {
						Point preferredSize = getResourcePreferredSize(R.drawable.image_placeholder);
						w = preferredSize.x;
						h = preferredSize.y;
						originResource = R.drawable.image_placeholder;
						fileType = var1;
					} else if (var1.equals("image")) {
						Point preferredSize = getResourcePreferredSize(R.drawable.image_placeholder);
						w = preferredSize.x;
						h = preferredSize.y;
						originResource = R.drawable.image_placeholder;
						fileType = "image";
					} else if (var1.equals("video")) {
						Point preferredSize = getResourcePreferredSize(R.drawable.video_placeholder);
						w = preferredSize.x;
						h = preferredSize.y;
						originResource = R.drawable.video_placeholder;
						fileType = "video";
					} else if (var1.equals("location")) {
						Point preferredSize = getResourcePreferredSize(R.drawable.map_placeholder);
						w = preferredSize.x;
						h = preferredSize.y;
						originResource = R.drawable.map_placeholder;
						fileType = "location";
					} else {
						// fileType,width,height,origin
						String[] tokens = var1.split(",", 4);
						fileType = var1;
						originResource = null;
						if (tokens.length == 4) {
							try {
								fileType = tokens[0];
								w = Integer.parseInt(tokens[1]);
								h = Integer.parseInt(tokens[2]);
								originResource = tokens[3];
							} catch (NumberFormatException e) {
								// originResource is assigned only after both numbers parse, so a
								// parse failure leaves it null and the placeholder fallback below
								// applies.
								w = h = 0;
							}
						}
						// Reached when var1 has fewer than four tokens or a number failed to
						// parse.
						if (originResource == null) {
							// uses the image placeholder as fallback
							Point preferredSize = getResourcePreferredSize(R.drawable.image_placeholder);
							w = preferredSize.x;
							h = preferredSize.y;
							originResource = R.drawable.image_placeholder;
						}
					}
					if (DalApplication.DEBUG) {
						String message = "fileType: " + fileType + ", w: " + w + ", h: " + h + ", o: " + originResource;
					}
					// The image view takes the computed size before loading, so the row has its
					// final size while the image is still loading.
					thumbnailViewHolder.imageView.getLayoutParams().width = w;
					thumbnailViewHolder.imageView.getLayoutParams().height = h;

					if (text.length() == 0) {
						// hides the caption text view
						thumbnailViewHolder.textView.setVisibility(TextView.GONE);
					} else {
						thumbnailViewHolder.textView.setVisibility(TextView.VISIBLE);
						// The caption is limited to the image width so it wraps under the
						// thumbnail.
						thumbnailViewHolder.textView.getLayoutParams().width = w;
					}
					
					// originResource is an Integer drawable id or a String taken from var1.
					imageLoader.loadImage(originResource, thumbnailViewHolder.imageView);
				}
			}
		} else if (vh instanceof StickerViewHolder) {
			StickerViewHolder stickerViewHolder = (StickerViewHolder) vh;
			
			// For sticker rows the message text itself is the sticker URI.
			Object originResource = getStickerResource(text);
			
			if (originResource != null) {
				Point preferredSize = getPreferredSize(originResource);
				// When no size can be computed the view falls back to the maximum sticker box.
				if (preferredSize == null) {
					stickerViewHolder.stickerView.getLayoutParams().width = context.getResources().getDimensionPixelSize(R.dimen.chat_sticker_max_width);
					stickerViewHolder.stickerView.getLayoutParams().height = context.getResources().getDimensionPixelSize(R.dimen.chat_sticker_max_height);
				} else {
					stickerViewHolder.stickerView.getLayoutParams().width = preferredSize.x;
					stickerViewHolder.stickerView.getLayoutParams().height = preferredSize.y;
				}
				
				imageLoader.loadImage(originResource, stickerViewHolder.stickerView);
			}
		} else if (vh instanceof AudioViewHolder) {
			AudioViewHolder audioViewHolder = (AudioViewHolder) vh;
			
			String var1;
			String duration;

			if (direction == 0) {
				audioViewHolder.timeView.setTextColor(outgoingTextColor);
				audioViewHolder.bubbleLayout.setBackgroundResource(R.drawable.speech_bubble_outgoing_selector);
			} else {
				audioViewHolder.timeView.setTextColor(incomingTextColor);
				audioViewHolder.bubbleLayout.setBackgroundResource(R.drawable.speech_bubble_incoming_selector);
			}
			// Expected as exactly three comma tokens: x,0:42,42 gives duration 0:42 and 42
			// seconds; a bad third token leaves 0 and another token count gives a null duration.
			var1 = cursor.getString(cursor.getColumnIndexOrThrow("var1"));
			
			if (var1 != null) {
				if (DalApplication.DEBUG) {
					String message = "var1: " + var1;
				}
				int _id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
				int durationSec = 0;
				
				String[] tokens = var1.split(",");
				if (tokens.length == 3) {
					duration = tokens[1];
					try {
						durationSec = Integer.parseInt(tokens[2]);
					} catch (NumberFormatException e) {
						// nothing to do
					}
				} else {
					duration = null;
				}
				
				// The binder gets the row view, not the holder.
				listener.bindView(view, _id, duration, durationSec);
			}
		}
	}
	
	/**
	 * Must pick the same type that newView would inflate for the row; a mismatch hands bindView a
	 * recycled view with the wrong holder.
	 */
	@Override
	public int getItemViewType(int position) {
		// CursorAdapter.getItem moves the adapter's cursor to the position and returns it.
		Cursor cursor = (Cursor) getItem(position);
		
		int mediaIndexFileColumnIndex = cursor.getColumnIndexOrThrow("var1");

		if (cursor.isNull(mediaIndexFileColumnIndex)) {
			String text = ChatDatabaseHelper.getMessageText(cursor);
			// a sticker resolves to a drawable resource id or a file path
			Object stickerResource = this.getStickerResource(text);
			if (stickerResource == null) {
				return ROW_TYPE_TEXT;
			} else {
				return ROW_TYPE_STICKER;
			}
		} else {
			String category = DalChatManager.getMediaCategoryWithLocation(cursor.getString(mediaIndexFileColumnIndex));
			if ("image".equals(category) || "location".equals(category)) {
				return ROW_TYPE_THUMBNAIL;
			} else {
				if ("video".equals(category)) {
					return ROW_TYPE_VIDEO_FILE;
				} else {
					// Any other category, including one not recognized, is treated as audio.
					return ROW_TYPE_AUDIO_FILE;
				}
			}
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Uses the adapter's stored context, not the parameter.
		LayoutInflater systemService = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		View view;
		MessageViewHolder viewHolder;
		int mediaFileColumnIndex = cursor.getColumnIndexOrThrow("var1");
		
		if (cursor.isNull(mediaFileColumnIndex)) {
			String text = ChatDatabaseHelper.getMessageText(cursor);
			Object stickerResource = getStickerResource(text);
			if (stickerResource == null) {
				view = systemService.inflate(R.layout.chat_msg_row, parent, false);
				TextViewHolder textViewHolder = new TextViewHolder();
				viewHolder = textViewHolder;
				textViewHolder.textView = (TextView) view.findViewById(R.id.msgTextView);
			} else {
				view = systemService.inflate(R.layout.chat_msg_sticker_row, parent, false);
				StickerViewHolder stickerViewHolder = new StickerViewHolder();
				viewHolder = stickerViewHolder;
				stickerViewHolder.stickerView = (ImageView) view.findViewById(R.id.msgImageView);
			}
		} else {
			String category = DalChatManager.getMediaCategoryWithLocation(cursor.getString(mediaFileColumnIndex));
			if ("image".equals(category) || "location".equals(category)) {
				view = systemService.inflate(R.layout.chat_msg_thumbnail_row, parent, false);
				ThumbnailViewHolder pictureViewHolder = new ThumbnailViewHolder();
				viewHolder = pictureViewHolder;
				pictureViewHolder.imageView = (ImageView) view.findViewById(R.id.msgImageView);
				pictureViewHolder.textView = (TextView) view.findViewById(R.id.msgTextView);
			} else {
				if ("video".equals(category)) {
					view = systemService.inflate(R.layout.chat_msg_video_file_row, parent, false);
					VideoViewHolder videoViewHolder = new VideoViewHolder();
					viewHolder = videoViewHolder;
					videoViewHolder.imageView = (ImageView) view.findViewById(R.id.msgImageView);
					videoViewHolder.textView = (TextView) view.findViewById(R.id.msgTextView);
				} else {
					// AUDIO_FILE ROW
					view = systemService.inflate(R.layout.chat_msg_audio_file_row, parent, false);
					AudioViewHolder audioViewHolder = new AudioViewHolder();
					viewHolder = audioViewHolder;
					audioViewHolder.audioPlayButton = (ImageView) view.findViewById(R.id.msgAudioPlayImageView);
					audioViewHolder.timeRemainingView = (TextView) view.findViewById(R.id.msgAudioTimeRemainingTextView);
					audioViewHolder.seekBar = (SeekBar) view.findViewById(R.id.msgAudioSeekBar);
				}
			}
		}
		// Every row layout must contain msgLayout and msgTimeTextView, since these are looked up
		// for all types.
		viewHolder.bubbleLayout = (ViewGroup) view.findViewById(R.id.msgLayout);
		viewHolder.timeView = (TextView) view.findViewById(R.id.msgTimeTextView);
		// bindView recovers the holder from this tag on every bind.
		view.setTag(viewHolder);

		return view;
	}

	@Override
	public int getViewTypeCount() {
		return VIEW_TYPE_COUNT;
	}

	/**
	 * Registers the adapter as an active client of the shared image cache while its screen is
	 * visible, so the cache is kept.
	 */
	public void startListening() {
		ImageLoader.incrementActiveClients();
	}

	/**
	 * Unregisters the adapter; once no client is active the image cache is evicted after a delay.
	 */
	public void stopListening() {
		ImageLoader.decrementActiveClients();
	}

	/**
	 * A static call, so it clears the ImageLoader cache for every user of it, not only this
	 * adapter.
	 */
	public void clearImageCache() {
		ImageLoader.clearCache();
	}

	/**
	 * Must be set before failed downloads are bound, because the retry request sends it.
	 */
	void setRemoteEntity(String remoteEntity) {
		this.remoteEntity = remoteEntity;
	}

	/**
	 * Affects only later binds; rows already on screen change only when rebound.
	 */
	void setRoom(Room room) {
		this.room = room;
	}
	
	/**
	 * Static, like the other cache calls, so it trims the ImageLoader cache for every user of it.
	 */
	public void trimImageCache() {
		ImageLoader.trimCache();
	}
}
