package app.channel;

import fa.z_2;

/**
 * Four switchId values with identical behaviour: each reports an unsuccessful share with no URL to
 * the handler.
 */
public final class ResetShareCountCoroutine extends s9.g_2 implements y9.p_2 {
    public final int switchId;
    public final ShareCompletionHandler handler;

    public ResetShareCountCoroutine(ShareCompletionHandler shareCompletionHandler, q9.c_2 continuation, int i) {
        super(2, continuation);
        this.switchId = i;
        this.handler = shareCompletionHandler;
    }

    @Override
    public final q9.c_2 e(Object value, q9.c_2 continuation) {
        // The copy keeps the handler and switchId; any id above 2 is stored as 3.
        switch (this.switchId) {
            case 0:
                return new ResetShareCountCoroutine(this.handler, continuation, 0);
            case 1:
                return new ResetShareCountCoroutine(this.handler, continuation, 1);
            case 2:
                return new ResetShareCountCoroutine(this.handler, continuation, 2);
            default:
                return new ResetShareCountCoroutine(this.handler, continuation, 3);
        }
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        // Each branch builds a copy for the continuation and runs it at once; the value from h is
        // discarded and unit returned.
        switch (this.switchId) {
            case 0: {
                m9.l_2 unit = m9.l_2.a;
                ResetShareCountCoroutine resetShareCountCoroutine = (ResetShareCountCoroutine) e((z_2) scope, (q9.c_2) continuation);
                resetShareCountCoroutine.h(unit);
                return unit;
            }
            case 1: {
                m9.l_2 unit = m9.l_2.a;
                ResetShareCountCoroutine resetShareCountCoroutine = (ResetShareCountCoroutine) e((z_2) scope, (q9.c_2) continuation);
                resetShareCountCoroutine.h(unit);
                return unit;
            }
            case 2: {
                m9.l_2 unit = m9.l_2.a;
                ResetShareCountCoroutine resetShareCountCoroutine = (ResetShareCountCoroutine) e((z_2) scope, (q9.c_2) continuation);
                resetShareCountCoroutine.h(unit);
                return unit;
            }
            default: {
                m9.l_2 unit = m9.l_2.a;
                ResetShareCountCoroutine resetShareCountCoroutine = (ResetShareCountCoroutine) e((z_2) scope, (q9.c_2) continuation);
                resetShareCountCoroutine.h(unit);
                return unit;
            }
        }
    }

    @Override
    public final Object h(Object result) {
        switch (this.switchId) {
            case 0: {
                za.g_2.N(result);
                Boolean bool = Boolean.FALSE;
                // False skips the share-count update in the handler, which still sends the
                // completion event and result.
                this.handler.invoke(bool, null);
                return m9.l_2.a;
            }
            case 1: {
                za.g_2.N(result);
                Boolean bool = Boolean.FALSE;
                this.handler.invoke(bool, null);
                return m9.l_2.a;
            }
            case 2: {
                za.g_2.N(result);
                Boolean bool = Boolean.FALSE;
                this.handler.invoke(bool, null);
                return m9.l_2.a;
            }
            default: {
                za.g_2.N(result);
                Boolean bool = Boolean.FALSE;
                this.handler.invoke(bool, null);
                return m9.l_2.a;
            }
        }
    }
}
