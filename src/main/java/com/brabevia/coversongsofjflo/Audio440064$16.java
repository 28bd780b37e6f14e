package com.brabevia.coversongsofjflo;

final class Audio440064$16 implements MetadataTask.Listener {
   final Audio440064 this$0;
   final AudioItem val$item;

   Audio440064$16(Audio440064 activity, AudioItem item) {
      super();
      this.this$0 = activity;
      this.val$item = item;
   }

   @Override
   public final void onInfo(ShoutcastInfo info) {
      // Only statuses -3 and -1 keep the returned html; every other status leaves lastBadHtml
      // unchanged.
      this.this$0.showTrackInfo(this.val$item, info);
   }

   @Override
   public final void onStatus(String html, int status) {
      if(status == -3 || status == -1) {
         this.this$0.lastBadHtml = html;
      }

   }
}
