package com.daldavan.vitaalvia;

/**
 * Shows dialog 2 with only the item's title and location, with every tag field blank. Unlike the
 * tag listener, access$5500 runs before the fields are set.
 */
final class Audioplayer_1613965093_4c024aa190$18 implements Runnable {

    final Audioplayer_1613965093_4c024aa190 owner;

    final AudioItem item;

    Audioplayer_1613965093_4c024aa190$18(final Audioplayer_1613965093_4c024aa190 owner,
                                    final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);

        Audioplayer_1613965093_4c024aa190.access$5300(owner);

        Audioplayer_1613965093_4c024aa190.access$5500(owner);

        owner.infoTitle = item.title;

        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoLocation = item.location;

        Audioplayer_1613965093_4c024aa190.access$5100(owner);

        owner.infoShown = true;
        owner.showDialog(2);
    }
}
