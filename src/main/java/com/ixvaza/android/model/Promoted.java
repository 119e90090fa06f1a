package com.ixvaza.android.model;

/**
 * The promotion shown on top of a sticker list: a banner image and the sticker set it leads to.
 */
public class Promoted {

    public String getImageUrl() {
        return mImageUrl;
    }

    public String getStickerSetId() {
        return mStickerSetId;
    }

    public void setImageUrl(String imageUrl) {
        mImageUrl = imageUrl;
    }

    public void setStickerSetId(String stickerSetId) {
        mStickerSetId = stickerSetId;
    }

    @Override
    public String toString() {
        // Each field starts its own line, for log output.
        return new StringBuilder()
                .append("\nmImageUrl:     ").append(mImageUrl)
                .append("\nmStickerSetId: ").append(mStickerSetId)
                .toString();
    }

    /**
     * Both stay null until set; toString then shows "null".
     */
    private String mImageUrl;
    private String mStickerSetId;
}
