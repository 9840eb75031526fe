// Stands in for a library task type (u1.m_2): a piece of work run by c2.d_2.a.
package u1;

public interface m_2 {
    void a();
}
