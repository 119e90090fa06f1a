/*
 * Pairs a Promoted value with a list of DalStickerSet objects; both are set only by the
 * constructor, which keeps the given list itself, so later changes to it show through
 * getStickerSets.
 */
package com.ixvaza.android.model;

import java.util.List;

public class PromotedStickers {

    public PromotedStickers(Promoted promoted, List<DalStickerSet> dalList) {
        mPromoted = promoted;
        mSetList = dalList;
    }

    public List<DalStickerSet> getStickerSets() {
        return mSetList;
    }

    public Promoted getPromoted() {
        return mPromoted;
    }

    @Override
    public String toString() {
        return new StringBuilder()
                .append("\nmDalPromoted: ").append(mPromoted)
                .append("\nmDalSetList:  ").append(mSetList)
                .toString();
    }

    private Promoted mPromoted;
    private List<DalStickerSet> mSetList;
}
