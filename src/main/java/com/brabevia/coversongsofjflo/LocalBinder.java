/*
 * Hands a client bound in the same process a typed reference to the service object itself, not a
 * remote proxy.
 */
package com.brabevia.coversongsofjflo;

import android.os.Binder;

/**
 * The binder a local service returns from onBind: it hands the bound client the service itself.
 */
final class LocalBinder<T> extends Binder {
   private final T service;


   LocalBinder(T service) {
      this.service = service;
   }

   T getService() {
      return this.service;
   }
}
