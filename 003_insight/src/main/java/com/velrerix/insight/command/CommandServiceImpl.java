/*
 * Dispatches each command to the first registered processor whose canProcess accepts it, after
 * unwrapping RepeatedCommand and MultiCommand wrappers. Success, failure and retry counts are kept
 * per command simple class name and reported through getStats. Every execution holds the read side
 * of one lock, so haltProcessing, which takes the write side, waits for running executions and
 * blocks new ones until continueProcessing. A failed RepeatableCommand below the retry limit goes
 * to the optional failure handler with its try count raised by one.
 */
package com.velrerix.insight.command;

import com.velrerix.insight.application.ApplicationStat;
import com.velrerix.insight.application.ProvidesStats;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * This class handles executing commands using the registered {@link Processor}-s.
 * In addition it collects statistics on the number of processed/failed/retried commands.
 */
public class CommandServiceImpl implements CommandService, ProvidesStats {
    private final Log log = LogFactory.getLog(getClass());
    /**
     * Trace: a failure at tries 0 hands off 1, a failure at 1 hands off 2, and a failure at 2 is
     * counted and rethrown.
     */
    private static final int DEFAULT_NUM_RETRIES = 2;
    public static final String STATS_GROUP_PREFIX = "cmd";
    private final List<Processor> processors;

    // Per command class counters reported by getStats()
    private ConcurrentHashMap<String, AtomicLong> cmdSuccess = new ConcurrentHashMap<String, AtomicLong>();
    private ConcurrentHashMap<String, AtomicLong> cmdRetries = new ConcurrentHashMap<String, AtomicLong>();
    private ConcurrentHashMap<String, AtomicLong> cmdFailure = new ConcurrentHashMap<String, AtomicLong>();

    /**
     * Fair ordering keeps a waiting haltProcessing from being starved by a steady stream of
     * read-lock holders.
     */
    private ReentrantReadWriteLock lock = new ReentrantReadWriteLock(true);

    /**
     * When absent, a failed repeatable command is counted as failed and offered to the remaining
     * processors instead.
     */
    @Autowired(required = false)
    private FailedCommandHandler failureHandler;

    /**
     * @param commandProcessors The {@link Processor}-s used to execute the <code>Command</code>-s.
     */
    @Autowired
    public CommandServiceImpl(List<Processor> commandProcessors) {
        processors = commandProcessors;
    }

    /**
     * Allows the failure handler to be set separately from where the CommandServiceImpl is constructed
     *
     * @param failedCommandHandler The failed command handler
     */
    public void setFailureHandler(FailedCommandHandler failedCommandHandler) {
        this.failureHandler = failedCommandHandler;
    }

    /*
     * @see com.velrerix.insight.command.CommandService#processCommand(com.velrerix.insight.command.Command)
     */
    @Override
    public void processCommand(final Command cmd) {
        processCommand(cmd, 0);
    }

    @Override
    public void haltProcessing() {
        // Blocks until in-flight executions release their read locks; the write lock belongs to
        // the calling thread.
        lock.writeLock().lock();
    }

    @Override
    public void continueProcessing() {
        // Must be called by the thread that called haltProcessing, because a
        // ReentrantReadWriteLock write lock can only be released by its owner.
        lock.writeLock().unlock();
    }

    @Override
    public String getGroupPrefix() {
        return STATS_GROUP_PREFIX;
    }


    @Override
    public List<ApplicationStat> getStats() {
        // A counter for ColorCommand yields stats named "cmd/ColorCommand", "cmd/ColorCommand
        // Failures" and "cmd/ColorCommand Retries"; each counter is read separately, not as one
        // snapshot.
        List<ApplicationStat> stats = new ArrayList<ApplicationStat>();

        for (Map.Entry<String, AtomicLong> entry : cmdSuccess.entrySet()) {
            stats.add(new ApplicationStat(STATS_GROUP_PREFIX + "/" + entry.getKey(), entry.getValue().get()));
        }

        for (Map.Entry<String, AtomicLong> entry : cmdFailure.entrySet()) {
            stats.add(new ApplicationStat(STATS_GROUP_PREFIX + "/" + entry.getKey() + " Failures", entry.getValue().get()));
        }

        for (Map.Entry<String, AtomicLong> entry : cmdRetries.entrySet()) {
            stats.add(new ApplicationStat(STATS_GROUP_PREFIX + "/" + entry.getKey() + " Retries", entry.getValue().get()));
        }

        return stats;
    }

    /**
     * Inner commands share the wrapper's try count; an exception rethrown by one inner command
     * skips the rest.
     */
    private void processMultiCommand(MultiCommand cmd, int tries) {
        for (Command wrappedCommand : cmd.getCommands()) {
            processCommand(wrappedCommand, tries);
        }
    }

    /**
     * Each wrapped command is counted as a retry and re-run with the wrapper's try count, so
     * another failure reaches the handler with that count plus one.
     */
    private void processRepeatedCommand(RepeatedCommand cmd) {
        int tries = cmd.getTries();
        for (Command wrappedCommand : cmd.getCommands()) {
            markRetries(wrappedCommand);
            if (log.isDebugEnabled()) {
                log.debug("Retrying command (" + tries + "/" + DEFAULT_NUM_RETRIES + ") " + wrappedCommand);
            }
            processCommand(wrappedCommand, tries);
        }
    }

    private void processCommand(final Command cmd, int numRetries) {
        if (log.isDebugEnabled()) {
            log.debug("Received command " + cmd);
        }

        // Wrappers are unpacked before processor lookup, so the wrapper itself is never counted.
        if (cmd instanceof RepeatedCommand) {
            processRepeatedCommand((RepeatedCommand) cmd);
            return;
        }

        int tries = numRetries;
        if (cmd instanceof MultiCommand) {
            processMultiCommand((MultiCommand) cmd, tries);
            return;
        }

        // Only logged; the loop below then finds nothing and the command is counted as unknown.
        if(processors.isEmpty()) {
            log.error("No processors registered");
        }

        for (Processor proc : processors) {
            if (proc.canProcess(cmd)) {
                // The lock covers only execution, so a halt waits for running commands but not for
                // lookups.
                ReentrantReadWriteLock.ReadLock readLock = lock.readLock();
                readLock.lock(); // will be unlocked in the finally
                try {
                    proc.execute(cmd);
                    markSuccess(cmd);
                } catch (RuntimeException e) {
                    if (log.isDebugEnabled() && tries == 0) {
                        log.debug("Error processing command, " + cmd, e);
                    }

                    // Non-repeatable or exhausted commands are counted and rethrown to the caller;
                    // the finally block still releases the read lock.
                    if (!RepeatableCommand.class.isAssignableFrom(cmd.getClass()) || tries >= DEFAULT_NUM_RETRIES) {
                        markFailure(cmd);
                        throw e;
                    }
                    if (failureHandler != null) {
                        if (log.isDebugEnabled()) {
                            log.debug("Passing command off to failure handler: " + cmd);
                        }

                        // Pre-increment passes the next attempt number, for example 1 after a
                        // first failure at 0.
                        failureHandler.failedCommand(cmd, ++tries, e);
                    } else {
                        // Each accepting processor that fails here adds one failure, so one
                        // command can count several.
                        markFailure(cmd);
                        log.error("Unable to execute command normally, unable to retry command:" + cmd, e);
                        // no failure handler - let the remaining processors have a go at it
                        continue;
                    }
                } finally {
                    readLock.unlock();
                }
                // Reached after success or handoff, so at most one processor completes a command.
                return;
            }
        }

        // Also reached when every accepting processor failed without a handler, adding one more
        // failure.
        markFailure(cmd);
        log.error("Unknown command, " + cmd);
    }

    private void markSuccess(Command cmd) {
        mark(cmdSuccess, cmd.getClass());
    }

    private void markFailure(Command cmd) {
        mark(cmdFailure, cmd.getClass());
    }

    private void markRetries(Command cmd) {
        mark(cmdRetries, cmd.getClass());
    }

    /**
     * When two threads race on a new key, putIfAbsent returns the existing counter to the loser
     * and null to the winner, which then reads back its own; keys are simple names, so same-named
     * classes share a counter.
     */
    private void mark(ConcurrentHashMap<String, AtomicLong> map, Class<? extends Command> clazz) {
        AtomicLong counter = map.get(clazz.getSimpleName());
        if (counter == null) {
            counter = map.putIfAbsent(clazz.getSimpleName(), new AtomicLong(0));
            if (counter == null) {
                counter = map.get(clazz.getSimpleName());
            }
        }
        counter.incrementAndGet();
    }
}
