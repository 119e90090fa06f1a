/*
 * Abstract base for rows in a sectioned contact list. It stores an ID and a screen name, and
 * neither is ever null because the constructor turns null into an empty string. Subclasses supply
 * the view type, row binding, favourites, phone numbers, and the open and options actions.
 */
package com.ixvaza.android.contacts;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvaza.android.contacts.ui.SectionedContactsAdapter;

import java.io.Serializable;
import java.util.ArrayList;

public abstract class Contact implements Serializable, SectionedContactsAdapter.ListRow {

    /**
     * Holds a row's text views, so subclasses can tag a recycled row with it instead of looking
     * the views up again.
     */
    static class ViewHolder {
        TextView nameView;
        TextView infoView;
    }

    private static final long serialVersionUID = -6460862528398793944L;

    private String mId;
    private String mScreenName;

    public Contact(final String id, final String screenName) {
        this.mId = id != null ? id : "";
        this.mScreenName = screenName != null ? screenName : "";
    }

    public String getId() {
        return this.mId;
    }

    public String getScreenName() {
        return this.mScreenName;
    }

    @Override
    public abstract int getViewType();

    @Override
    public abstract View bindView(Context context, View convertView, ViewGroup parent);

    public abstract void addToFavourites(Context context);
    public abstract void removeFromFavourites(Context context);

    public abstract ArrayList<String> getPhoneNumbers();

    public abstract boolean isFavourite(Context context);

    public abstract void openContact(Activity activity);

    public abstract void showOptions(Activity activity);
}
