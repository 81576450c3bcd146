// Stand-in for the platform interface of this name: a pool that runs submitted work and gives its
// result or failure through a Future.
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;

public interface ThreadPool {
    <T> Future<T> submit(Callable<T> task);

    /** Runs the task under the given request context (user, time), as the submitting request had it. */
    <T> Future<T> submit(Callable<T> task, RequestContext context);
}
