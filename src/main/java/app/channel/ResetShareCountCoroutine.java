/*
 * Reports a share as not completed by calling a ShareCompletionHandler with FALSE and a null URL,
 * as a coroutine body. All four switchId values, 0 through 3, lead to the same call; create copies
 * the handler and mode onto a new instance bound to the continuation it receives. Because the
 * handler only touches the share counters when its first argument is true, this path leaves the
 * stored count, date and times unchanged and still sends the share_completed event and a success
 * map whose success is false.
 */
package app.channel;

import kotlinx.coroutines.CoroutineScope;

public final class ResetShareCountCoroutine extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    /**
     * Values 0 to 2 keep their own number; any other value is stored as 3 in copies made by
     * create.
     */
    public final int switchId;
    /**
     * Shared by every copy, so each mode reports to the same result sink and activity.
     */
    public final ShareCompletionHandler handler;

    public ResetShareCountCoroutine(ShareCompletionHandler shareCompletionHandler, kotlin.coroutines.Continuation continuation, int i) {
        super(2, continuation);
        this.switchId = i;
        this.handler = shareCompletionHandler;
    }

    @Override
    public final kotlin.coroutines.Continuation create(Object value, kotlin.coroutines.Continuation continuation) {
        // The incoming scope value is dropped; each copy is rebuilt only from the handler and
        // mode.
        switch (this.switchId) {
            case 0:
                return new ResetShareCountCoroutine(this.handler, continuation, 0);
            case 1:
                return new ResetShareCountCoroutine(this.handler, continuation, 1);
            case 2:
                return new ResetShareCountCoroutine(this.handler, continuation, 2);
            default:
                // Example: a mode of 7 yields a copy with mode 3, which runs the same default
                // branch.
                return new ResetShareCountCoroutine(this.handler, continuation, 3);
        }
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        // Each branch builds a copy for the continuation and runs it at once; the value from
        // invokeSuspend is discarded and unit returned.
        switch (this.switchId) {
            case 0: {
                kotlin.Unit unit = kotlin.Unit.INSTANCE;
                ResetShareCountCoroutine resetShareCountCoroutine = (ResetShareCountCoroutine) create((CoroutineScope) scope, (kotlin.coroutines.Continuation) continuation);
                resetShareCountCoroutine.invokeSuspend(unit);
                return unit;
            }
            case 1: {
                kotlin.Unit unit = kotlin.Unit.INSTANCE;
                ResetShareCountCoroutine resetShareCountCoroutine = (ResetShareCountCoroutine) create((CoroutineScope) scope, (kotlin.coroutines.Continuation) continuation);
                resetShareCountCoroutine.invokeSuspend(unit);
                return unit;
            }
            case 2: {
                kotlin.Unit unit = kotlin.Unit.INSTANCE;
                ResetShareCountCoroutine resetShareCountCoroutine = (ResetShareCountCoroutine) create((CoroutineScope) scope, (kotlin.coroutines.Continuation) continuation);
                resetShareCountCoroutine.invokeSuspend(unit);
                return unit;
            }
            default: {
                kotlin.Unit unit = kotlin.Unit.INSTANCE;
                ResetShareCountCoroutine resetShareCountCoroutine = (ResetShareCountCoroutine) create((CoroutineScope) scope, (kotlin.coroutines.Continuation) continuation);
                resetShareCountCoroutine.invokeSuspend(unit);
                return unit;
            }
        }
    }

    @Override
    public final Object invokeSuspend(Object result) {
        switch (this.switchId) {
            case 0: {
                // Rethrows a failed prior result before the handler is called, so no failure
                // report goes out in that case.
                kotlin.ResultKt.throwOnFailure(result);
                Boolean bool = Boolean.FALSE;
                // Inside the handler, FALSE skips every preference write, and the event sent to
                // the app list sink carries a null url.
                this.handler.invoke(bool, null);
                return kotlin.Unit.INSTANCE;
            }
            case 1: {
                kotlin.ResultKt.throwOnFailure(result);
                Boolean bool = Boolean.FALSE;
                this.handler.invoke(bool, null);
                return kotlin.Unit.INSTANCE;
            }
            case 2: {
                kotlin.ResultKt.throwOnFailure(result);
                Boolean bool = Boolean.FALSE;
                this.handler.invoke(bool, null);
                return kotlin.Unit.INSTANCE;
            }
            default: {
                kotlin.ResultKt.throwOnFailure(result);
                Boolean bool = Boolean.FALSE;
                this.handler.invoke(bool, null);
                return kotlin.Unit.INSTANCE;
            }
        }
    }
}
