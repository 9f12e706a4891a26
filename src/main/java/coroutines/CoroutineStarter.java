/*
 * Starts Kotlin coroutines so that their first step runs through the dispatcher of the
 * completion's context and can be cancelled before it begins. Each start method creates or
 * receives an unintercepted continuation, intercepts it and resumes it with Unit via
 * resumeCancellableWith. If anything throws during that start, resumeWithException hands the
 * failure to the completion and then rethrows it unchecked, so the caller still sees the error.
 */
package coroutines;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.InternalCoroutinesApi;
import kotlinx.coroutines.internal.DispatchedContinuationKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CoroutineStarter {
   /**
    * The block gets receiver as its first argument. When onCancellation is not null, it is passed
    * to resumeCancellableWith for this first resume.
    */
   public static final <R, T> void startCoroutineCancellableWithReceiver(@NotNull Function2<? super R, ? super Continuation<? super T>, ? extends Object> block, R receiver, @NotNull Continuation<? super T> completion, @Nullable Function1<? super Throwable, Unit> onCancellation) {
      try {
         Continuation<Unit> intercepted = IntrinsicsKt.intercepted(IntrinsicsKt.createCoroutineUnintercepted(block, receiver, completion));
         DispatchedContinuationKt.resumeCancellableWith(intercepted, Unit.INSTANCE, onCancellation);
      } catch (Throwable e) {
         resumeWithException(completion, e);
      }
   }

   /**
    * When bit 4 of mask is set, onCancellation is replaced by null before delegating; the final
    * argument is never read.
    */
   public static void startCoroutineCancellableWithReceiver$default(Function2 block, Object receiver, Continuation completion, Function1 onCancellation, int mask, Object unused) {
      if ((mask & 4) != 0) {
         onCancellation = null;
      }

      startCoroutineCancellableWithReceiver(block, receiver, completion, onCancellation);
   }

   /**
    * Takes a continuation the caller already created, so it only intercepts and resumes it.
    * Failures go to completion, which may be a different object from continuation.
    */
   public static final void startCoroutineCancellable(@NotNull Continuation<? super Unit> continuation, @NotNull Continuation<?> completion) {
      try {
         Continuation<Unit> intercepted = IntrinsicsKt.intercepted(continuation);
         DispatchedContinuationKt.resumeCancellableWith(intercepted, Unit.INSTANCE, null);
      } catch (Throwable e) {
         resumeWithException(completion, e);
      }

   }

   @InternalCoroutinesApi
   public static final <T> void startCoroutineCancellableBlock(@NotNull Function1<? super Continuation<? super T>, ? extends Object> block, @NotNull Continuation<? super T> completion) {
      try {
         Continuation<Unit> intercepted = IntrinsicsKt.intercepted(IntrinsicsKt.createCoroutineUnintercepted(block, completion));
         DispatchedContinuationKt.resumeCancellableWith(intercepted, Unit.INSTANCE, null);
      } catch (Throwable e) {
         resumeWithException(completion, e);
      }

   }

   /**
    * Runs block and routes any throwable through resumeWithException, which reports it to
    * completion and rethrows it.
    */
   private static final void runAndResumeOnFailure(Continuation<?> completion, Function0<Unit> block) {
      try {
         block.invoke();
      } catch (Throwable e) {
         resumeWithException(completion, e);
      }

   }

   // Resumes the completion with the failure, then rethrows it.
   private static final void resumeWithException(Continuation<?> completion, Throwable e) {
      completion.resumeWith(ResultKt.createFailure(e));
      throw sneakyThrow(e);
   }

   // Rethrows any throwable without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
