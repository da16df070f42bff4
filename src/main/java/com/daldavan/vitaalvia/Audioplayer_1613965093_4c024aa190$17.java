package com.daldavan.vitaalvia;

/**
 * Fills the owner's info fields from tag data and shows dialog 2 in place of dialog 3.
 */
final class Audioplayer_1613965093_4c024aa190$17 implements TagInfoListener {

    final Audioplayer_1613965093_4c024aa190 owner;

    final AudioItem item;

    Audioplayer_1613965093_4c024aa190$17(final Audioplayer_1613965093_4c024aa190 owner,
                                    final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTagInfo(final TagInfo tagInfoData) {
        owner.removeDialog(3);

        Audioplayer_1613965093_4c024aa190.access$5300(owner);

        owner.infoTitle = item.title;
        // Without tag data, the tag fields are blanked rather than keeping values from an earlier
        // item.
        if (tagInfoData != null) {
            owner.infoArtist = tagInfoData.artist;
            owner.infoAlbum = tagInfoData.album;
            owner.infoGenre = tagInfoData.genre;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        // Neither branch supplies a comment, so it is always cleared.
        owner.infoComment = "";
        owner.infoLocation = item.location;

        Audioplayer_1613965093_4c024aa190.access$5100(owner);

        owner.infoShown = true;

        Audioplayer_1613965093_4c024aa190.access$5500(owner);

        owner.showDialog(2);
    }
}
