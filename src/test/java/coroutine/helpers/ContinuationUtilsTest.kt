/*
 * Checks ContinuationUtils by building a coroutine from a block and the argument 20, resuming it,
 * and reading what the completion continuation received. A CompletableFuture carries that result
 * back to the test thread, so a case can also run on another dispatcher. The cases cover a suspend
 * lambda (20 + 1 = 21), a plain function (20 × 2 = 40) in an empty and a named context, a thrown
 * exception, and an intercepted start.
 */
package coroutine.helpers

import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit.SECONDS
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.asCoroutineDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ContinuationUtilsTest {
  /** Starts [block] with the value 20 as a coroutine and answers it with what reached the completion. */
  private fun start(
      block: (Int, Continuation<Any?>) -> Any?,
      context: CoroutineContext = EmptyCoroutineContext,
      intercept: Boolean = false
  ): Pair<Continuation<Unit>, Result<Any?>> {
    // When intercepted, the completion may run on another thread, so the result passes through a
    // future. The 5-second get turns a completion that never arrives into a TimeoutException
    // instead of a hang.
    val done = CompletableFuture<Result<Any?>>()
    val coroutine = ContinuationUtils.createCoroutine(block, 20, Continuation(context) { done.complete(it) })
    (if (intercept) ContinuationUtils.intercepted(coroutine) else coroutine).resume(Unit)
    return coroutine to done.get(5, SECONDS)
  }

  @Test
  fun suspendLambdaHandsItsResultOn() {
    val block: suspend (Int) -> Any? = { it + 1 }
    @Suppress("UNCHECKED_CAST")
    assertEquals(Result.success(21), start(block as (Int, Continuation<Any?>) -> Any?).second)
  }

  @Test
  fun plainBlockRunsRestrictedOrInItsOwnContext() {
    val plain: (Int, Continuation<Any?>) -> Any? = { value, _ -> value * 2 }
    val (restricted, result) = start(plain)
    // The test expects two kinds of continuation. With EmptyCoroutineContext the block gets the
    // restricted continuation, and with any other context, such as this CoroutineName, it gets
    // BlockContinuation.
    assertTrue(restricted is ContinuationUtils.RestrictedBlockContinuation)
    assertEquals(Result.success(40), result)
    val (own, ownResult) = start(plain, CoroutineName("own"))
    assertTrue(own is ContinuationUtils.BlockContinuation)
    assertEquals(Result.success(40), ownResult)
  }

  @Test
  fun failingBlockHandsItsFailureOn() {
    val (_, result) = start({ _, _ -> throw IllegalStateException("broken") })
    assertEquals("broken", result.exceptionOrNull()?.message)
  }

  @Test
  fun interceptedRunsOnTheDispatcher() {
    Executors.newSingleThreadExecutor { Thread(it, "worker") }.asCoroutineDispatcher().use {
      val (_, result) = start({ _, _ -> Thread.currentThread().name }, it, intercept = true)
      assertEquals(Result.success("worker"), result)
    }
  }
}
