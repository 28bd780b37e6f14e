package com.brabevia.coversongsofjflo;

final class Audio440064$18 implements Runnable {
   final Audio440064 this$0;
   final AudioItem val$item;

   Audio440064$18(Audio440064 activity, AudioItem item) {
      super();
      this.this$0 = activity;
      this.val$item = item;
   }

   @Override
   public final void run() {
      // Fallback that opens the info dialog with only the item's title and description.
      this.this$0.removeDialog(3);
      Audio440064.clearPendingTrackInfo(this.this$0);
      Audio440064.resetTrackInfoState(this.this$0);
      this.this$0.trackInfoTitle = this.val$item.title;
      // Every tag field is blanked so nothing from an earlier track is shown.
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      Audio440064.refreshTrackInfoViews(this.this$0);
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
