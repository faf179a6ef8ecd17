/*
 * Runs a suspending block with a receiver at once in the calling thread, without going through the
 * dispatcher of the completion's context, and hands its outcome to the completion. The thread
 * context elements of the completion's context are installed only for the synchronous part of the
 * start and restored in the finally, even when the block throws.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package kotlinx.coroutines.intrinsics

import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

public object Undispatched {
    @JvmStatic
    public fun <R, T> startCoroutineUndispatched(block: suspend R.() -> T, receiver: R, completion: Continuation<T>) {
        val actualCompletion = probeCoroutineCreated(completion)
        val result = try {
            val context = completion.context
            val ctx = updateThreadContext(context, null)
            try {
                block.startCoroutineUninterceptedOrReturn(receiver, actualCompletion)
            } finally {
                restoreThreadContext(context, ctx)
            }
        } catch (e: Throwable) {
            actualCompletion.resumeWithException(e)
            return
        }
        // A suspended block resumes the completion itself later, so only an immediate value is
        // delivered here.
        if (result !== COROUTINE_SUSPENDED) {
            @Suppress("UNCHECKED_CAST")
            (actualCompletion as Continuation<Any?>).resume(result)
        }
    }
}
