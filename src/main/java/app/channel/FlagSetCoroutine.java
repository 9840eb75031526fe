/*
 * Runs one of two small coroutine actions chosen by switchId, which the constructor used fixes.
 * Mode 0 hands a boolean and a string to a ShareCompletionHandler; mode 1 writes a boolean under a
 * PrefKey into a MutablePrefs. invoke goes through create to build a copy bound to the new
 * continuation, runs invokeSuspend on it and always returns Unit. In mode 1 the prefs object
 * arrives as the scope argument and is stored as the copy's target, so invoke must precede
 * invokeSuspend.
 */
package app.channel;

import kotlinx.coroutines.CoroutineScope;

public final class FlagSetCoroutine extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    /**
     * Holds the share URL string in mode 0 and the PrefKey in mode 1; casts in create and
     * invokeSuspend depend on that pairing.
     */
    public final Object argument;
    public final boolean flag;
    public final int switchId;
    /**
     * Non-final because mode 1 fills it after construction; in mode 0 it holds the handler from
     * the start.
     */
    public Object target;

    public FlagSetCoroutine(ShareCompletionHandler handler, boolean z, String str, kotlin.coroutines.Continuation continuation) {
        super(2, continuation);
        // switchId 0 ties this instance to the handler branch in invoke, create and invokeSuspend.
        this.switchId = 0;
        this.target = handler;
        this.flag = z;
        this.argument = str;
    }

    /**
     * target stays null here until create assigns the scope value to the copy.
     */
    public FlagSetCoroutine(app.prefs.PrefKey key, boolean z, kotlin.coroutines.Continuation continuation) {
        super(2, continuation);
        this.switchId = 1;
        this.argument = key;
        this.flag = z;
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        switch (this.switchId) {
            case 0: {
                kotlin.Unit unit = kotlin.Unit.INSTANCE;
                FlagSetCoroutine flagSetCoroutine = (FlagSetCoroutine) create((CoroutineScope) scope, (kotlin.coroutines.Continuation) continuation);
                // The copy's return value is dropped; the caller only ever sees Unit.
                flagSetCoroutine.invokeSuspend(unit);
                return unit;
            }
            default: {
                kotlin.Unit unit = kotlin.Unit.INSTANCE;
                // The scope is cast to MutablePrefs here and becomes the copy's target.
                FlagSetCoroutine flagSetCoroutine = (FlagSetCoroutine) create((app.prefs.MutablePrefs) scope, (kotlin.coroutines.Continuation) continuation);
                flagSetCoroutine.invokeSuspend(unit);
                return unit;
            }
        }
    }

    @Override
    public final kotlin.coroutines.Continuation create(Object value, kotlin.coroutines.Continuation continuation) {
        switch (this.switchId) {
            case 0: {
                // Mode 0 ignores the incoming value and rebuilds the copy purely from its own
                // handler, flag and URL.
                Object handler = this.target;
                boolean z = this.flag;
                Object url = this.argument;
                FlagSetCoroutine flagSetCoroutine = new FlagSetCoroutine((ShareCompletionHandler) handler, z, (String) url, continuation);
                return flagSetCoroutine;
            }
            default: {
                Object key = this.argument;
                FlagSetCoroutine flagSetCoroutine = new FlagSetCoroutine((app.prefs.PrefKey) key, this.flag, continuation);
                // Without this assignment, invokeSuspend would cast and use a null target.
                flagSetCoroutine.target = value;
                return flagSetCoroutine;
            }
        }
    }

    @Override
    public final Object invokeSuspend(Object result) {
        switch (this.switchId) {
            case 0: {
                kotlin.Unit unit = kotlin.Unit.INSTANCE;
                kotlin.ResultKt.throwOnFailure(result);
                ((ShareCompletionHandler) this.target).invoke(Boolean.valueOf(this.flag), (String) this.argument);
                return unit;
            }
            default: {
                kotlin.Unit unit = kotlin.Unit.INSTANCE;
                // The cast runs before throwOnFailure, so a non-MutablePrefs target fails with
                // ClassCastException first.
                app.prefs.MutablePrefs preferences = (app.prefs.MutablePrefs) this.target;
                kotlin.ResultKt.throwOnFailure(result);
                Object key = this.argument;
                preferences.set((app.prefs.PrefKey) key, this.flag);
                return unit;
            }
        }
    }
}
