/*
 * Backs a list of applied credits, choosing one of two row layouts per entry and binding it
 * through a view holder kept as the row's tag. Every entry currently resolves to the coin layout,
 * which scales the amount from hundredths to units and adds a red or green arrow by sign. The
 * sticker branch instead shows a tinted icon that is built on first use. Both layouts fill the
 * shared date and description fields through the common holder, and callers append entries with
 * addItems, which redraws the list.
 */
package com.ixvaza.android.credits.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixvaza.android.R;
import com.ixvaza.android.chat.ui.EmojiSpans;
import com.ixvaza.android.model.AppliedCredit;
import com.ixvaza.android.model.DalAccount;
import com.ixvaza.android.ui.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class CreditHistoryAdapter extends BaseAdapter {

    private Context context;
    /**
     * The list given to the first constructor is stored by reference, so the caller and the
     * adapter share it; changes made through getItems or by the caller show only after
     * notifyDataSetChanged.
     */
    private List<AppliedCredit> items;
    /**
     * Built when the first sticker row is bound and reused for every later sticker row.
     */
    private Drawable stickerIcon;

    public CreditHistoryAdapter(Context context, List<AppliedCredit> items) {
        this.context = context;
        this.items = items;
    }

    public CreditHistoryAdapter(Context context) {
        this.context = context;
        this.items = new ArrayList<>();
    }

    public void addItems(List<AppliedCredit> items) {
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public List<AppliedCredit> getItems() {
        return items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        // Out-of-range positions yield null, which getView treats as nothing to bind.
        if(i < 0 || i >= items.size()) return null;
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the ID, so IDs shift when entries are inserted ahead of others.
        return i;
    }

    @Override
    public int getItemViewType(int position) {
        // -1 equals AdapterView.ITEM_VIEW_TYPE_IGNORE, so a view for an out-of-range position is
        // not recycled.
        if(position < 0 || position >= items.size()) return -1;
        return getViewType(items.get(position));
    }

    private int getViewType(AppliedCredit item) {
        // every entry is shown as a coin row
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        // Keeps two pools of recycled views, one per row layout in getView; every type returned
        // must stay in the range 0 to 1.
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View result = convertView;
        RowViewHolder holder;
        AppliedCredit item = (AppliedCredit) getItem(position);
        if(item == null) return result;
        int viewType = getViewType(item);
        // A new row inflates the layout for its type, fills that holder's own fields and then the
        // shared date and description fields, and stores the holder as the tag so recycled rows
        // skip findViewById.
        if(convertView == null) {
            CoinRowViewHolder coinHolder = null;
            StickerRowViewHolder stickerHolder = null;
            if(viewType == 0) {
                result = LayoutInflater.from(context).inflate(R.layout.history_row_coin, parent, false);
                holder = coinHolder = new CoinRowViewHolder();
                coinHolder.amountView = result.findViewById(R.id.amountTextView);
                coinHolder.arrowView = result.findViewById(R.id.debitArrowImageView);
            } else {
                result = LayoutInflater.from(context).inflate(R.layout.history_row_sticker, parent, false);
                holder = stickerHolder = new StickerRowViewHolder();
                stickerHolder.iconView = result.findViewById(R.id.stickerStoreIconImageView);
            }
            holder.dateView = result.findViewById(R.id.dateTextView);
            holder.descriptionView = result.findViewById(R.id.descriptionTextView);
            result.setTag(holder);
        } else {
            // A recycled view comes from the pool for the same type, so its tag holds the matching
            // holder subclass for the casts below.
            holder = (RowViewHolder) result.getTag();
        }
        if(viewType == 0) {
            // Coin
            double value = ((double) item.getAmount()) / 100.0;
            String coins = DalAccount.amountFormat.format(value);
            coins += " \u00d0";
            EmojiSpans.setEmojiText(context, ((CoinRowViewHolder) holder).amountView, coins);
            setArrowImage(value, ((CoinRowViewHolder) holder).arrowView);
        } else if(viewType == 1) {
            // Sticker
            if(stickerIcon == null) {
                int tint = ContextCompat.getColor(context, R.color.dal_dark_main);
                stickerIcon = UiUtils.tint(
                        ContextCompat.getDrawable(context, R.drawable.ic_sticker_store), tint);
            }
            ((StickerRowViewHolder) holder).iconView.setImageDrawable(stickerIcon);
        }
        long timeint = System.currentTimeMillis();
        try {
            // appliedOn holds seconds as text, and multiplying by 1000 gives the milliseconds that
            // DateFormat expects; null or non-numeric text throws NumberFormatException, so the
            // row keeps the current time.
            timeint = Long.parseLong(item.getAppliedOn()) * 1000;
        } catch(NumberFormatException e) {
            // fall back to the current time
        }
        String dateString = DateFormat.getLongDateFormat(context).format(timeint);
        holder.dateView.setText(dateString);
        String description = item.getDescription();
        // Null becomes empty text so a recycled row never keeps the previous entry's description.
        if(description == null) description = "";
        holder.descriptionView.setText(description);
        return result;
    }

    private void setArrowImage(double value, ImageView arrowView) {
        // Zero counts as a credit and gets the green arrow.
        if (value < 0) {
            arrowView.setImageResource(R.drawable.debit_arrow_red);
        } else {
            arrowView.setImageResource(R.drawable.debit_arrow_green);
        }
    }

    /**
     * Holds the views both row layouts share; each subclass adds the views for its own layout.
     */
    private static abstract class RowViewHolder {
        TextView dateView;
        TextView descriptionView;
    }

    private static class CoinRowViewHolder extends RowViewHolder {
        TextView amountView;
        ImageView arrowView;
    }

    private static class StickerRowViewHolder extends RowViewHolder {
        ImageView iconView;
    }
}
