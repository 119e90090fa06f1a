package com.ixvaza.android.stickers.ui;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixvaza.android.DalApplication;
import com.ixvaza.android.NetworkStateMonitor;
import com.ixvaza.android.R;
import com.ixvaza.android.ServiceLauncher;
import com.ixvaza.android.chat.ui.EmojiSpans;
import com.ixvaza.android.http.DalWebQuery.QueryResult;
import com.ixvaza.android.http.DalWebQuery.WebQueryResponse;
import com.ixvaza.android.http.StickerDownloader;
import com.ixvaza.android.incentives.ui.IncentiveDetailsActivity;
import com.ixvaza.android.model.DalAccount;
import com.ixvaza.android.model.DalIncentive;
import com.ixvaza.android.model.DalStickerSet;
import com.ixvaza.android.stickers.StickerSetService;
import com.ixvaza.android.stickers.StickerStore;
import com.ixvaza.android.ui.CallbackActivity;
import com.ixvaza.android.ui.custom.IxvazaCheckbox;
import com.ixvaza.android.ui.util.ConfirmationDialogFragment;
import com.ixvaza.android.ui.util.ConfirmationDialogFragment.ConfirmationType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.List;

/**
 * The sticker set details activity
 */
public class StickerSetDetailsActivity extends CallbackActivity implements WebQueryTaskFragment.WebQueryCallback, View.OnClickListener {

	private static final String TAG = StickerSetDetailsActivity.class.getSimpleName();
	
	private BroadcastReceiver purchaseReceiver;
	private BroadcastReceiver downloadReceiver;
	
	private DalStickerSet stickerSet;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.sticker_set_details_activity);
		
		Bundle extras = getIntent().getExtras();
		DalStickerSet stickerSet = null;
		if(extras != null) {
			stickerSet = (DalStickerSet)extras.getParcelable("sticker_set");
		}
		
		if(DalApplication.DEBUG) { String message = "Details for sticker set: " + stickerSet; }
		if(stickerSet == null) {
			// The parameters that a sticker set details activity expects have not been passed
			this.finish();
			return;
		}
	
		// A non-null DalStickerSet was obtained via the intent so configure the activity to display it. 
		// Since details for the set may not have been populated at this stage, we may want to reload them again
		// via a web query.
		this.stickerSet = stickerSet;
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(R.string.sticker_set_details);
		
		showSetDetails(stickerSet);
		
		ImageView setIconImageView = (ImageView)findViewById(R.id.setIconImageView);
		String iconUrl = StickerDownloader.buildStickerUrl(stickerSet.getId(), "icon_store.png");
		if(iconUrl != null) {
			ImageLoader.getInstance().displayImage(iconUrl, setIconImageView);
		}
		
		// We should attempt to download the sticker set preview at this point but, the width of the imageview has not yet
		// been initialised so we will set up a view tree observer to notify us when the layout has been initialised and
		// thus we can be sure that we have a known width so that we can calculate the required height to crop the preview
		// by using its aspect ratio.
		final ImageView previewImageView = (ImageView)findViewById(R.id.setPreviewImageView);
		previewImageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			@SuppressLint("NewApi")
			public void onGlobalLayout() {
				
				if(DalApplication.DEBUG) { String message = "onGlobalLayout() - setPreviewImageView width: " + previewImageView.getWidth() + ", height: " + previewImageView.getHeight(); }
							
				// Loading is deferred to the first layout pass because loadPreview reads the view
				// width to pick a scale type and the height crop needs a measured width. The field
				// is read, not the local, so a set refreshed by the details query is used.
				loadPreview(StickerSetDetailsActivity.this.stickerSet.getId());
				
				// The listener is removed after the first call so the preview is loaded only once;
				// removeOnGlobalLayoutListener needs API 16, and older versions fall back to the
				// earlier name.
				if(Build.VERSION.SDK_INT >= 16){
	                previewImageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
	            } else{
	            	previewImageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
	            }
			}
		});
		
		// Create and register the purchase receiver
		purchaseReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if(DalApplication.DEBUG) { String message = Thread.currentThread() + " intent action: " + intent.getAction(); }
				
				String purchasedSetId = intent.getStringExtra("sticker_set");
				WebQueryResponse queryResponse = (WebQueryResponse)intent.getSerializableExtra("query_reponse");
				
				// Only failed purchases of this set are handled here; a successful purchase is
				// left to the download broadcast that follows it.
				if(purchasedSetId != null && purchasedSetId.equals(StickerSetDetailsActivity.this.stickerSet.getId())
						&& !WebQueryResponse.SUCCESS.equals(queryResponse)) {
					// A purchase for the current sticker set being viewed was unsuccessful for some reason
				
					// Hide the progress bar as the purchase has now completed
					ProgressBar downloadProgressBar = (ProgressBar)StickerSetDetailsActivity.this.findViewById(R.id.setDownloadProgressBar);
					downloadProgressBar.setVisibility(View.GONE);
					
					showSetDetails(StickerSetDetailsActivity.this.stickerSet); // show the detail view again
					
					int errorResId;
					if(WebQueryResponse.SE_eStickerActionRequired.equals(queryResponse)) {
						errorResId = R.string.sticker_set_purchase_error_action_required;
					} else if(WebQueryResponse.SE_eUserInsufficientCredit.equals(queryResponse)) {
						errorResId = R.string.sticker_set_purchase_error_insufficient_credit;
					} else {
						errorResId = R.string.sticker_set_purchase_error_unknown;
					}
					
					Toast.makeText(context, errorResId, Toast.LENGTH_LONG).show();
				}
			}
		};
			
		// Create and register the download receiver
		downloadReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if(DalApplication.DEBUG) { String message = Thread.currentThread() + " intent action: " + intent.getAction(); }
				
				String downloadedSetId = intent.getStringExtra("sticker_set");
				WebQueryResponse queryResponse = (WebQueryResponse)intent.getSerializableExtra("query_reponse");
				String commandResult = intent.getStringExtra("download_result");
				
				if(downloadedSetId != null && downloadedSetId.equals(StickerSetDetailsActivity.this.stickerSet.getId())) {
					// A download for the current sticker set being viewed has just completed
				
					// Hide the progress bar as the download has now completed
					ProgressBar downloadProgressBar = (ProgressBar)StickerSetDetailsActivity.this.findViewById(R.id.setDownloadProgressBar);
					downloadProgressBar.setVisibility(View.GONE);
					
					// Mark the set as owned so that the detail view reflects the download
					StickerSetDetailsActivity.this.stickerSet.setOwned(true);
					showSetDetails(StickerSetDetailsActivity.this.stickerSet); // show the detail view again
										
					int messageResId;
					if(WebQueryResponse.SUCCESS.equals(queryResponse)) {
						// Success is only reported when the service result string matches exactly;
						// any other text under a SUCCESS response shows a save error.
						if("Successfully downloaded, unpacked and saved sticker set.".equals(commandResult)) {
							messageResId = R.string.sticker_set_retrieval_success;
						} else {
							messageResId =  R.string.sticker_set_save_error;
						}
					} else {
						messageResId = R.string.sticker_set_retrieval_error;
					}
				
					Toast.makeText(context, messageResId, Toast.LENGTH_LONG).show();
				}
			}
		};
		
		// Register the purchase receiver, to be notified of any purchases
		IntentFilter purchaseReceiverFilter = new IntentFilter();
		purchaseReceiverFilter.addAction("com.ixvaza.android.ACTION_STICKER_SET_PURCHASED");
		registerReceiver(purchaseReceiver, purchaseReceiverFilter);
		
		// Register the download receiver, to be notified of any downloads
		IntentFilter downloadReceiverFilter = new IntentFilter();
		downloadReceiverFilter.addAction("com.ixvaza.android.ACTION_STICKER_SET_DOWNLOADED");
		registerReceiver(downloadReceiver, downloadReceiverFilter);
		
		// Details are reloaded when the description is missing or an incentive id is set without
		// its incentive, since the info text and progress need the incentive.
		if(stickerSet.getDescription() == null || (stickerSet.getIncentiveId() != -1 && stickerSet.getIncentive() == null)) {
			// Either the description is missing or an incentive id is set without its incentive. In either case,
			// more details are needed, so start a task to obtain updated details for the set.
			startDetailsTask(stickerSet.getId()); // this will update UI accordingly
		}
	}

	@Override
	protected void onDestroy() {
		// Unregister broadcast receivers to prevent a memory leak
		if(purchaseReceiver != null) {
			unregisterReceiver(purchaseReceiver);
		}
		if(downloadReceiver != null) {
			unregisterReceiver(downloadReceiver);
		}
		super.onDestroy();
	}

	/**
	 * Initiates the execution of a {@link WebQueryTaskFragment} that runs a web query to get full details 
	 * for the current sticker set. This is required to get details like permissions, percent complete etc.
	 * @param stickerSetId the id of the sticker set for which details will be obtained
	 */
	private void startDetailsTask(String stickerSetId) {
		if (NetworkStateMonitor.isNetworkAvailable(this)) {
			FragmentManager fm = getSupportFragmentManager();

			// First, check if this task fragment is already attached
			WebQueryTaskFragment taskFragment = (WebQueryTaskFragment) fm.findFragmentByTag("sticker-set-details-task");

			// A new task is added only when none is attached or the attached one has finished, so
			// repeated calls while a query runs do not add a second fragment under the same tag.
			// An empty id never starts a query.
			if ((taskFragment == null || taskFragment.isFinished()) && !TextUtils.isEmpty(stickerSetId)) {
				taskFragment = WebQueryTaskFragment.newInstance(stickerSetId);
				FragmentTransaction ft = fm.beginTransaction();
				ft.add(taskFragment, "sticker-set-details-task");
				ft.commit();
			}
		}
	}
	
	/**
	 * Displays the details for a {@link DalStickerSet}
	 * @param stickerSet the stickerSet to display the details of
	 */
	@SuppressLint({ "NewApi", "ClickableViewAccessibility" })
	private void showSetDetails(DalStickerSet stickerSet) {
		ImageView newSetBadgeImageView = (ImageView)findViewById(R.id.newSetBadgeImageView);
		ImageView setLockImageView = (ImageView)findViewById(R.id.setLockImageView);
		TextView setNameTextView = (TextView)findViewById(R.id.setNameTextView);
		TextView setAuthorTextView = (TextView)findViewById(R.id.setAuthorTextView);
		TextView setPriceTextView = (TextView)findViewById(R.id.setPriceTextView);
		TextView setInfoTextView = (TextView)findViewById(R.id.setInfoTextView);
		Button downloadButton = (Button)findViewById(R.id.downloadButton);
		ProgressBar setDownloadProgressBar = (ProgressBar)findViewById(R.id.setDownloadProgressBar);
		TextView setDescriptionTextView = (TextView)findViewById(R.id.setDescriptionTextView);
		
		if(stickerSet.isNew()) {
			newSetBadgeImageView.setVisibility(View.VISIBLE);
		} else {
			newSetBadgeImageView.setVisibility(View.GONE);
		}
		
		boolean owned = stickerSet.isOwned();
		Boolean isLocked = stickerSet.getLocked();
		if(isLocked == null) {
			// Details like isLocked would not be populated or available by default thru the getAllPacks web api command.
			// It may be available later thru the getPackDetails api command but we would have to initiate an async call 
			// to it if we want to be 100% sure at the moment.
			setLockImageView.setVisibility(View.GONE);
			setLockImageView.setImageDrawable(null);
		} else {
			setLockImageView.setVisibility(View.VISIBLE);
			if(!owned && isLocked) {
				setLockImageView.setImageResource(R.drawable.ic_locked_sticker_set);
			} else {
				setLockImageView.setImageResource(R.drawable.ic_unlocked_sticker_set);
			}
		}
		
		setTextOrHide(setNameTextView, stickerSet.getName());
		setTextOrHide(setAuthorTextView, stickerSet.getAuthor());
		
		int price = stickerSet.getPrice();
		String setPrice = null;
		boolean isPromotion = stickerSet.isPromotion();
		// Promo text applies only when the lock state is known, the set is locked and not owned; a
		// null lock state falls through to the price text.
		if(!owned && isLocked != null && isLocked && isPromotion) {
			// The sticker set is currently on promotion but the user has not owned it yet.
			setPrice = getString(R.string.promo);
		} else {
			// Not currently on promotion
			if(price == 0) {
				// The set is free
				setPrice = getString(R.string.free_text);
			} else if(price > 0){
				// There is a price
				setPrice = DalAccount.amountFormat.format((double)price/100) + " " + "\u00D0";
			}
		}
		
		setFormattedTextOrHide(setPriceTextView, setPrice, true);
		
		// Determine whether or not an incentive id has been set
		boolean hasIncentive = stickerSet.getIncentiveId() != -1 || stickerSet.getIncentive() != null;
		
		String setInfo = null;
		if(owned) {
			if(isLocked != null) {
				setInfo = getString(R.string.unlocked);
			}
		} else {
			// Not currently owned
			if(isLocked == null) {
				// With the lock state unknown, the incentive message is shown only for a priced
				// set, and hidden sets get their own message.
				if(hasIncentive && price > 0) {
					// Be optimistic but avoid insisting because we could not have all the information we need
					setInfo = String.format(getString(R.string.sticker_set_info_msg4), getIncentiveText(stickerSet)); 
				} else if(stickerSet.isHidden()) {
					setInfo = getString(R.string.sticker_set_info_msg5);
				}
			} else if(!isLocked) {
				setInfo = getString(R.string.unlocked);
			} else {
				if(isPromotion) {
					setInfo = getString(R.string.sticker_set_info_msg1);
				} else {
					if(hasIncentive) {
						setInfo = price <= 0 ? getString(R.string.sticker_set_info_msg2) : getString(R.string.sticker_set_info_msg3);
						setInfo= String.format(setInfo, getIncentiveText(stickerSet)); // complete the sentence
						
						// There was an incentive id, show any associated incentive
						final DalIncentive incentive = stickerSet.getIncentive();
						if(incentive != null) {
							incentive.setStickerSetId(stickerSet.getId());
							
							// Underline the text so that a click on it will take us to the incentive's details
							setInfoTextView.setPaintFlags(setInfoTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
						
							// Align the text to the left
							setInfoTextView.setGravity(Gravity.LEFT);
							
							// Add a touch listener so that we can know when the view was touched
							setInfoTextView.setOnTouchListener(new View.OnTouchListener() {
								
								@Override
								public boolean onTouch(View v, MotionEvent event) {
									if(event.getAction() == MotionEvent.ACTION_DOWN) {
										// The view was touched so start the IncentiveDetailsActivity 
							            Intent intent = new Intent(getApplicationContext(), IncentiveDetailsActivity.class);
							            intent.putExtra("incentive", incentive); // pass the incentive
							            StickerSetDetailsActivity.this.startActivity(intent);
									}
									// Returning false leaves the event unconsumed, so normal touch
									// handling continues after the incentive screen is started.
									return false;
								}
							});
									
							final IxvazaCheckbox incentiveProgressImageView = (IxvazaCheckbox)findViewById(R.id.incentiveProgressImageView);
							
							// Set the percent complete
							incentiveProgressImageView.setVisibility(View.VISIBLE);
							int progress = incentive.getProgress();
							if(progress < 0) { progress = 0; } // adjust if necessary
							int goal = incentive.getGoal();
							if(goal < 0) { goal = progress; } // make goal equal to progress
							// Progress is clamped to at least 0, and a negative goal becomes the
							// progress, so 3 of 5 gives 60 while 4 with goal -1 gives 100. A goal
							// of 0 with progress 0 divides 0f by 0 and gives NaN, which the int
							// cast turns into 0; a positive progress over goal 0 gives Infinity,
							// cast to Integer.MAX_VALUE.
							final int percentComplete = (int)(((float)progress/goal) * 100);
				
							if(DalApplication.DEBUG) { String message = "percentComplete: " + percentComplete; }
							// The checkbox is only redrawn when the percent actually changes,
							// since showSetDetails runs again on each broadcast and query result.
							if(incentiveProgressImageView.getPercentComplete() != percentComplete) {
								// The percent complete is different from the value being displayed on-screen at this
								// time so update the value
								incentiveProgressImageView.setPercentComplete(percentComplete);
								incentiveProgressImageView.refreshProgress();
							}
						}
					}
				}
			}
		}
		
		setTextOrHide(setInfoTextView, setInfo);
		
		int downloadTextResId = R.string.download;
		boolean downloadEnabled = true;
		
		if(owned) {
			// Currently owned
			List<String> downloadedPackNames = StickerStore.getDownloadedSetIds(this);
			// Owned sets already stored, or with a service run in progress, cannot be downloaded
			// again.
			if(downloadedPackNames.contains(stickerSet.getId()) || StickerSetService.isActive(stickerSet.getId(), null)) {
				// The sticker set is already downloaded or is currently being downloaded so disable the download button
				downloadEnabled = false;
			}
		} else {
			// Not owned
			if(price > 0) {
				// There is a price so use "Purchase"
				downloadTextResId = R.string.purchase;
			}
			
			// A locked set cannot be downloaded yet
			if(isLocked != null && isLocked) {
				downloadEnabled = false;
			}
		}
		downloadButton.setText(downloadTextResId);
		downloadButton.setEnabled(downloadEnabled);
		
		// Associate the sticker set with the button so that the listener can access it
		downloadButton.setTag(stickerSet);
		downloadButton.setOnClickListener(this);
		
		if(StickerSetService.isActive(stickerSet.getId(), null)) {
			// The sticker set is currently being downloaded/unpacked so show the progress bar
			setDownloadProgressBar.setVisibility(View.VISIBLE);
		} else {
			setDownloadProgressBar.setVisibility(View.GONE);
		}
		
		// Description
		setTextOrHide(setDescriptionTextView, stickerSet.getDescription());
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.downloadButton) {
			CharSequence text = ((Button)v).getText();
			DalStickerSet stickerSet = (DalStickerSet)v.getTag(); // the data
			startDownload(text, stickerSet);
		}
	}
	
	/**
	 * Kicks off the download of a given sticker set
	 * @param intentText display text of the button that started the download
	 * @param stickerSet the sticker set to download
	 */
	private void startDownload(CharSequence intentText, DalStickerSet stickerSet) {
		if(!NetworkStateMonitor.isNetworkAvailable(this)) {
			Toast.makeText(this, R.string.no_network_available_msg, Toast.LENGTH_SHORT).show();
			return;	
		}
		boolean owned = stickerSet.isOwned();
		int price = stickerSet.getPrice();
		boolean purchaseFirst = true;
		String alertMsg = null;
		
		if(!owned) {
			// Not owned at this time
			if(price > 0) {
				// There is a price
				// Confirm if user is sure he wants to 'Purchase'
				String setName = (stickerSet.getName() == null) ? "" : stickerSet.getName();
				String setPrice = DalAccount.amountFormat.format((double)price/100);
				// The plural suffix is empty only for a price of exactly 100, i.e. an amount of
				// one.
				String plural = (price != 100) ? "s" : "";
				alertMsg = String.format(getString(R.string.sticker_set_purchase_confirmation_msg), setName, setPrice, plural);
			} 
		} else {
			purchaseFirst = false;
		}
		
		String stickerSetId = stickerSet.getId();
		// Owned sets and unowned free sets go straight to the service; only priced unowned sets
		// need confirmation. purchase_first is false only for owned sets.
		if(alertMsg == null) {
			// No need for a confirmation
			Button downloadButton = (Button)findViewById(R.id.downloadButton);
			ProgressBar downloadProgressBar = (ProgressBar)findViewById(R.id.setDownloadProgressBar);
			downloadButton.setEnabled(false);
			downloadProgressBar.setVisibility(View.VISIBLE);
		
			// Launch a service to purchase and download the set. Calls happen asynchronously.
			Intent purchaseAndDownloadServiceIntent = new Intent(this, StickerSetService.class);
			purchaseAndDownloadServiceIntent.putExtra("sticker_set", stickerSetId);
			purchaseAndDownloadServiceIntent.putExtra("purchase_first", purchaseFirst); // should the purchase command be executed first?
			ServiceLauncher.startServiceSafely(this, purchaseAndDownloadServiceIntent);
		} else {
			// A confirmation has to be made first before allowing the user to continue
			String answerTag = stickerSetId;
			ConfirmationDialogFragment f = ConfirmationDialogFragment.newStringInstance(ConfirmationType.PURCHASE_STICKER_PACK, answerTag, alertMsg);
			f.show(getSupportFragmentManager(), "confirmation_dialog_fragment");
		}		
	}
	
	/**
	 * Returns a suitable text value for an incentive in a sentence pattern "buy now and get this incentive..."
	 * @param stickerSet the sticker set whose incentive's text should be returned
	 * @return such a text description of the incentive
	 */
	private String getIncentiveText(DalStickerSet stickerSet) {
		DalIncentive incentive = stickerSet.getIncentive();
		// Returns "?" without an incentive, the hidden reward text for hidden incentives, and an
		// empty string for a missing description.
		return incentive == null ? "?" : (incentive.isHidden() ? getString(R.string.hidden_dii_reward) : (incentive.getDescription() == null ? "" : incentive.getDescription()));
	}
	
	/**
	 * Loads and sets a properly cropped preview for the current sticker set on the setPreviewImageView
	 * @param stickerSetId the id of the sticker set whose preview will be loaded
	 */
	private void loadPreview(String stickerSetId) {
		final ImageView previewImageView = (ImageView)findViewById(R.id.setPreviewImageView);
		final ProgressBar previewProgressBar = (ProgressBar)findViewById(R.id.setPreviewProgressBar);
		DisplayImageOptions.Builder displayOptions = new DisplayImageOptions.Builder();
		displayOptions.cacheInMemory(false);
		displayOptions.cacheOnDisk(false);
		displayOptions.bitmapConfig(Bitmap.Config.RGB_565);
		// Views wider than 600 px keep the bitmap unscaled; narrower ones get EXACTLY scaling, so
		// decoding matches the view size.
		if(previewImageView.getWidth() > 600) {
			displayOptions.imageScaleType(ImageScaleType.NONE);
		} else {
			displayOptions.imageScaleType(ImageScaleType.EXACTLY);
		}
		String previewUrl = StickerDownloader.buildStickerUrl(stickerSetId, "preview.png");
		if(previewUrl != null) {
			ImageLoader.getInstance().displayImage(previewUrl, previewImageView, displayOptions.build(), new SimpleImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					previewProgressBar.setVisibility(View.VISIBLE);
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					previewProgressBar.setVisibility(View.GONE);

					if(view != null && view.getLayoutParams() != null) {
						if(DalApplication.DEBUG) { String message = "onLoadingComplete() - setPreviewImageView width: " + view.getWidth() + ", height: " + view.getHeight(); }
						if(DalApplication.DEBUG) { String message = "onLoadingComplete() - setPreviewImageView layout width: " + view.getLayoutParams().width + ", layout height: " + view.getLayoutParams().height; }

						if(DalApplication.DEBUG) { String message = "onLoadingComplete() - loaded bitmap width: " + loadedImage.getWidth() + ", height: " + loadedImage.getHeight(); }

						// Do some cropping based on measures
						if(view.getWidth() > 0) {
							// Adjust the view's height to match the bitmap's aspect ratio
							int previewHeight = view.getWidth() * loadedImage.getHeight() / loadedImage.getWidth();
							view.getLayoutParams().height = previewHeight;
							if(DalApplication.DEBUG) { String message = "onLoadingComplete() - new calculated height for setPreviewImageView: " + previewHeight; }
						}
					}
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					if(DalApplication.DEBUG) { String message = "onLoadingFailed() - Failed to load preview image. Reason: " + failReason.getType(); }
					previewProgressBar.setVisibility(View.GONE);

					if(view != null && view.getLayoutParams() != null) {
						// Assign a default height of 150 to set the height
						view.getLayoutParams().height = 150; 
					} 

					Toast.makeText(StickerSetDetailsActivity.this, R.string.sticker_set_preview_error, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}
	
	private void setTextOrHide(TextView tv, String text) {
		setFormattedTextOrHide(tv, text, false);
	}
	
	private void setFormattedTextOrHide(TextView tv, String text, boolean format) {		
		if(TextUtils.isEmpty(text)) {
			// It is a null or empty string
			tv.setVisibility(View.GONE);
		} else {
			tv.setVisibility(View.VISIBLE);
			if(format) {
				EmojiSpans.setEmojiText(this, tv, text);
			} else {
				tv.setText(text);
			}
		}
	}

	@Override
	public Intent getParentActivityIntent() {
		Intent parentActivityIntent = createParentActivityIntent();
		return parentActivityIntent != null ? parentActivityIntent : super.getParentActivityIntent();
	}

	@Override
	public Intent getSupportParentActivityIntent() {
		Intent parentActivityIntent = createParentActivityIntent();
		return parentActivityIntent != null ? parentActivityIntent : super.getSupportParentActivityIntent();
	}

	public Intent createParentActivityIntent() {
		// The parent class comes from the launching intent; when absent or not found, null lets
		// the callers fall back to the default parent.
		Intent intent = getIntent();
		String parentActivityClassName = intent.getStringExtra("parent_class_name");
		if(DalApplication.DEBUG) { String message = "createParentActivityIntent() - parentClassName: " + (parentActivityClassName == null ? "non specified" : parentActivityClassName); }
		if(parentActivityClassName != null) {
			// A parent activity class name has been specified
			try {
				return new Intent(this, Class.forName(parentActivityClassName));
			} catch (ClassNotFoundException e) {
				if(DalApplication.DEBUG) { String message = "createParentActivityIntent() - " + e; }
			}
		}
		return null;
	}

	@Override
	public void onWebQueryCancelled() {
		// Nothing to do here
	}

	@Override
	public void onWebQueryResult(String queryTag, QueryResult queryResult) {
		// Remove the query task fragment as its work is now done
		// NUANCE: The query task fragment was created using the support fragment manager so, it must also
		// be removed by using the support fragment manager
		FragmentManager fm = getSupportFragmentManager();
		WebQueryTaskFragment taskFragment = (WebQueryTaskFragment) fm.findFragmentByTag(queryTag);
		if (taskFragment != null) {
			FragmentTransaction ft = fm.beginTransaction();
			ft.remove(taskFragment);
			ft.commit();
		}

		if (WebQueryResponse.SUCCESS.equals(queryResult.response)) {
			// A successful response was returned
			DalStickerSet retrievedStickerSet = (DalStickerSet)queryResult.data;
			if (retrievedStickerSet != null) {
				// A non-null DalStickerSet was obtained 
				
				// Update our existing stickerSet reference with it, and update the detail view
				this.stickerSet = retrievedStickerSet;
				showSetDetails(retrievedStickerSet);
				
				// Set the returned DalStickerSet 
				Intent intent = getIntent();
				if(intent != null) {
					// Update the intent's extras
					intent.putExtra("sticker_set", retrievedStickerSet);
				}				
			}
		} else {
			Toast.makeText(this, R.string.error_try_again, Toast.LENGTH_SHORT).show();
		}

	}

	@Override
	public void onConfirmClick(DialogFragment bf, ConfirmationType confType, Object data, Object msg) {
		if(DalApplication.DEBUG) {
			String message = "onConfirmClick() - confType: " + confType + " msg: " + msg + " data: " + data;
		}
		super.onConfirmClick(bf, confType, data, msg);
		
		// Button and progress are updated only for purchase confirmations.
		if(confType == ConfirmationType.PURCHASE_STICKER_PACK) {
			Button downloadButton = (Button)findViewById(R.id.downloadButton);
			ProgressBar downloadProgressBar = (ProgressBar)findViewById(R.id.setDownloadProgressBar);
			downloadButton.setEnabled(false);
			downloadProgressBar.setVisibility(View.VISIBLE);
		}
	}
	
	public void onAccountUpdated() {
		// Nothing to update here
	}

}
