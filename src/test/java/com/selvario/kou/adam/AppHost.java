package com.selvario.kou.adam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Plays the host for the app under Robolectric, which runs no service by itself: it keeps one
 * instance of each service, hands bound screens its binder, runs every started intent through it
 * and waits for the work handed on (service loopers, AsyncTasks, posted Runnables). It also gives
 * the media stand-in a 2 s length for any data source the app opens.
 */
final class AppHost {

   final Application app = RuntimeEnvironment.getApplication();
   private final Map<Class<?>, Service> services = new HashMap<>();
   /**
    * Start ids count up across all services, from 1, like the platform's.
    */
   private int startId;
   /** AsyncTasks handed to the executor and not yet through, their results posted. */
   private final AtomicInteger tasks = new AtomicInteger();

   AppHost() {
      // The broadcast manager is a static singleton that would outlive the test's application and
      // keep delivering to the receivers of earlier tests.
      ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
      // Clears the descriptor transform and sources an earlier test left in this static state.
      DataSource.reset();
      // Every source the app opens reports 2000 ms, which the screens show as "0:02".
      ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
      // AsyncTask's own serial executor, counted: a pool's active count misses a task between queue and run
      ShadowPausedAsyncTask.overrideExecutor(task -> {
         tasks.incrementAndGet();
         // The serial executor runs one task at a time, so tasks finish in the order they were
         // handed over.
         AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
               task.run();
            } finally {
               // In finally, so a failing task cannot keep drain waiting on the count.
               tasks.decrementAndGet();
            }
         });
      });
      // Created before any screen, so the first bind already finds its binder.
      service(AudioService.class);
      service(AudioCacheService.class);
   }

   /** The running instance of a service, created on first use. */
   <T extends Service> T service(Class<T> type) {
      Service s = services.get(type);
      if (s == null) {
         // Only created; onBind is called by hand below, since nothing binds for real.
         s = Robolectric.buildService(type).create().get();
         services.put(type, s);
         // The screens bind two services: the cache service by its START action, AudioService by
         // its START or PLAY action (the binder every other bind gets).
         if (type == AudioCacheService.class) {
            Intent bind = new Intent("com.selvario.kou.adam.AudioCache.action.START", null, app, type);
            // Registered for this exact intent, so only a bind with the START action gets the
            // cache binder.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, type), s.onBind(bind));
         } else if (type == AudioService.class) {
            // Registered for the component, so any other bind to AudioService gets this binder.
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type), s.onBind(new Intent(app, type)));
         }
      }
      return type.cast(s);
   }

   /** The source the tag reader's stand-in sees for an asset, to give it that asset's tags. */
   DataSource assetSource(String path) throws IOException {
      // Keys a descriptor only by its offset, so when the app opens the same asset it meets the
      // source registered here.
      DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
      try (AssetFileDescriptor file = app.getAssets().openFd(path)) {
         return DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
      }
   }

   /** Opens a screen as a user does: the home screen, then a tap on its row. */
   <T extends Activity> T openFromHome(Class<T> screen) {
      HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
      // Relies on the home screen's list being the first child of the content view.
      ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
      // The row is the screen's place in HomeActivity.SCREENS.
      int row = Arrays.asList(HomeActivity.SCREENS).indexOf(screen);
      list.performItemClick(list, row, row);
      Intent intent = shadowOf(home).getNextStartedActivity();
      // Started with the intent the tap sent, so the screen sees the extras of a real launch.
      T activity = Robolectric.buildActivity(screen, intent).setup().get();
      drain();
      return activity;
   }

   /** Runs what the app started and waits for what it handed on, until all is quiet. */
   void drain() {
      // At most 100 rounds, so work that keeps rescheduling itself ends the wait instead of
      // hanging the test.
      for (int round = 0; round < 100; round++) {
         boolean busy = false;
         Intent intent;
         // Started services go first, since their handling can queue work for the steps below.
         while ((intent = shadowOf(app).getNextStartedService()) != null) {
            busy = true;
            try {
               // Started intents must name their component.
               Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
               service(type).onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
               throw new AssertionError(e);
            }
         }
         for (Looper looper : ShadowLooper.getAllLoopers()) {
            // Skips loopers whose thread has ended; the main looper is run last.
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive() && !shadowOf(looper).isIdle()) {
               busy = true;
               shadowOf(looper).idle();
            }
         }
         // Waits up to 2000 x 5 ms = 10 s for handed-on tasks.
         for (int i = 0; i < 2000 && tasks.get() > 0; i++) {
            busy = true;
            try {
               Thread.sleep(5);
            } catch (InterruptedException e) {
               throw new AssertionError(e);
            }
         }
         // Last, since task results and service replies are posted to the main looper.
         if (!shadowOf(Looper.getMainLooper()).isIdle()) {
            busy = true;
            shadowOf(Looper.getMainLooper()).idle();
         }
         // Returns only after a round that found nothing to do.
         if (!busy) {
            return;
         }
      }
   }
}
