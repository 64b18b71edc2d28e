/*
 * Tests how the command service dispatches commands, counts retries and chains filters. Recorder
 * processors take commands of one class and either record or throw. The service unwraps multi and
 * requeued commands and runs each through the processor for its class, the first one where two
 * share a class. It counts them in stats named "cmd/<class>", plus " Retries" and " Failures". A
 * failing repeatable command goes to the failure handler for its first two tries; the third try
 * throws to the caller. The chained filter runs its filters sorted by order and stops at the first
 * rejection.
 */
package com.velrerix.insight.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.velrerix.insight.application.ApplicationStat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class CommandServiceImplTest {
    static class Plain implements Command {
        private static final long serialVersionUID = 1L;
        public CommandType getCommandType() {
            return CommandType.CONTROL;
        }
    }

    /**
     * Marking the class RepeatableCommand is what makes the service retry it instead of throwing
     * at once.
     */
    static class Retried extends Plain implements RepeatableCommand {
        private static final long serialVersionUID = 1L;
    }

    /** Records what it executed; fails on commands of the given class */
    static class Recorder extends AbstractProcessor<Command> {
        final List<Command> executed = new ArrayList<Command>();
        private final Class<?> failOn;

        /**
         * The raw cast lets a Command subclass be passed to the constructor of an
         * AbstractProcessor<Command>.
         */
        @SuppressWarnings({ "unchecked", "rawtypes" })
        Recorder(Class<? extends Command> clazz, Class<?> failOn) {
            super((Class) clazz);
            this.failOn = failOn;
        }

        @Override
        public void executeCommand(Command command) {
            // With Void.class no command ever matches, so that recorder never fails.
            if (failOn.isInstance(command)) {
                throw new IllegalStateException("fails");
            }
            executed.add(command);
        }
    }

    private static Map<String, Long> stats(CommandServiceImpl service) {
        Map<String, Long> res = new HashMap<String, Long>();
        for (ApplicationStat stat : service.getStats()) {
            res.put(stat.getName(), stat.getCount());
        }
        return res;
    }

    @Test
    public void runsEachWrappedCommandThroughTheFirstProcessorThatTakesIt() {
        Recorder first = new Recorder(Plain.class, Void.class), second = new Recorder(Plain.class, Void.class),
                 retried = new Recorder(Retried.class, Void.class);
        // first and second both take Plain, so only their order decides which one runs.
        CommandServiceImpl service = new CommandServiceImpl(Arrays.<Processor>asList(first, second, retried));
        Plain a = new Plain(), b = new Plain();
        Retried c = new Retried();
        service.processCommand(new MultiCommand(Arrays.<Command>asList(a, new RequeuedCommand(b, 1), c)));

        // b arrives unwrapped from its RequeuedCommand, and c, though a Plain subclass, goes to
        // the Retried processor rather than to first.
        assertEquals(Arrays.asList(a, b), first.executed);
        assertTrue(second.executed.isEmpty());
        assertEquals(Arrays.<Command>asList(c), retried.executed);
        Map<String, Long> stats = stats(service);
        // Plain counts 2, for a and b; b's requeue also counts once under "Plain Retries".
        assertEquals(Long.valueOf(2), stats.get("cmd/Plain"));
        assertEquals(Long.valueOf(1), stats.get("cmd/Plain Retries"));
        assertEquals(Long.valueOf(1), stats.get("cmd/Retried"));
    }

    @Test
    public void retriesRepeatableCommandsThroughTheFailureHandlerOnlyUpToTheLimit() {
        final List<Integer> tries = new ArrayList<Integer>();
        Recorder proc = new Recorder(Retried.class, Retried.class);
        CommandServiceImpl service = new CommandServiceImpl(Arrays.<Processor>asList(proc));
        service.setFailureHandler(new FailedCommandHandler() {
            public void failedCommand(Command failedCommand, int numTries, Throwable t) {
                tries.add(numTries);
            }
        });
        Retried cmd = new Retried();
        // The first try fails inside the processor; the handler gets numTries 1 and nothing is
        // thrown here.
        service.processCommand(cmd);
        // A command requeued once is the second try, so numTries is the requeue count plus one,
        // here 2.
        service.processCommand(new RequeuedCommand(cmd, 1));
        assertEquals(Arrays.asList(1, 2), tries);
        try {
            // The third try is not handed to the handler; the exception is thrown and counted once
            // under " Failures".
            service.processCommand(new RequeuedCommand(cmd, 2));
            fail("last try must fail");
        } catch (IllegalStateException e) {
            // expected
        }
        assertEquals(2, tries.size());
        assertEquals(Long.valueOf(1), stats(service).get("cmd/Retried Failures"));

        // not repeatable: the failure goes back to the caller at once
        Recorder plainProc = new Recorder(Plain.class, Plain.class);
        try {
            // A command that is not repeatable throws on its first failure.
            new CommandServiceImpl(Arrays.<Processor>asList(plainProc)).processCommand(new Plain());
            fail("not retried");
        } catch (IllegalStateException e) {
            // expected
        }
    }

    @Test
    public void chainedFiltersRunInOrderAndStopAtTheFirstRejection() {
        final List<Integer> seen = new ArrayList<Integer>();
        // Each filter records its order when asked, so the list shows which filters ran and in
        // what order.
        class Filter extends AbstractCommandFilter {
            private static final long serialVersionUID = 1L;
            private final int order;
            private final boolean pass;

            Filter(int order, boolean pass) {
                this.order = order;
                this.pass = pass;
            }

            @Override
            public int order() {
                return order;
            }

            public boolean passCommand(Command cmd) {
                seen.add(order);
                return pass;
            }
        }
        Command cmd = new Plain();
        // The filters are given last-then-first, yet RUN_FIRST runs before RUN_LAST, because the
        // chain sorts them by order.
        assertTrue(new ChainedCommandFilter(Arrays.asList(new Filter(CommandFilter.RUN_LAST, true), new Filter(CommandFilter.RUN_FIRST, true))).passCommand(cmd));
        assertEquals(Arrays.asList(CommandFilter.RUN_FIRST, CommandFilter.RUN_LAST), seen);
        seen.clear();
        // The RUN_NORMAL filter rejects, so the RUN_LAST one never runs and the chain returns
        // false.
        assertFalse(new ChainedCommandFilter(Arrays.asList(new Filter(CommandFilter.RUN_LAST, true),
                new Filter(CommandFilter.RUN_NORMAL, false), new Filter(CommandFilter.RUN_FIRST, true))).passCommand(cmd));
        assertEquals(Arrays.asList(CommandFilter.RUN_FIRST, CommandFilter.RUN_NORMAL), seen);
    }
}
