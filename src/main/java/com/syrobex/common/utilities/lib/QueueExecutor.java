package com.syrobex.common.utilities.lib;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A {@link ExecutorService} which guarantees serial execution of {@link Runnable}s with the same identity.
 */
public final class QueueExecutor extends AbstractExecutorService
{
    /**
     * Runnables whose ids are equal by equals and hashCode share one queue. getId must return a
     * non-null value, because the drain task rejects null.
     */
    public interface Identifiable extends Runnable
    {
        /**
         * Runnables for which this method returns the same {@link Object} will never be executed concurrently and run in the order of submission.
         * 
         * @return an identity used to serialize execution
         */
        public Object getId();
    }

    /**
     * Drains the queue of one id on a pool thread. While its queue is in the map, new commands
     * with that id are appended instead of scheduled, so at most one of them runs at a time.
     */
    private static final class QueueExecutionTask implements Runnable
    {
        private final Object mId;
        private final Queue<Runnable> mTasks;

        private final Map<Object, Queue<Runnable>> mTaskQueues;
        private final ReentrantLock mLock;

        private QueueExecutionTask(final Object id, final Queue<Runnable> tasks, final Map<Object, Queue<Runnable>> taskQueues, final ReentrantLock lock)
        {
            mId = Preconditions.checkNotNull(id);
            mTasks = Preconditions.checkNotNull(tasks);
            mTaskQueues = Preconditions.checkNotNull(taskQueues);
            mLock = Preconditions.checkNotNull(lock);
        }

        @Override
        public void run()
        {
            // a task that throws does not stop the queue: the rest run, then the first failure is thrown on
            RuntimeException failure = null;
            // Each step takes the lock. A concurrent append is therefore either polled here or
            // finds the queue gone and starts a new task, so none is left waiting.
            for (Runnable task = nextTask(); task != null; task = nextTask())
            {
                try
                {
                    task.run();
                }
                catch (final RuntimeException e)
                {
                    if (failure == null)
                    {
                        failure = e;
                    }
                    else
                    {
                        failure.addSuppressed(e);
                    }
                }
            }
            if (failure != null)
            {
                // Rethrown to the wrapped executor only after the whole queue has drained.
                throw failure;
            }
        }

        private void remove()
        {
            mLock.lock();
            try
            {
                mTaskQueues.remove(mId);
            }
            finally
            {
                mLock.unlock();
            }
        }

        private Runnable nextTask()
        {
            mLock.lock();
            try
            {
                return tryNextTask();
            }
            finally
            {
                mLock.unlock();
            }
        }

        private Runnable tryNextTask()
        {
            // An interrupted thread stops draining. Commands still queued are dropped with the
            // queue and never run.
            Runnable task = Thread.currentThread().isInterrupted() ? null : mTasks.poll();
            if (task == null)
            {
                // Removing the queue under the same lock as the empty poll lets the next command
                // of this id start a fresh task.
                mTaskQueues.remove(mId);
            }
            return task;
        }
    }

    private final ExecutorService mExecutor;
    private final ReentrantLock mLock;

    private final Map<Object, Queue<Runnable>> mTaskQueues;
    private volatile boolean mIsOpen;

    /**
     * @param executor
     *            the non-null {@link ExecutorService} used to execute submitted work
     */
    public QueueExecutor(final ExecutorService executor)
    {
        mExecutor = Preconditions.checkNotNull(executor);

        mLock = new ReentrantLock();
        // Guarded by mLock and shared with every drain task.
        mTaskQueues = Maps.newHashMap();
        mIsOpen = true;
    }

    /**
     * This method closes the {@link QueueExecutor} to all external submitters and shuts down the {@link ExecutorService} used internally.
     */
    @Override
    public void shutdown()
    {
        // Closes first, so no new queue is registered while the executor shuts down.
        close();
        mExecutor.shutdown();
    }

    /**
     * This method closes the {@link QueueExecutor} to all external submitters and shuts down the {@link ExecutorService} used internally.
     * 
     * @see java.util.concurrent.ExecutorService#shutdownNow()
     */
    @Override
    public List<Runnable> shutdownNow()
    {
        close();
        return mExecutor.shutdownNow();
    }

    @Override
    public boolean isShutdown()
    {
        return mExecutor.isShutdown();
    }

    @Override
    public boolean isTerminated()
    {
        return mExecutor.isTerminated();
    }

    @Override
    public boolean awaitTermination(final long timeout, final TimeUnit unit) throws InterruptedException
    {
        return mExecutor.awaitTermination(timeout, unit);
    }

    /**
     * Submits the runnable for execution. Runnables have the same form and function as in any other {@link ExecutorService} except if an
     * {@link Identifiable} is submitted. An {@link Identifiable} is guaranteed to never be executed concurrently with other {@link Identifiable}s
     * that have the same identity. {@link Runnable}s that are not {@link Identifiable} may execute concurrently with anything else.
     * 
     * @param command
     *            the {@link Runnable} waiting for execution. An {@link Identifiable} will not execute concurrently with an {@link Identifiable} having
     *            the same identity
     * @throws java.util.concurrent.RejectedExecutionException
     *             if the {@link ExecutorService} passed at construction is also configured to reject execution
     */
    @Override
    public void execute(final Runnable command)
    {
        final Runnable task = newTask(Preconditions.checkNotNull(command));
        // Null means the command joined the queue of an already scheduled task for its id.
        if (task != null)
        {
            try
            {
                mExecutor.execute(task);
            }
            catch (final RejectedExecutionException e)
            {
                // the queue of a new id that the executor did not take must not hold back later tasks of that id
                if (task instanceof QueueExecutionTask)
                {
                    ((QueueExecutionTask) task).remove();
                }
                throw e;
            }
        }
    }

    private Runnable newTask(final Runnable command)
    {
        if (command instanceof Identifiable)
        {
            return newIdentifiable((Identifiable)command);
        }
        else
        {
            return command;
        }
    }

    private Runnable newIdentifiable(final Identifiable command)
    {
        mLock.lock();
        try
        {
            return tryNewIdentifiable(command);
        }
        finally
        {
            mLock.unlock();
        }
    }

    private Runnable tryNewIdentifiable(final Identifiable command)
    {
        final Object id = command.getId();

        final Queue<Runnable> existingQueue = mTaskQueues.get(id);
        if (existingQueue != null)
        {
            existingQueue.add(command);
            return null;
        }
        else
        {
            // FIFO, so commands of one id run in submission order.
            final Queue<Runnable> newQueue = Lists.newLinkedList();
            newQueue.add(command);
            // After close the queue is not registered. Later commands with the same id each get
            // their own task and are not serialized.
            if (mIsOpen)
            {
                final Queue<Runnable> previousQueue = mTaskQueues.put(id, newQueue);
                // The get and the put happen in one lock hold, so no other queue can appear in
                // between.
                Preconditions.checkState(previousQueue == null, "A new queue should not be added if one is already present");
            }
            return new QueueExecutionTask(id, newQueue, mTaskQueues, mLock);
        }
    }

    private void close()
    {
        mLock.lock();
        try
        {
            mIsOpen = false;
            // Running drain tasks keep their own queue reference and finish what it holds.
            // Clearing only stops new commands from joining them.
            mTaskQueues.clear();
        }
        finally
        {
            mLock.unlock();
        }
    }
}
