/*
 * Tests for Operation, using a subclass whose implementation and callback results can be swapped
 * per test and whose implementation calls are counted. They cover prerequisite chains and the
 * status strings through failure, retry, in-progress descriptions, callback completion and
 * exceptions thrown from either method.
 */
package com.garleno.djisharedlibrary.dji;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.Supplier;

import static com.garleno.djisharedlibrary.dji.Operation.ReturnValue.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class OperationTest {
    /**
     * impl and cb default to SUCCESS. runs counts implementation calls only, so a test can tell
     * whether execute actually ran the operation.
     */
    static class Op extends Operation {
        Supplier<ReturnValue> impl = () -> SUCCESS, cb = () -> SUCCESS;
        int runs;

        Op(String name) {
            super(name);
        }

        ReturnValue implementation() {
            runs++;
            return impl.get();
        }

        ReturnValue callbackImplementation() {
            return cb.get();
        }
    }

    @Test
    public void prerequisitesDeepestFirst() {
        Op a = new Op("A"), b = new Op("B"), c = new Op("C");
        b.addPrerequisite(a);
        c.addPrerequisite(b);
        // With the chain A, B, C unexecuted, the check returns A, the deepest prerequisite. The
        // status instead names C's direct prerequisite B, and C's implementation does not run.
        assertSame(a, c.checkForUnsatisfiedPrerequisite());
        assertEquals("Waiting for B: Not yet executed", c.executeAndGetStatus());
        assertEquals(0, c.runs);
        a.execute();
        assertSame(b, c.checkForUnsatisfiedPrerequisite());
        b.execute();
        assertNull(c.checkForUnsatisfiedPrerequisite());
        assertEquals("Success", c.executeAndGetStatus());
    }

    @Test
    public void failureRetryAndThrownException() {
        Op op = new Op("Link");
        op.impl = () -> {
            op.setFailureDescription("no link");
            return FAILURE;
        };
        op.execute();
        assertEquals("Failed: no link", op.getStatus());
        // An in-progress run after a failure keeps the failure text as "retrying", and setting a
        // description appends it. A repeat execute while in progress does not run again, so runs
        // stays 2. A successful callback then ends the operation in success.
        op.impl = () -> IN_PROGRESS;
        op.execute();
        assertEquals("Failed (no link), retrying", op.getStatus());
        op.setInProgressStatusDescription("waiting");
        assertEquals("Failed (no link), retrying: waiting", op.getStatus());
        assertEquals("Already in progress: waiting", op.executeAndGetStatus());
        assertEquals(2, op.runs);
        op.executeCallback();
        assertTrue(op.successful() && !op.failed());
        assertEquals("Success", op.getStatus());

        // An exception from the implementation, or later from the callback, becomes a failure that
        // reads "Unhandled exception: " plus its message, and clears the in-progress state.
        op.impl = () -> {
            throw new IllegalStateException("boom");
        };
        op.execute();
        assertEquals("Failed: Unhandled exception: boom", op.getStatus());
        assertFalse(op.inProgress() || op.successful());
        op.impl = () -> IN_PROGRESS;
        op.cb = op.impl;
        op.execute();
        op.cb = () -> {
            throw new IllegalStateException("late");
        };
        op.executeCallback();
        assertEquals("Failed: Unhandled exception: late", op.getStatus());
        assertFalse(op.inProgress());
    }
}
