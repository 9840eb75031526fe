// Stands in for okhttp's utility holder (pa.f_2): a is the GMT time zone HTTP dates are written in.
package pa;

import java.util.TimeZone;

public final class f_2 {
    public static final TimeZone a = TimeZone.getTimeZone("GMT");
}
