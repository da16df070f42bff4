package com.daldavan.vitaalvia;

/**
 * Passes track info lookups for one item back to its owner.
 */
final class Audioplayer_1613965093_4c024aa190$16 implements TrackInfoFetcher.Listener {

    final Audioplayer_1613965093_4c024aa190 owner;

    final AudioItem item;

    Audioplayer_1613965093_4c024aa190$16(final Audioplayer_1613965093_4c024aa190 owner,
                                    final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo track_infos) {
        Audioplayer_1613965093_4c024aa190.access$3300(owner, item, track_infos);
    }

    @Override
    public final void onStatus(final String diag, final int max_ms) {
        // Only -3 and -1 store the diagnostic text. All other max_ms values are ignored.
        if ((max_ms == -3) || (max_ms == -1)) {
            owner.lastDiagnostic = diag;
        }
    }
}
