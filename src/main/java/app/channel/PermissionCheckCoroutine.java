/*
 * Sends one fixed message over a method channel as a coroutine body, the message chosen by
 * switchId. Mode 0 reports an error that an empty app list points to a denied QUERY_ALL_PACKAGES
 * permission, mode 1 sends done with no arguments, and every other value reports a plain
 * permission-denied error. invoke runs a fresh copy from create and returns Unit whatever
 * invokeSuspend gives back.
 */
package app.channel;

import kotlinx.coroutines.CoroutineScope;

import kotlin.collections.MapsKt;

public final class PermissionCheckCoroutine extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    public final int switchId;
    public final channels.MethodChannel channel;

    public PermissionCheckCoroutine(channels.MethodChannel channel, kotlin.coroutines.Continuation continuation, int i) {
        super(2, continuation);
        // Values 0 and 1 select their own branch; any other value behaves as 2, and create stores
        // 2 for it.
        this.switchId = i;
        this.channel = channel;
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        switch (this.switchId) {
            case 0: {
                kotlin.Unit unit = kotlin.Unit.INSTANCE;
                // All three invoke branches do the same work; switchId only matters inside create
                // and invokeSuspend.
                PermissionCheckCoroutine permissionCheckCoroutine = (PermissionCheckCoroutine) create((CoroutineScope) scope, (kotlin.coroutines.Continuation) continuation);
                permissionCheckCoroutine.invokeSuspend(unit);
                return unit;
            }
            case 1: {
                kotlin.Unit unit = kotlin.Unit.INSTANCE;
                PermissionCheckCoroutine permissionCheckCoroutine = (PermissionCheckCoroutine) create((CoroutineScope) scope, (kotlin.coroutines.Continuation) continuation);
                permissionCheckCoroutine.invokeSuspend(unit);
                return unit;
            }
            default: {
                kotlin.Unit unit = kotlin.Unit.INSTANCE;
                PermissionCheckCoroutine permissionCheckCoroutine = (PermissionCheckCoroutine) create((CoroutineScope) scope, (kotlin.coroutines.Continuation) continuation);
                permissionCheckCoroutine.invokeSuspend(unit);
                return unit;
            }
        }
    }

    @Override
    public final kotlin.coroutines.Continuation create(Object value, kotlin.coroutines.Continuation continuation) {
        switch (this.switchId) {
            case 0:
                // The scope value is not kept; only the channel and the mode move into the copy.
                return new PermissionCheckCoroutine(this.channel, continuation, 0);
            case 1:
                return new PermissionCheckCoroutine(this.channel, continuation, 1);
            default:
                // Any mode outside 0 and 1 is normalised to 2 in the copy, which still lands in
                // the default branch.
                return new PermissionCheckCoroutine(this.channel, continuation, 2);
        }
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // A failed prior result rethrows before any message is sent, for every mode.
        kotlin.ResultKt.throwOnFailure(result);
        switch (this.switchId) {
            case 0: {
                kotlin.Unit unit = kotlin.Unit.INSTANCE;
                // The error payload is a two-key map of code and message that the receiving side
                // reads by those names.
                java.util.Map arguments = MapsKt.mapOf(new kotlin.Pair("code", "PERMISSION_SUSPECTED_EMPTY_LIST"), new kotlin.Pair("message", "QUERY_ALL_PACKAGES likely denied"));
                // The third argument is null here and in every other call in this class.
                this.channel.invokeMethod("error", arguments, null);
                return unit;
            }
            case 1: {
                kotlin.Unit unit = kotlin.Unit.INSTANCE;
                this.channel.invokeMethod("done", null, null);
                return unit;
            }
            default: {
                kotlin.Unit unit = kotlin.Unit.INSTANCE;
                java.util.Map arguments = MapsKt.mapOf(new kotlin.Pair("code", "PERMISSION_DENIED"), new kotlin.Pair("message", "Permission denied for getting installed applications"));
                this.channel.invokeMethod("error", arguments, null);
                return unit;
            }
        }
    }
}
