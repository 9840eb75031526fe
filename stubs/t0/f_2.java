// Stands in for a library object (t0.f_2) whose field a is the state of a piece of work:
// k() whether it has started, m() whether it has finished.
package t0;

public final class f_2 {
    public final State a = new State();

    public static final class State {
        public boolean started;
        public boolean finished;

        public boolean k() {
            return started;
        }

        public boolean m() {
            return finished;
        }
    }
}
