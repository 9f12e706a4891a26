package coroutines;

import f1.e_2;

import kotlin.coroutines.d_2;
import kotlin.coroutines.intrinsics.b_2;
import kotlin.d1_2;
import kotlin.e1_2;
import kotlin.l2;

import kotlinx.coroutines.internal.n_2;
import kotlinx.coroutines.j2;

import v0.a_2;
import v0.l_2;
import v0.p_2;

public final class CoroutineStarter {
   public static final <R, T> void startCoroutineCancellableWithReceiver(@f1.d_2 p_2<? super R, ? super d_2<? super T>, ? extends Object> block, R receiver, @f1.d_2 d_2<? super T> completion, @e_2 l_2<? super Throwable, l2> onCancellation) {
      try {
         d_2 intercepted = b_2.d(b_2.c(block, receiver, completion));
         d1_2.a_2 companion = d1_2.l;
         n_2.f(intercepted, d1_2.b(l2.a), onCancellation);
      } catch (Throwable e) {
         resumeWithException(completion, e);
      }
   }

   public static void startCoroutineCancellableWithReceiver$default(p_2 block, Object receiver, d_2 completion, l_2 onCancellation, int mask, Object unused) {
      if ((mask & 4) != 0) {
         onCancellation = null;
      }

      startCoroutineCancellableWithReceiver(block, receiver, completion, onCancellation);
   }

   public static final void startCoroutineCancellable(@f1.d_2 d_2<? super l2> continuation, @f1.d_2 d_2<?> completion) {
      try {
         d_2 intercepted = b_2.d(continuation);
         d1_2.a_2 companion = d1_2.l;
         n_2.g(intercepted, d1_2.b(l2.a), null, 2, null);
      } catch (Throwable e) {
         resumeWithException(completion, e);
      }

   }

   @j2
   public static final <T> void startCoroutineCancellableBlock(@f1.d_2 l_2<? super d_2<? super T>, ? extends Object> block, @f1.d_2 d_2<? super T> completion) {
      try {
         d_2 intercepted = b_2.d(b_2.b(block, completion));
         d1_2.a_2 companion = d1_2.l;
         n_2.g(intercepted, d1_2.b(l2.a), null, 2, null);
      } catch (Throwable e) {
         resumeWithException(completion, e);
      }

   }

   private static final void runAndResumeOnFailure(d_2<?> completion, a_2<l2> block) {
      try {
         block.p();
      } catch (Throwable e) {
         resumeWithException(completion, e);
      }

   }

   // Resumes the completion with the failure, then rethrows it.
   private static final void resumeWithException(d_2<?> completion, Throwable e) {
      d1_2.a_2 companion = d1_2.l;
      completion.S(d1_2.b(e1_2.a(e)));
      throw sneakyThrow(e);
   }

   // Rethrows any throwable without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
