package com.brabevia.coversongsofjflo;

final class Audio440064$17 implements TrackTagsListener {
   final Audio440064 this$0;
   final AudioItem val$item;

   Audio440064$17(Audio440064 activity, AudioItem item) {
      super();
      this.this$0 = activity;
      this.val$item = item;
   }

   @Override
   public final void onTrackTags(TrackTags tags) {
      // Dialog 3 is dismissed before the fields are filled.
      this.this$0.removeDialog(3);
      Audio440064.clearPendingTrackInfo(this.this$0);
      this.this$0.trackInfoTitle = this.val$item.title;
      // With null tags the dialog still opens, but artist, album and year are blanked so no values
      // from an earlier track remain.
      if(tags != null) {
         this.this$0.trackInfoArtist = tags.artist;
         this.this$0.trackInfoAlbum = tags.album;
         this.this$0.trackInfoYear = tags.year;
      } else {
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }

      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      // Views are refreshed before dialog 2 is shown, so the dialog opens with the new values.
      Audio440064.refreshTrackInfoViews(this.this$0);
      this.this$0.showingTrackInfo = true;
      Audio440064.resetTrackInfoState(this.this$0);
      this.this$0.showDialog(2);
   }
}
