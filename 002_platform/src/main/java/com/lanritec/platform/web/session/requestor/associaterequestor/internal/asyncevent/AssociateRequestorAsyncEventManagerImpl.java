/*
 * Runs requestor-destroy events off the calling thread. initialize builds a two-thread daemon pool
 * and a Guava AsyncEventBus on it, registers the injected listener, and subscribes to platform
 * shutdown events. triggerEvent posts events to that bus, and the listener's subscribed method
 * then runs on a pool thread. An AtomicBoolean gates triggerEvent and makes destroy tear down only
 * once, whether destroy is called directly or from a "prepare_to_stop" shutdown event. initialize
 * must run before any event is posted.
 */
package com.lanritec.platform.web.session.requestor.associaterequestor.internal.asyncevent;

import com.google.common.eventbus.AsyncEventBus;
import com.google.common.eventbus.SubscriberExceptionContext;
import com.google.common.eventbus.SubscriberExceptionHandler;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.Inject;
import com.lanritec.bushe.event.EventBus;
import com.lanritec.bushe.event.EventSubscriber;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.priv.lifecycle.ShutdownEvent;
import com.lanritec.platform.web.session.requestor.associaterequestor.internal.AssociateRequestorManagerImpl;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

public class AssociateRequestorAsyncEventManagerImpl implements AssociateRequestorAsyncEventManager, EventSubscriber
{
    /**
     * This is a place holder for the version id
     */
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * This is logging reference
     */
    static final LogHelper oLog = new LogHelper(AssociateRequestorManagerImpl.class);

    static String NAME = "AsyncAsociateRequestorDestroy";

    private AsyncEventBus eventBus;

    private ExecutorService executor;

    private AssociateRequestorDestroyEventListener mListener;
    
    /**
     * Set to true only at the end of initialize and set back to false by destroy; triggerEvent
     * checks it, so events posted before setup or after teardown are logged and dropped.
     */
    private AtomicBoolean isInitialized = new AtomicBoolean(false);
    
    @Inject
    public AssociateRequestorAsyncEventManagerImpl(AssociateRequestorDestroyEventListener aListener)
    {
        this.mListener = aListener;        
    }

    @Override
    public void initialize()
    {
    	
    	// Pool threads are daemon threads, so pending deliveries do not keep the JVM running.
    	executor = Executors.newScheduledThreadPool(2, 
    			new ThreadFactoryBuilder().setDaemon(true).setNameFormat(NAME).build());
        
    	// Exceptions thrown by the listener on a pool thread go to EventBusExceptionHandler,
    	// because the thread that posted the event has already returned.
    	eventBus = new AsyncEventBus(executor, new EventBusExceptionHandler());
        eventBus.register(this.mListener);
        EventBus.subscribe(ShutdownEvent.class, this);
        isInitialized.set(true);
    }

    @Override
    public void destroy()
    {
    	// getAndSet lets only one caller see true, so teardown runs once even if destroy is called
    	// twice or races with the shutdown event.
    	if(isInitialized.getAndSet(false))
    	{
    		eventBus.unregister(this.mListener);
	        EventBus.unsubscribe(ShutdownEvent.class, this);
	        // shutdown lets deliveries already queued finish but rejects new ones, which
	        // triggerEvent catches as RejectedExecutionException.
	        executor.shutdown();
    	}
    }

	@Override
	public void triggerEvent(AssociateRequestorEvent aEvent)
	{
		if (!isInitialized.get())
		{
		    oLog.error("Async event bus is not yet initialized.");
		    return;
		}
		try
		{
		    // Returns at once; the listener runs later on a pool thread.
		    eventBus.post(aEvent);
		}
		catch (RejectedExecutionException e)
		{
		    oLog.error("Async event bus is not yet initialized.");
		}
	}
    
	/**
	 * Logs each subscriber failure with the pool name, the event and the subscriber class, so
	 * errors raised on background threads still reach the log.
	 */
	public static class EventBusExceptionHandler implements SubscriberExceptionHandler 
	{
		@Override
	    public void handleException(Throwable e, SubscriberExceptionContext context) 
	    {
	      oLog.error(e,"Problem in executing the event. Thread pool name [%s]. Event [%s], Subscriber [%s]  ",
	    		  NAME,
	    		  context.getEvent(),
	    		  context.getSubscriber().getClass().getName());
	    }
	}
	
	@Override
	public void onEvent(Object aEvent)
	{
		 if (aEvent instanceof ShutdownEvent)
	     {
	        String reason = ((ShutdownEvent) aEvent).getReason();
	        // Only the "prepare_to_stop" reason tears the bus down; other shutdown reasons are
	        // ignored.
	        if ("prepare_to_stop".equals(reason))
	        {
	           	destroy();
	        }

	     } 
	}

	 protected boolean isInitialized()
	 {
	   return isInitialized.get();
	 }
}
