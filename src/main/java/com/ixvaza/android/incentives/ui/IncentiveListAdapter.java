/*
 * Adapts a list of incentives for a list view, using two row layouts. Rows with a sticker ID use
 * the sticker layout; all others use the coin layout. getRowType makes that choice for both
 * getItemViewType and getView, so a recycled row always matches its holder type. Each row view
 * keeps a ViewHolder in its tag with its looked-up child views. getView fills in the reward, the
 * badge image, the description and a progress percentage.
 */
package com.ixvaza.android.incentives.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvaza.android.DalApplication;
import com.ixvaza.android.R;
import com.ixvaza.android.chat.ui.EmojiSpans;
import com.ixvaza.android.model.DalIncentive;
import com.ixvaza.android.ui.custom.IxvazaCheckbox;
import com.ixvaza.android.ui.util.UiUtils;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class IncentiveListAdapter extends BaseAdapter {
    /**
     * Always one decimal and at most two; for example 250 points gives 2.5 → "2.5", 1234 gives
     * "12.34" and 0 gives "0.0".
     */
    private static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("0.0#");

    private List<DalIncentive> incentives;
    private Context context;

    private DisplayImageOptions imageOptions;

    /**
     * Created once on the first sticker row and shared by every sticker row after that.
     */
    private Drawable stickerIcon;

    public IncentiveListAdapter(Context context) {
        List<DalIncentive> incentives = new ArrayList<DalIncentive>();
        // Starts with an empty list that addIncentives can grow.
        init(context, incentives);
    }


    public IncentiveListAdapter(Context context, List<DalIncentive> incentives) {
        init(context, incentives);
    }


    private void init(Context context, List<DalIncentive> incentives) {
        this.context = context;
        // The given list is kept by reference, so addIncentives appends to the caller's list, and
        // outside changes show up in the adapter.
        this.incentives = incentives;

        DisplayImageOptions.Builder options = new DisplayImageOptions.Builder();
        // Rows show nothing while a badge loads, and the generic badge for an empty URL or a
        // failure.
        options.showImageOnLoading(R.color.transparent);
        options.showImageForEmptyUri(R.drawable.ic_generic_badge);
        options.showImageOnFail(R.drawable.ic_generic_badge);
        options.cacheInMemory(true);
        options.cacheOnDisk(true);
        options.imageScaleType(ImageScaleType.EXACTLY);
        options.bitmapConfig(Bitmap.Config.RGB_565);
        imageOptions = options.build();
    }


    public void addIncentives(List<DalIncentive> incentives) {
        // Appends without removing duplicates, then triggers a redraw of the list.
        this.incentives.addAll(incentives);

        // Notify any observers that the underlying data has changed
        notifyDataSetChanged();
    }


    public List<DalIncentive> getIncentives() {
        return incentives;
    }


    // BaseAdapter methods
    //

    @Override
    public int getCount() {
        return incentives.size();
    }


    @Override
    public Object getItem(int position) {
        // Out-of-range positions return null; getView then hands back the passed view unchanged.
        if(position < 0 || position >= incentives.size()) {
            return null;
        }

        return incentives.get(position);
    }


    @Override
    public long getItemId(int position) {
        // The position doubles as the ID, so IDs are not stable when the list changes.
        return position;
    }


    @Override
    public int getViewTypeCount() {
        // Must match the number of values getRowType can return, 0 and 1.
        return 2;
    }


    @Override
    public int getItemViewType(int position) {
        if(position < 0 || position >= incentives.size()) {
            // -1 matches the value AdapterView uses for view types it should not recycle.
            return -1;
        }

        DalIncentive dalIncentive = incentives.get(position);
        return getRowType(dalIncentive);
    }


    // 0 for a coin reward row, 1 for a sticker reward row
    private int getRowType(DalIncentive dalIncentive) {
        String stickerId = dalIncentive.getStickerId();
        int rowType = 0;
        // Example: sticker ID "abc" gives row type 1; a null or empty ID gives type 0.
        if(!TextUtils.isEmpty(stickerId)) {
            rowType = 1;
        }

        return rowType;
    }


    @SuppressWarnings("deprecation")
    @Override
    public View getView(int position, View itemView, ViewGroup parent) {
        final DalIncentive dalIncentive = (DalIncentive) getItem(position);
        if(dalIncentive == null) {
            return itemView;
        }

        int rowType = getRowType(dalIncentive);
        ViewHolder viewHolder;

        // Reuse the view if we can - the layouts in Rows-type collections (e.g. ListView or
        // GridView) do not change so it's fine to do so.
        // Otherwise get a new view from the layout service.
        if(itemView == null) {
            // The holder subclass matches the layout inflated here; the cast on the reward step
            // depends on this pairing.
            if(rowType == 0) {
                itemView = LayoutInflater.from(context).inflate(R.layout.incentive_list_row_coin, parent, false);
                CoinViewHolder coinViewHolder = new CoinViewHolder();
                coinViewHolder.rewardText = (TextView) itemView.findViewById(R.id.incentiveRewardTextView);
                viewHolder = coinViewHolder;
            } else {
                itemView = LayoutInflater.from(context).inflate(R.layout.incentive_list_row_sticker, parent, false);
                StickerViewHolder stickerViewHolder = new StickerViewHolder();
                stickerViewHolder.iconView = (ImageView) itemView.findViewById(R.id.incentiveRewardImageView);
                viewHolder = stickerViewHolder;
            }

            viewHolder.badgeView = (ImageView) itemView.findViewById(R.id.incentiveBadgeImageView);
            viewHolder.descriptionView = (TextView) itemView.findViewById(R.id.incentiveDescriptionTextView);
            viewHolder.progressCheckbox = (IxvazaCheckbox) itemView.findViewById(R.id.incentiveProgressImageView);

            itemView.setTag(viewHolder);
        } else {
            // A recycled view came from a row of the same type, so its tag holds the matching
            // holder subclass.
            viewHolder = (ViewHolder) itemView.getTag();
        }

        // REWARD
        if(rowType == 0) {
            String rewardText = "";
            if(dalIncentive.isHidden()) {
                rewardText = "? \u00d0";
            } else {
                // Show a coin reward
                int pnoints = dalIncentive.getPoints();
                // Negative points leave the coin reward blank.
                if(pnoints >= 0) {
                    rewardText = DECIMAL_FORMAT.format(pnoints / 100.0) + " \u00d0";
                }
            }
            EmojiSpans.setEmojiText(context, ((CoinViewHolder)viewHolder).rewardText, rewardText);
        } else if(rowType == 1) {
            if(stickerIcon == null) {
                int accentColor = androidx.core.content.ContextCompat.getColor(context, R.color.dal_dark_main);
                Drawable drawable = androidx.core.content.ContextCompat.getDrawable(context, R.drawable.ic_sticker_store);
                stickerIcon = UiUtils.tint(drawable, accentColor);
            }
            ((StickerViewHolder)viewHolder).iconView.setImageDrawable(stickerIcon);
        }

        // BADGE
        if("l".equalsIgnoreCase(dalIncentive.getType())) {
            viewHolder.badgeView.setVisibility(View.VISIBLE);

            String imageUrl = dalIncentive.getImageUrl();
            if(!TextUtils.isEmpty(imageUrl)) {
                (ImageLoader.getInstance()).displayImage(imageUrl, viewHolder.badgeView, imageOptions);
            } else {
                viewHolder.badgeView.setImageResource(R.drawable.ic_generic_badge);
            }
        } else {
            // Otherwise hide this
            viewHolder.badgeView.setVisibility(View.GONE);
        }

        // DESCRIPTION
        String description = "";
        // A hidden incentive shows a fixed placeholder string instead of its description.
        if(dalIncentive.isHidden()) {
            description = context.getString(R.string.hidden_dii_reward);
        } else if(dalIncentive.getDescription() != null) {
            description = dalIncentive.getDescription();
        }
        viewHolder.descriptionView.setText(description);

        // PROGRESS
        int percentComplete = 0;
        int progress = dalIncentive.getProgress();
        // Negative progress counts as 0, and a negative goal is treated as equal to progress.
        if(progress < 0) {
            progress = 0;
        }
        int goal = dalIncentive.getGoal();
        if(goal < 0) {
            goal = progress;
        }
        // Example: progress 2, goal 8 gives 0.25 * 100 = 25. With goal 0, progress 0 gives NaN,
        // which casts to 0, and a positive progress gives Infinity, which casts to
        // Integer.MAX_VALUE.
        percentComplete = (int) ((((float) progress) / goal) * 100);
        if(DalApplication.DEBUG) {
            String debugMessage = "percentComplete: " + percentComplete;
        }

        // Skips the redraw when a recycled row already shows this percentage.
        if(viewHolder.progressCheckbox.getPercentComplete() != percentComplete) {
            viewHolder.progressCheckbox.setPercentComplete(percentComplete);
            viewHolder.progressCheckbox.refreshProgress();
        }

        return itemView;
    }


    // Internal classes thingies...
    //


    private static abstract class ViewHolder {
        /**
         * These three views exist in both row layouts.
         */
        ImageView badgeView;
        TextView descriptionView;
        IxvazaCheckbox progressCheckbox;
    }


    private static class CoinViewHolder extends ViewHolder {
        /**
         * Only the coin layout has a reward text view.
         */
        TextView rewardText;
    }


    private static class StickerViewHolder extends ViewHolder {
        /**
         * Only the sticker layout has a reward icon.
         */
        ImageView iconView;
    }
}
