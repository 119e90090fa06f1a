/*
 * Supplies rows for a list of promo credits, using two row layouts. A credit with no sticker set
 * id gets a coin row that shows the amount, and any other credit gets a sticker row with a tinted
 * icon. getView inflates the layout for the row's type, caches the looked-up views in a holder
 * stored as the view's tag, and on reuse reads that holder back. Because getItemViewType reports
 * the same type split, a recycled view always matches its row's type. Date and description are
 * filled the same way for both types.
 */
package com.ixvaza.android.promos.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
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
import com.ixvaza.android.model.DalAccount;
import com.ixvaza.android.model.PromoCredit;
import com.ixvaza.android.ui.util.UiUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HistoryAdapter extends BaseAdapter {

  private Context context;
  private List<PromoCredit> items;
  /**
   * Tinted once on first use and then shared by every sticker row.
   */
  private Drawable stickerIcon;

  public HistoryAdapter( Context context ){
    this.context = context;
    items = new ArrayList<PromoCredit>();
  }

  /**
   * The list is kept by reference, so addItems and clear change the caller's list too.
   */
  public HistoryAdapter( Context context, List<PromoCredit> items ){
    this.context = context;
    this.items = items;
  }

  @Override
  public int getViewTypeCount(){
    // Must stay equal to the number of distinct values getRowType can return, which are 0 and 1.
    return 2;
  }

  @Override
  public int getItemViewType( int position ){
    // -1 equals AdapterView.ITEM_VIEW_TYPE_IGNORE, so an out-of-range position is not recycled.
    if( position >= 0 && position < items.size() )
      return getRowType( items.get(position) );
    else
      return -1;
  }

  /**
   * TextUtils.isEmpty treats null and "" alike, so both give the coin type 0.
   */
  private int getRowType( PromoCredit credit ){
    return TextUtils.isEmpty(credit.getStickerSetId())? 0 : 1;
  }

  public void addItems( List<PromoCredit> newItems ){
    items.addAll( newItems );
    notifyDataSetChanged();
  }

  public List<PromoCredit> getItems(){
    return items;
  }


  public void clear(){
    items.clear();
    notifyDataSetChanged();
  }

  @Override
  public int getCount(){
    return items.size();
  }

  @Override
  public Object getItem( int position ){
    if( position >= 0 && position < items.size() )
      return items.get( position );
    else
      return null;
  }

  @Override
  public long getItemId( int position ){
    // The position is the id, so ids shift after addItems or clear and are not stable.
    return position;
  }

  private static abstract class RowViewHolder {
    TextView dateText;
    TextView descriptionText;
  }

  private static class CoinViewHolder extends RowViewHolder {
    TextView amountText;
  }

  private static class StickerViewHolder extends RowViewHolder {
    ImageView icon;
  }

  @Override
  public View getView( int position, View convertView, ViewGroup parent ) {
    PromoCredit promoCredit = (PromoCredit) getItem( position );
    if( promoCredit == null )
      return convertView;
    int rowType = getRowType(promoCredit);
    RowViewHolder viewHolder = null;
    // A new view is inflated only when there is nothing to recycle; otherwise the holder cached in
    // the tag is reused. The casts below depend on the recycled view having the same type.
    if ( convertView == null ) {
      if( rowType == 0 ){
        LayoutInflater inflater = LayoutInflater.from( context );
        convertView = inflater.inflate( R.layout.history_row_coin, parent, false );
        viewHolder = new CoinViewHolder();
        CoinViewHolder holder = (CoinViewHolder) viewHolder;
        holder.amountText = (TextView) convertView.
          findViewById( R.id.amountTextView );
        // Hidden once at inflation; nothing in this adapter shows it again, so recycled coin rows
        // keep it hidden.
        convertView.findViewById( R.id.debitArrowImageView ).setVisibility( View.GONE );
      }else{
        LayoutInflater inflater = LayoutInflater.from( context );
        convertView = inflater.inflate( R.layout.history_row_sticker, parent, false );
        viewHolder = new StickerViewHolder();
        StickerViewHolder holder = (StickerViewHolder) viewHolder;
        holder.icon = (ImageView) convertView.findViewById( R.id.stickerStoreIconImageView );
      }
      viewHolder.dateText = (TextView) convertView.
        findViewById( R.id.dateTextView );
      viewHolder.descriptionText = (TextView) convertView.
        findViewById( R.id.descriptionTextView );
      convertView.setTag( viewHolder );
    } else {
      viewHolder = (RowViewHolder) convertView.getTag();
    }
    if( rowType == 0 ){
    	// The credit count is divided by 100 before amountFormat is applied, so 1250 becomes 12.5
    	// and then gets the " Ð" suffix.
    	String formatedAmount =
        DalAccount.amountFormat.format( (double) promoCredit.getCredits() /
        (double) 100 ) + " Ð";
      EmojiSpans.setEmojiText( context, ((CoinViewHolder) viewHolder).amountText, formatedAmount );
    }else if( rowType == 1 ){
      if( stickerIcon == null ){
        int color = ContextCompat.getColor( context, R.color.dal_dark_main );
        Drawable drawable = ContextCompat.getDrawable( context, R.drawable.ic_sticker_store );
        stickerIcon = UiUtils.tint( drawable, color );
      }
      ((StickerViewHolder) viewHolder).icon.
        setImageDrawable( stickerIcon );
    }
    // appliedOn is read as seconds and scaled to milliseconds, so "1500" becomes 1500000. A
    // non-numeric or null value makes Long.parseLong throw NumberFormatException, and the row then
    // shows the current time.
    long appliedTime = System.currentTimeMillis();
    try{
      appliedTime = Long.parseLong( promoCredit.getAppliedOn() );
      appliedTime *= 1000;
    } catch ( NumberFormatException e ) {
      // Not a number: keep the current time.
    }
  	String dateStr = DateFormat.getLongDateFormat(context).format(new Date(appliedTime));
  	viewHolder.dateText.setText( dateStr );
  	// A null description is shown as an empty string, which also clears any text left in a
  	// recycled row.
  	String description = promoCredit.getDescription() == null? "" : promoCredit.getDescription();
  	viewHolder.descriptionText.setText( description );
    return convertView;
  }

}
