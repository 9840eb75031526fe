package app.channel;

import fa.z_2;

/**
 * Two uses, chosen by constructor: switchId 0 forwards a flag and string to a share handler;
 * switchId 1 stores a boolean under a key.
 */
public final class FlagSetCoroutine extends s9.g_2 implements y9.p_2 {
    public final Object argument;
    public final boolean flag;
    public final int switchId;
    public Object target;

    public FlagSetCoroutine(ShareCompletionHandler handler, boolean z, String str, q9.c_2 continuation) {
        super(2, continuation);
        this.switchId = 0;
        this.target = handler;
        this.flag = z;
        this.argument = str;
    }

    /**
     * target stays null here until e assigns the scope value to the copy.
     */
    public FlagSetCoroutine(l0.d_2 key, boolean z, q9.c_2 continuation) {
        super(2, continuation);
        this.switchId = 1;
        this.argument = key;
        this.flag = z;
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        switch (this.switchId) {
            case 0: {
                m9.l_2 unit = m9.l_2.a;
                FlagSetCoroutine flagSetCoroutine = (FlagSetCoroutine) e((z_2) scope, (q9.c_2) continuation);
                flagSetCoroutine.h(unit);
                return unit;
            }
            default: {
                m9.l_2 unit = m9.l_2.a;
                // The scope is cast to l0.b_2 here and becomes the copy's target.
                FlagSetCoroutine flagSetCoroutine = (FlagSetCoroutine) e((l0.b_2) scope, (q9.c_2) continuation);
                flagSetCoroutine.h(unit);
                return unit;
            }
        }
    }

    @Override
    public final q9.c_2 e(Object value, q9.c_2 continuation) {
        switch (this.switchId) {
            case 0: {
                Object handler = this.target;
                boolean z = this.flag;
                Object url = this.argument;
                FlagSetCoroutine flagSetCoroutine = new FlagSetCoroutine((ShareCompletionHandler) handler, z, (String) url, continuation);
                return flagSetCoroutine;
            }
            default: {
                Object key = this.argument;
                FlagSetCoroutine flagSetCoroutine = new FlagSetCoroutine((l0.d_2) key, this.flag, continuation);
                // Without this assignment, h would cast and use a null target.
                flagSetCoroutine.target = value;
                return flagSetCoroutine;
            }
        }
    }

    @Override
    public final Object h(Object result) {
        switch (this.switchId) {
            case 0: {
                m9.l_2 unit = m9.l_2.a;
                // argument holds a String in this branch and may be null.
                za.g_2.N(result);
                ((ShareCompletionHandler) this.target).invoke(Boolean.valueOf(this.flag), (String) this.argument);
                return unit;
            }
            default: {
                m9.l_2 unit = m9.l_2.a;
                l0.b_2 preferences = (l0.b_2) this.target;
                za.g_2.N(result);
                Object key = this.argument;
                // Stores the flag under the key in the object passed as scope.
                preferences.e((l0.d_2) key, this.flag);
                return unit;
            }
        }
    }
}
