/*
 * Checks that TaskExecutor runs tasks from its four submit methods in FIFO order with a delayed
 * task after them. It also checks that call returns a value both from outside and from inside its
 * own thread, and that call rethrows a task's exception.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class TaskExecutorTest {
    /**
     * JUnit builds a new instance for each test method, so every test gets its own queue.
     */
    private final TaskExecutor queue = new TaskExecutor("TestQueue");

    @Test
    public void runsTasksInOrderAndDelayedOnesLater() throws Exception {
        // The list is copy-on-write because tasks add to it on the queue thread while the test
        // thread reads it.
        List<String> seen = new CopyOnWriteArrayList<>();
        CountDownLatch done = new CountDownLatch(1);
        // This task is submitted first but delayed, so it must land after the four immediate
        // tasks; the latch lets the test wait up to 2 seconds for it.
        queue.postDelayed(0.2, () -> {
            seen.add("delayed");
            done.countDown();
        });
        queue.post(() -> seen.add("a"));
        queue.execute(() -> seen.add("b"));
        queue.dispatch(() -> seen.add("c"));
        queue.run(() -> seen.add("d"));
        assertTrue(done.await(2, TimeUnit.SECONDS));
        // Entries a to d prove that post, execute, dispatch and run all feed one FIFO order.
        assertEquals(List.of("a", "b", "c", "d", "delayed"), seen);
    }

    @Test
    public void callReturnsValueFromOutsideAndInsideTheQueue() {
        assertFalse(queue.isCurrentThread());
        // The lambda runs on the queue's own thread, so both checks inside it hold and call yields
        // TRUE.
        assertEquals(Boolean.TRUE, queue.call(() -> queue.isCurrentThread() && queue.isInQueue()));
        // A call made on the queue runs at once instead of waiting behind itself.
        assertEquals("inner", queue.call(() -> queue.callSync(() -> "inner")));
    }

    /**
     * Passes only if call hands the task's IllegalStateException straight to the caller.
     */
    @Test(expected = IllegalStateException.class)
    public void callRethrowsTheTaskException() {
        queue.call(() -> {
            throw new IllegalStateException("boom");
        });
    }
}
