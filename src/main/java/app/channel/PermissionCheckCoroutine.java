package app.channel;

import fa.z_2;

import n9.t_2;

/**
 * One class for three channel outcomes chosen by switchId: 0 reports a suspected empty list, 1
 * reports done, any other value reports permission denied.
 */
public final class PermissionCheckCoroutine extends s9.g_2 implements y9.p_2 {
    public final int switchId;
    public final k8.q_2 channel;

    public PermissionCheckCoroutine(k8.q_2 channel, q9.c_2 continuation, int i) {
        super(2, continuation);
        this.switchId = i;
        this.channel = channel;
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        // Every branch builds a fresh copy for the given continuation, runs it at once and returns
        // unit.
        switch (this.switchId) {
            case 0: {
                m9.l_2 unit = m9.l_2.a;
                PermissionCheckCoroutine permissionCheckCoroutine = (PermissionCheckCoroutine) e((z_2) scope, (q9.c_2) continuation);
                permissionCheckCoroutine.h(unit);
                return unit;
            }
            case 1: {
                m9.l_2 unit = m9.l_2.a;
                PermissionCheckCoroutine permissionCheckCoroutine = (PermissionCheckCoroutine) e((z_2) scope, (q9.c_2) continuation);
                permissionCheckCoroutine.h(unit);
                return unit;
            }
            default: {
                m9.l_2 unit = m9.l_2.a;
                PermissionCheckCoroutine permissionCheckCoroutine = (PermissionCheckCoroutine) e((z_2) scope, (q9.c_2) continuation);
                permissionCheckCoroutine.h(unit);
                return unit;
            }
        }
    }

    @Override
    public final q9.c_2 e(Object value, q9.c_2 continuation) {
        switch (this.switchId) {
            case 0:
                // The copy keeps the same channel and switchId, so it sends the same outcome.
                return new PermissionCheckCoroutine(this.channel, continuation, 0);
            case 1:
                return new PermissionCheckCoroutine(this.channel, continuation, 1);
            default:
                return new PermissionCheckCoroutine(this.channel, continuation, 2);
        }
    }

    @Override
    public final Object h(Object result) {
        za.g_2.N(result);
        switch (this.switchId) {
            case 0: {
                m9.l_2 unit = m9.l_2.a;
                // Sent as an error rather than done, because an empty list is read as a sign the
                // package query was not permitted.
                java.util.Map arguments = t_2.g0(new m9.g_2("code", "PERMISSION_SUSPECTED_EMPTY_LIST"), new m9.g_2("message", "QUERY_ALL_PACKAGES likely denied"));
                this.channel.a("error", arguments, null);
                return unit;
            }
            case 1: {
                m9.l_2 unit = m9.l_2.a;
                // Completion carries no arguments.
                this.channel.a("done", null, null);
                return unit;
            }
            default: {
                m9.l_2 unit = m9.l_2.a;
                java.util.Map arguments = t_2.g0(new m9.g_2("code", "PERMISSION_DENIED"), new m9.g_2("message", "Permission denied for getting installed applications"));
                this.channel.a("error", arguments, null);
                return unit;
            }
        }
    }
}
