package com.selvario.kou.adam;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound client the service itself, held weakly so the binder does not keep it alive. */
public class ServiceBinder<T> extends Binder {

   /**
    * get() returns null once the service is collected, so check it before each use.
    */
   public final WeakReference<T> serviceRef;

   public ServiceBinder(T service) {
      this.serviceRef = new WeakReference<>(service);
   }
}
