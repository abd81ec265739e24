package com.velrano.bdounIka3;

final class Audio142431$18 implements Runnable {
    final Audio142431 outer;
    final AudioItem item;
    
    Audio142431$18 (final Audio142431 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void run () {
        outer.removeDialog(3);
        outer.clearInfo();
        // Called before the fields below are filled, unlike the InfoListener variant, which calls
        // it last.
        outer.saveTrackInfoDialogState ();
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoShoutcast = "";
        outer.infoDescription = item.description;
        outer.playTrackInfoNotification ();
        outer.showingTrackInfo = true;
        outer.showDialog (2);
    }
}
