/*
 * Tests the shared timer, the rate governor, the cipher, the persister and the process runner. One
 * timer thread is started before any test runs, and every timer test shares it, so callbacks set
 * by one test can still be pending in the next. For that reason the timer tests wait on latches
 * and sleeps and never check exact firing times.
 */
package com.peldavan.ess.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The utilities the jobs rest on: CallbackTimer, GovernTPS, Message, Persister and SystemExec.
 */
public class UtilitiesTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void startTimer() {
		CallbackTimer.StartThread("UtilitiesTest");
	}

	@Test
	public void timerCallbacksFireInDueOrderAndNeverOnceCleared() throws Exception {
		final List<Integer> fired = Collections.synchronizedList(new ArrayList<Integer>());
		final CountDownLatch done = new CountDownLatch(3);
		// The timeouts are set in the order 300, 100, 200, so only firing by due time yields the
		// list 100, 200, 300.
		for (final int delay : new int[] { 300, 100, 200 })
			CallbackTimer.SetTimeout(delay, () -> { fired.add(delay); done.countDown(); });
		CallbackTimer.TimeoutAndCallback cleared = CallbackTimer.SetTimeout(150, () -> fired.add(150));
		// Clearing before the timeout is due must return a positive time left and keep 150 out of
		// the list.
		assertTrue("time left is returned", CallbackTimer.ClearTimeout(cleared) > 0);
		assertTrue(done.await(5, TimeUnit.SECONDS));
		// Gives any callback that should not fire time to show up before the list is compared.
		Thread.sleep(200);
		assertEquals(Arrays.asList(100, 200, 300), fired);
	}

	@Test
	public void aTimeoutSetWhileAPassRunsStillFires() throws Exception {
		final CountDownLatch inner = new CountDownLatch(1);
		// The inner timeout is set from inside a callback, while the timer thread is handling due
		// entries.
		CallbackTimer.SetTimeout(50, () -> CallbackTimer.SetTimeout(50, inner::countDown));
		assertTrue(inner.await(5, TimeUnit.SECONDS));
	}

	@Test
	public void aThrowingCallbackLeavesTheTimerRunning() throws Exception {
		CallbackTimer.SetTimeout(10, () -> { throw new IllegalStateException("thrown by a test callback"); });
		// Lets the throwing callback run before the next timeout is set, so the second latch shows
		// the thread survived.
		Thread.sleep(200);
		final CountDownLatch later = new CountDownLatch(1);
		CallbackTimer.SetTimeout(10, later::countDown);
		assertTrue(later.await(5, TimeUnit.SECONDS));
	}

	@Test
	public void setsAndClearsFromAnotherThreadAtTheEndOfAPassAreNotLost() throws Exception {
		// Zero-delay sets interleaved with set-then-clear pairs, 40000 calls in all, make it
		// likely that some calls land while the timer thread is finishing a pass.
		final int count = 20000;
		final CountDownLatch fired = new CountDownLatch(count);
		final AtomicInteger clearedFired = new AtomicInteger();
		for (int i = 0; i < count; i++) {
			CallbackTimer.SetTimeout(0, fired::countDown);
			CallbackTimer.ClearTimeout(CallbackTimer.SetTimeout(100, clearedFired::incrementAndGet));
		}
		assertTrue(fired.getCount() + " set timeouts never fired", fired.await(10, TimeUnit.SECONDS));
		Thread.sleep(300);
		assertEquals("cleared timeouts fired", 0, clearedFired.get());
	}

	@Test
	public void governTpsWaitsOutTheSecondOnlyWithALimit() {
		GovernTPS free = new GovernTPS();
		long start = System.currentTimeMillis();
		for (int i = 0; i < 100; i++)
			free.check();
		long unlimited = System.currentTimeMillis() - start;

		GovernTPS governed = new GovernTPS();
		governed.setTPS(50L);
		start = System.currentTimeMillis();
		for (int i = 0; i < 100; i++)
			governed.check();
		long limited = System.currentTimeMillis() - start;
		// two batches of 50 each wait out their second
		double ratio = limited / 2000.0;
		assertTrue("ratio " + ratio, ratio > 0.9 && ratio < 1.5);
		// Without setTPS the same loop must take less than a twentieth of the limited time.
		assertTrue(unlimited + " ms unlimited", unlimited < limited / 20);
	}

	@Test
	public void messageDecryptsWhatItEncrypts() throws Exception {
		Message message = new Message("seed42".toCharArray());
		byte[] cipher = message.encrypt("clear text");
		assertTrue(!new String(cipher).contains("clear text"));
		assertEquals("clear text", new Message("seed42".toCharArray()).decrypt(cipher));
	}

	@Test
	public void persisterReadsBackWhatItWroteAndRefusesAMissingFile() throws Exception {
		String file = new File(folder.getRoot(), "persisted.ser").getPath();
		ArrayList<String> object = new ArrayList<String>(Arrays.asList("a", "b"));
		Persister.Persist(object, file);
		assertEquals(object, Persister.GetPersisted(file));
		try {
			Persister.GetPersisted(new File(folder.getRoot(), "missing.ser").getPath());
			fail("read a missing file");
		} catch (Exception expected) {
			assertTrue(expected.getMessage().contains("File Not Found"));
		}
	}

	@Test
	public void systemExecReturnsTheExitCodeAndOutput() {
		SystemExec exec = new SystemExec();
		StringBuffer out = new StringBuffer();
		// The runner collects output with a trailing newline and returns the exit code. A command
		// that cannot start gives -1 and a message in the buffer instead of an exception.
		assertEquals(0, exec.run("echo hello", out));
		assertEquals("hello\n", out.toString());
		assertEquals(1, exec.run("false", new StringBuffer()));
		StringBuffer problem = new StringBuffer();
		assertEquals(-1, exec.run("/no/such/command", problem));
		assertTrue(problem.toString().startsWith("Problem running"));
	}
}
