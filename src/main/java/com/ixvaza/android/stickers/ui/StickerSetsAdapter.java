/*
 * Feeds a ListView with sticker-set rows, inflating one row layout and reusing it through a
 * ViewHolder kept in the view's tag. The adapter works on the list reference it is given and hands
 * the same instance out from getItems. appendSets and setItems change that list in place and then
 * redraw. updateOwnedState brings each set's owned flag in line with a list of OwnedSet. getView
 * draws the icon through Universal Image Loader, a new-set badge, a lock icon, the name and brief,
 * and either a status icon or a price, chosen from the owned, locked and price values and the IDs
 * of downloaded sets.
 */
package com.ixvaza.android.stickers.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvaza.android.R;
import com.ixvaza.android.chat.ui.EmojiSpans;
import com.ixvaza.android.http.StickerDownloader;
import com.ixvaza.android.model.DalAccount;
import com.ixvaza.android.model.DalStickerSet;
import com.ixvaza.android.stickers.OwnedSet;
import com.ixvaza.android.stickers.StickerStore;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;

public class StickerSetsAdapter extends BaseAdapter {
    
    /**
     * This is the caller's list, not a copy, so changes made here are seen by whoever passed it
     * in, and the other way round.
     */
    private List<DalStickerSet> stickers;
    private Context context;
    
    private DisplayImageOptions displayOptions;
    
    public StickerSetsAdapter(Context context) {
        this.init(context, new ArrayList<DalStickerSet>());
    }
    
    public StickerSetsAdapter(Context context, List<DalStickerSet> sets) {
        this.init(context, sets);
    }
    
    /**
     * The placeholder is transparent while loading, for an empty URI and on failure. Icons are
     * cached in memory and on disk and decoded as RGB_565, at two bytes per pixel with no alpha.
     */
    private void init(Context context, List<DalStickerSet> sets) {
        this.context = context;
        stickers = sets;
        
        DisplayImageOptions.Builder displayOptsBuilder = new DisplayImageOptions.Builder();
        displayOptsBuilder.showImageOnLoading(R.color.transparent);
        displayOptsBuilder.showImageForEmptyUri(R.color.transparent);
        displayOptsBuilder.showImageOnFail(R.color.transparent);
        displayOptsBuilder.cacheInMemory(true);
        displayOptsBuilder.cacheOnDisk(true);
        displayOptsBuilder.imageScaleType(ImageScaleType.EXACTLY);
        displayOptsBuilder.bitmapConfig(Bitmap.Config.RGB_565);
        displayOptions = displayOptsBuilder.build();
    }
    
    public void appendSets(List<DalStickerSet> sets) {
        stickers.addAll(sets);
        notifyDataSetChanged();
    }
    
    public List<DalStickerSet> getItems() {
        return stickers;
    }
    
    /**
     * Replaces the rows with the given sets, keeping the same list instance so that a list shared
     * with a retained data fragment or a DynamicListView sees them too.
     */
    public void setItems(List<DalStickerSet> sets) {
        // When the same list is passed in, clearing it first would also empty the source before
        // addAll, leaving no rows. The check skips the copy, and the adapter only redraws.
        if (sets != stickers) {
            stickers.clear();
            stickers.addAll(sets);
        }
        notifyDataSetChanged();
    }
    
    /**
     * Sets are matched by ID. A set marked owned with no OwnedSet becomes unowned, and an unowned
     * set with a match becomes owned. The list is redrawn only if some flag changed.
     */
    public void updateOwnedState(List<OwnedSet> ownedSets) {
        boolean changed = false;
        for (DalStickerSet set : stickers) {
            OwnedSet ownedSet = StickerStore.findOwnedSet(set.getId(), ownedSets);
            if (set.isOwned() && ownedSet == null) {
                set.setOwned(false);
                changed = true;
            } else if (!set.isOwned() && ownedSet != null) {
                set.setOwned(true);
                changed = true;
            }
        }
        if (changed) {
            notifyDataSetChanged();
        }
    }
    
    @Override
    public int getCount() {
        return stickers.size();
    }

    @Override
    public Object getItem(int position) {
        // A position out of range gives null instead of an exception. getView reads the list
        // directly.
        if (position >= 0 && position < stickers.size()) {
            return stickers.get(position);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        // The ID is the row position, so it does not follow a set when the list changes.
        return position;
    }
    
    @Override
    public int getViewTypeCount() {
        return 1; // each list row here has same view type 
    }
    
    @Override
    public int getItemViewType(int position) {
        return 0; // each list row here has same view type
    }

    private static class ViewHolder {
        ImageView iconView;
        ImageView newBadgeView;
        ImageView lockView;
        TextView nameView;
        TextView briefView;
        ImageView statusView;
        TextView priceView;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder holder = null;
        // A new row looks up its child views once and stores them in the tag. A recycled row takes
        // the holder back from its tag.
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(R.layout.sticker_sets_row, parent, false);            
            holder = new ViewHolder();
            holder.iconView = (ImageView) view.findViewById(R.id.setIconImageView);
            holder.newBadgeView = (ImageView) view.findViewById(R.id.newSetBadgeImageView);
            holder.lockView = (ImageView) view.findViewById(R.id.setLockImageView);
            holder.nameView = (TextView) view.findViewById(R.id.nameTextView);
            holder.briefView = (TextView) view.findViewById(R.id.briefTextView);
            holder.statusView = (ImageView) view.findViewById(R.id.statusImageView);
            holder.priceView = (TextView) view.findViewById(R.id.priceTextView);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        
        DalStickerSet set = stickers.get(position);
        
        String iconUrl = StickerDownloader.buildStickerUrl(set.getId(), "icon_store.png");
        if (iconUrl != null) {
            ImageLoader.getInstance().displayImage(iconUrl, holder.iconView, displayOptions);
        }
        
        if (set.isNew()) {
            holder.newBadgeView.setVisibility(View.VISIBLE);
        } else {
            holder.newBadgeView.setVisibility(View.GONE);
        }
        
        boolean isOwned = set.isOwned();
        // The locked value has three states: null hides the lock icon, while true and false show
        // it.
        Boolean isLocked = set.getLocked();
        
        // These local codes pick what shows at the end of the row: a checkmark, a download icon, a
        // price, or nothing.
        int statusUnDefined = 0;
        int statusDownload = 1;
        int statusOwned = 2;
        int statusFree = 3;
        int status = statusUnDefined;
        
        if (isLocked == null) {
            // neither locked or unlocked
            holder.lockView.setVisibility(View.GONE);
            // The drawable is cleared so that a recycled row does not keep the icon of the set it
            // showed before.
            holder.lockView.setImageDrawable(null);
        } else {
            holder.lockView.setVisibility(View.VISIBLE);
            // An owned set always shows as unlocked, even when its locked value is true.
            if (isOwned || !isLocked) {
                // unlocked
                holder.lockView.setImageResource(R.drawable.ic_unlocked_sticker_set);
            } else {
                // locked
                holder.lockView.setImageResource(R.drawable.ic_locked_sticker_set);
            }
        }
        
        String name = set.getName() != null ? set.getName() : "";
        holder.nameView.setText(name);
        
        String brief = set.getBrief() != null ? set.getBrief() : "";
        holder.briefView.setText(brief);
        
        // An owned set shows the download icon until its ID is among the downloaded set IDs, and
        // then the checkmark. A locked set that is not owned shows nothing. Otherwise the price
        // decides: below 0 shows nothing, 0 shows the download icon, and above 0 shows the price.
        if (isOwned) {
            // unlocked and owned
            status = !StickerStore.getDownloadedSetIds(this.context).contains(set.getId()) ? statusDownload : statusOwned;
        } else if (isLocked != null && isLocked) {
            // locked and unavailable
            status = statusUnDefined;
        } else {
            int setPrice = set.getPrice();
            if (setPrice < 0) {
                status = statusUnDefined;
            } else if (setPrice == 0) {
                //unlocked and free
                status = statusDownload;
            } else {
                status = statusFree;
            }
        }
                
        if (status == statusOwned) {
            holder.statusView.setImageResource(R.drawable.ic_checkmark_sticker_set);
            holder.statusView.setVisibility(View.VISIBLE);
            holder.priceView.setVisibility(View.GONE);
        } else if (status == statusDownload) {
            holder.statusView.setImageResource(R.drawable.ic_download_sticker_set);
            holder.statusView.setVisibility(View.VISIBLE);
            holder.priceView.setVisibility(View.GONE);
        } else if (status == statusFree) {
            holder.statusView.setVisibility(View.GONE);
            holder.priceView.setVisibility(View.VISIBLE);
            // The price is stored in hundredths. For example, 1250 becomes 12.5, is formatted with
            // DalAccount.amountFormat and gets " Ð" appended, and is set through EmojiSpans.
            double price = set.getPrice(); // hundredths of Ð
            price /= 100.0;
            String priceText = DalAccount.amountFormat.format(price) + " \u00D0";
            EmojiSpans.setEmojiText(this.context, holder.priceView, priceText);
        } else {
            // INVISIBLE, unlike GONE, keeps the icon's space in the row layout.
            holder.statusView.setVisibility(View.INVISIBLE);
            holder.priceView.setVisibility(View.GONE);
        }
        
        return view;
    }
}
