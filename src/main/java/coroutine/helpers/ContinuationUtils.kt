/*
 * Turns a two-argument suspend block, its first argument and a completion into an unstarted
 * coroutine, using internal stdlib continuation classes that the file-level suppression makes
 * reachable. A compiled suspend lambda creates its own continuation, and any other block gets a
 * two-state wrapper. The result runs only when resumed, optionally after passing it through
 * intercepted.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package coroutine.helpers

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.jvm.internal.BaseContinuationImpl
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.coroutines.jvm.internal.RestrictedContinuationImpl
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlin.throwOnFailure

internal object ContinuationUtils {
  @JvmStatic
  @Suppress("UNCHECKED_CAST")
  fun <R, T> createCoroutine(
      block: (R, Continuation<T>) -> Any?,
      value: R,
      completion: Continuation<T>
  ): Continuation<Unit> {
    val probeCompletion = probeCoroutineCreated(completion)
    // Compiled suspend lambdas are BaseContinuationImpl, and create returns a fresh instance bound
    // to value and the completion.
    return if (block is BaseContinuationImpl) {
      block.create(
          value,
          probeCompletion
      )
    } else {
      val context = probeCompletion.context
      // This is an identity check against the empty-context singleton; any other context needs
      // ContinuationImpl so that intercepted can find a dispatcher.
      if (context === EmptyCoroutineContext)
          RestrictedBlockContinuation(
                  probeCompletion as Continuation<Any?>,
                  block as (Any?, Continuation<Any?>) -> Any?,
                  value
              )
      else BlockContinuation(
              probeCompletion as Continuation<Any?>,
              context,
              block as (Any?, Continuation<Any?>) -> Any?,
              value
          )
    }
  }

  class RestrictedBlockContinuation(
      completion: Continuation<Any?>,
      private val block: (Any?, Continuation<Any?>) -> Any?,
      private val value: Any?
  ) :
      RestrictedContinuationImpl(
          completion
      ) {
    private var state = 0
    /**
     * The first resume runs the block with this as its continuation; if the block suspends, its
     * final value comes back through the second resume in state 1.
     */
    override fun invokeSuspend(result: Result<Any?>): Any? {
      when (state) {
        0 -> {
          state = 1
          result.throwOnFailure()
          return block.invoke(value, this)
        }

        1 -> {
          state = 2
          return result.getOrThrow()
        }
      }
      throw IllegalStateException("This coroutine had already completed")
    }
  }

  class BlockContinuation(
      completion: Continuation<Any?>,
      context: CoroutineContext,
      private val block: (Any?, Continuation<Any?>) -> Any?,
      private val value: Any?
  ) :
      ContinuationImpl(
          completion,
          context
      ) {
    private var state = 0
    override fun invokeSuspend(result: Result<Any?>): Any? {
      when (state) {
        0 -> {
          state = 1
          result.throwOnFailure()
          return block.invoke(value, this)
        }

        1 -> {
          state = 2
          return result.getOrThrow()
        }
      }
      throw IllegalStateException("This coroutine had already completed")
    }
  }

  /**
   * Only ContinuationImpl can be intercepted, so a RestrictedBlockContinuation comes back
   * unchanged.
   */
  @JvmStatic
  fun <T> intercepted(completion: Continuation<T>): Continuation<T> =
      (completion as? ContinuationImpl)?.intercepted() ?: completion
}
