package com.lanritec.platform.pegasearch.clustermanager.internal;

import com.google.inject.Injector;
import com.lanritec.pegarules.pub.session.Job;
import com.lanritec.platform.remoteexecution.Task;

import java.io.Serializable;

import javax.inject.Inject;

/**
 * Runs a search job on a cluster member: the member's injector makes the job of the class named,
 * which runs on the request carried.
 */
public class SearchTask<P extends Serializable, R extends Serializable> implements Task<P, R>
{
    private static final long serialVersionUID = 1L;

    /** The member's injector (the platform module requests it). */
    @Inject
    private static Injector injector;

    private final String jobClassName;
    private final P request;

    public SearchTask(String jobClassName, P request)
    {
        this.jobClassName = jobClassName;
        this.request = request;
    }

    @Override
    @SuppressWarnings("unchecked")
    public R execute()
    {
        try
        {
            Job<P, R> job = (Job<P, R>) injector.getInstance(Class.forName(jobClassName));
            return job.run(request);
        }
        catch (ClassNotFoundException e)
        {
            throw new IllegalStateException("Unknown search job " + jobClassName, e);
        }
    }
}
