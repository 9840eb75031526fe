// Stands in for a library helper (c2.d_2) that runs a u1.m_2 task on the caller's thread.
package c2;

import u1.m_2;

public final class d_2 {
    public static void a(m_2 task) {
        task.a();
    }
}
