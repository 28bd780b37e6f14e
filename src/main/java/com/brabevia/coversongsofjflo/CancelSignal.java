/*
 * A volatile flag, so a cancel set on one thread is seen at the worker's next poll; once set, it
 * stays set.
 */
package com.brabevia.coversongsofjflo;

/**
 * A CacheTask that is only a flag: the worker polls isCancelled, another thread calls cancel.
 */
final class CancelSignal implements CacheTask {
   private volatile boolean cancelled = false;


   @Override
   public void cancel() {
      this.cancelled = true;
   }

   @Override
   public boolean isCancelled() {
      return this.cancelled;
   }
}
