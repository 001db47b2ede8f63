/*
 * Creates a fixed thread pool and a scheduled thread pool, sized by the constructor, and registers
 * each as an OSGi service with pool.name=sched-util once the system bundle reports STARTED. When
 * the system bundle reports STOPPING, both registrations are withdrawn first and then each pool is
 * shut down, waiting a bounded number of one-second intervals. The service and registration fields
 * are the shared state, with null meaning not created or not registered, so repeated start or stop
 * events do no harm.
 */
package org.evdevia.osgi.runner;

import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.SynchronousBundleListener;

/**
 * Register and un-register shared thread pools as OSGi services when the
 * system bundle is started and stopping.
 *
 */
public class StartExecutorThreadPoolListener implements SynchronousBundleListener {
  private final int                     poolSize;
  private final int                     scheduledPoolSize;
  /**
   * This is the upper limit of one-second waits per pool during shutdown; zero means no waiting at
   * all.
   */
  private final int                     waitForShutdownTries;
  private final Hashtable<String,String> properties;

  private ExecutorService                              service;
  private ScheduledExecutorService                     scheduledService;

  private ServiceRegistration<ExecutorService>         registration;
  private ServiceRegistration<ScheduledExecutorService> scheduledRegistration;

  public StartExecutorThreadPoolListener( int poolSize, int scheduledPoolSize, int waitForShutdownTries )
  {
      this.poolSize = poolSize;
      this.scheduledPoolSize = scheduledPoolSize;
      this.waitForShutdownTries = waitForShutdownTries;
      this.properties = new Hashtable<String,String>();
      properties.put( "pool.name", "sched-util" );
  }

  /**
   * shutdownNow also hands back queued tasks that never ran, and each one is logged as a warning.
   */
  private static void shutdownExecutorService( ExecutorService service, String label, int maxTries )
  {
      Main.log( "Shutting down " + label + "..." );
      List<Runnable> runnables = service.shutdownNow();
      if ( runnables != null )
      {
          for ( Runnable runnable: runnables )
              Main.log( "WARNING: Runnable [" + runnable + "] has not been run by " + label + " before shutdown." );
      }
      try
      {
          int ntries = 0;
          // The count is checked before each wait, so at most maxTries waits run. With maxTries 3
          // and a pool that never ends, three waits fail, ntries reaches 3, and the warning
          // follows after about three seconds.
          while ( ntries < maxTries && !service.awaitTermination( 1, TimeUnit.SECONDS ) )
          {
              ntries++;
              Main.log( "Waiting for " + label + " to terminate (try " + ntries + ")..." );
          }
          // A pool that ends during the last allowed wait still counts as terminated: with
          // maxTries 3, success on the third wait leaves ntries at 2. With maxTries 0 no wait
          // runs, so the warning is logged.
          if ( ntries < maxTries )
              Main.log( label + " has terminated after [" + ntries + "] tries." );
          else
              Main.log( "WARNING: " + label + " did not terminate after [" + ntries + "] tries." );
      }
      catch( InterruptedException e )
      {
          // The interrupt is only logged, so stopServices goes on with the next pool.
          Main.log( "WARNING: Waiting for " + label + " to terminate has been interrupted." );
      }
  }

  private void startServices( Bundle bundle )
  {
      // A size of zero or less creates no pool, and then nothing is registered for it.
      if ( service == null && poolSize > 0 )
      {
          Main.log( "Starting ExecutorService with pool size [" + poolSize + "]." );
          service = Executors.newFixedThreadPool( poolSize );
      }
      if ( registration == null && service != null )
      {
          Main.log( "Registering ExecutorService as OSGi service with props [" + properties + "]." );
          registration = bundle.getBundleContext().registerService( ExecutorService.class, service, properties );
      }
      if ( scheduledService == null && scheduledPoolSize > 0 )
      {
          Main.log( "Starting ScheduledExecutorService with pool size [" + scheduledPoolSize + "]." );
          scheduledService = Executors.newScheduledThreadPool( scheduledPoolSize );
      }
      if ( scheduledRegistration == null && scheduledService != null )
      {
          Main.log( "Registering ScheduledExecutorService as OSGi service with props [" + properties + "]." );
          scheduledRegistration = bundle.getBundleContext().registerService( ScheduledExecutorService.class, scheduledService, properties );
      }
  }

  private void stopServices()
  {
      // Registrations are removed before the pools are shut down, so the registry stops offering a
      // pool before it is shut down.
      if ( scheduledRegistration != null )
      {
          Main.log( "Unregistering ScheduledExecutorService as OSGi service with props [" + properties + "]." );
          scheduledRegistration.unregister();
          scheduledRegistration = null;
      }
      if ( registration != null )
      {
          Main.log( "Unregistering ExecutorService as OSGi service with props [" + properties + "]." );
          registration.unregister();
          registration = null;
      }
      if ( scheduledService != null )
      {
          shutdownExecutorService( scheduledService, "ScheduledExecutorService", waitForShutdownTries );
          scheduledService = null;
      }
      if ( service != null )
      {
          shutdownExecutorService( service, "ExecutorService", waitForShutdownTries );
          service = null;
      }
  }

  /**
   * Start the services when the system bundle has started and stop them
   * when it is stopping.
   */
  public void bundleChanged( BundleEvent event )
  {
      Bundle bundle = event.getBundle();
      if ( bundle.getBundleId() == Constants.SYSTEM_BUNDLE_ID )
      {
          if ( ( event.getType() & BundleEvent.STARTED ) != 0 )
              startServices( bundle );
          if ( ( event.getType() & BundleEvent.STOPPING ) != 0 )
              stopServices();
      }
  }
}
