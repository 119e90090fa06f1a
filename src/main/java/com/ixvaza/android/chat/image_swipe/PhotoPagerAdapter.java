package com.ixvaza.android.chat.image_swipe;

import android.database.Cursor;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.ixvaza.android.DalApplication;
import com.ixvaza.android.chat.ChatDatabaseHelper;

/**
 * Pager adapter that creates a PhotoFragment for each photo message
 * record of a cursor.
 */
public class PhotoPagerAdapter extends FragmentStatePagerAdapter {
    private Cursor cursor;

    PhotoPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if(DalApplication.DEBUG) {
            String message = "Removing item #" + position + ": f=" + object + " v=" + ((Fragment) object).getView();
        }
        super.destroyItem(container, position, object);
    }

    /**
     * @return int value corresponding to number of elements in cursor
     */
    @Override
    public int getCount() {

        if (cursor == null) {

            return 0;
        }
        return cursor.getCount();
    }

    /**
     * Returns position of object to caller
     * @param object object to check position of
     * @return position of Object in parent container
     */
    @Override
    public int getItemPosition(Object object) {

        // Pages whose load was aborted report POSITION_NONE, so notifyDataSetChanged recreates
        // them and the bitmap is loaded again.
        if(object instanceof PhotoFragment && ((PhotoFragment) object).isLoadAborted()) {
            return POSITION_NONE;
        } else {
            return POSITION_UNCHANGED;
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if(DalApplication.DEBUG) {
            String message = "Adding item #" + position;
        }
        return super.instantiateItem(container, position);
    }

    /**
     * Returns a Fragment that displays a single photo
     * based on its position in a Cursor
     * @param position position of desired photo to get
     * @return PhotoFragment object containing the image
     */
    @Override
    public Fragment getItem(int position) {

        if(DalApplication.DEBUG) {
            String message = "getItem() called with position " + position;
        }
        // Returning null is only reached without a cursor, where the count is 0 and no page is
        // requested.
        if (cursor == null) return null;

        cursor.moveToPosition(position);

        /*
         * Create and use parcel to store info
         * about message record upon constructing PhotoFragment
         * object for display
         */
        int columnIndex;
        Long msgId;
        int incoming;
        String msg;
        Long deliveryTime;
        String photoLocation;

        columnIndex = cursor.getColumnIndexOrThrow("_id");
        msgId = cursor.getLong(columnIndex);

        columnIndex = cursor.getColumnIndexOrThrow("incoming");
        incoming = cursor.getInt(columnIndex);

        // get message text
        msg = ChatDatabaseHelper.getMessageText(cursor);

        // Check for delivery time
        columnIndex = cursor.getColumnIndexOrThrow("delivery_time");
        // A null delivery time becomes 0, which is never the -1 that keeps a photo pending.
        deliveryTime = (!cursor.isNull(columnIndex)) ? cursor.getLong(columnIndex) : 0;

        columnIndex = cursor.getColumnIndexOrThrow("var2");
        photoLocation = cursor.getString(columnIndex);

        // Generate parcel instance with desired data
        PhotoInfoParcel photoInfoParcel = new PhotoInfoParcel();
        photoInfoParcel.setMessageId(msgId);
        photoInfoParcel.setIncoming(incoming);
        photoInfoParcel.setMsgText(msg);
        photoInfoParcel.setDeliveryTime(deliveryTime);
        photoInfoParcel.setPhotoLocation(photoLocation);

        // Store parcel within Bundle and return newly instantiated PhotoFragment object
        Bundle args = new Bundle();
        args.putParcelable("photo_message", photoInfoParcel);

        return PhotoFragment.newInstance(args);
    }

    /**
     * When the given cursor is new, i.e. when a slightly different
     * set of photos is loaded, this changes the instance used and
     * frees the old cursor.
     * @param c Cursor containing new set of photos
     */
    public void swapCursor(Cursor c) {
        // Swapping in the same cursor must not close it, since it is still in use.
        if (cursor == c) {
            return;
        }
        if(cursor != null) {
            // The previous cursor is closed here; it must not be used after this, even by the
            // retained data fragment.
            cursor.close();
        }
        cursor = c;
        // Notifies the pager that the data changed, so getItemPosition is consulted for each page.
        notifyDataSetChanged();
    }

    public boolean isEmpty() {
        return getCount() == 0;
    }

    PhotoPagerAdapter(FragmentManager fm, Cursor cursor) {
        super(fm);
        this.cursor = cursor;
    }


}
