package com.brabevia.coversongsofjflo;

import android.widget.Toast;

final class Audio440064$19 implements Runnable {
   final Audio440064 this$0;

   Audio440064$19(Audio440064 activity) {
      super();
      this.this$0 = activity;
   }

   @Override
   public final void run() {
      // Only dismisses dialog 3 and shows a long toast; the track info fields are left as they
      // were.
      this.this$0.removeDialog(3);
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
   }
}
