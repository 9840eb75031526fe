/*
 * Measures elapsed wall time with System.nanoTime and formats it in the largest fitting unit.
 * start records the start time and refuses a second start while running; elapsed and toString both
 * read zero when the stopwatch is not running.
 */
package app.util;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import com.google.common.base.Preconditions;

public final class Stopwatch {
    public boolean running;
    public long startNanos;

    public final long elapsed() {
        TimeUnit timeUnit = TimeUnit.NANOSECONDS;
        // Converting nanoseconds to nanoseconds returns the difference unchanged; 0 is returned
        // when not running.
        return timeUnit.convert(this.running ? System.nanoTime() - startNanos : 0L, timeUnit);
    }

    public final void start() {
        // A second start while running throws IllegalStateException and keeps the first start
        // time.
        Preconditions.checkState(!this.running, "This stopwatch is already running.");
        this.running = true;
        this.startNanos = System.nanoTime();
    }

    @Override
    public final String toString() {
        long nanoTime = this.running ? System.nanoTime() - this.startNanos : 0L;
        TimeUnit timeUnit = TimeUnit.DAYS;
        TimeUnit nanosUnit = TimeUnit.NANOSECONDS;
        // Checks units from days downward and keeps the first one with a whole count of at least
        // 1.
        if (timeUnit.convert(nanoTime, nanosUnit) > 0) {
            timeUnit = TimeUnit.DAYS;
        } else {
            timeUnit = TimeUnit.HOURS;
            if (timeUnit.convert(nanoTime, nanosUnit) > 0) {
                timeUnit = TimeUnit.HOURS;
            } else {
                timeUnit = TimeUnit.MINUTES;
                if (timeUnit.convert(nanoTime, nanosUnit) > 0) {
                    timeUnit = TimeUnit.MINUTES;
                } else {
                    timeUnit = TimeUnit.SECONDS;
                    if (timeUnit.convert(nanoTime, nanosUnit) > 0) {
                        timeUnit = TimeUnit.SECONDS;
                    } else {
                        timeUnit = TimeUnit.MILLISECONDS;
                        if (timeUnit.convert(nanoTime, nanosUnit) > 0) {
                            timeUnit = TimeUnit.MILLISECONDS;
                        } else {
                            timeUnit = TimeUnit.MICROSECONDS;
                            if (timeUnit.convert(nanoTime, nanosUnit) > 0) {
                                timeUnit = TimeUnit.MICROSECONDS;
                            } else {
                                timeUnit = nanosUnit;
                            }
                        }
                    }
                }
            }
        }
        // The divisor is the number of nanoseconds in one chosen unit. Example: 1,500,000 ns picks
        // milliseconds, and 1,500,000 / 1,000,000 gives 1.5.
        double convert = ((double) nanoTime) / ((double) nanosUnit.convert(1L, timeUnit));
        StringBuilder sb = new StringBuilder();
        Locale locale = Locale.ROOT;
        // %.4g keeps four significant digits, so 1.5 prints as "1.500"; Locale.ROOT keeps the dot
        // as the decimal sign.
        sb.append(String.format(locale, "%.4g", new Object[]{Double.valueOf(convert)}));
        sb.append(" ");
        String str;
        switch (timeUnit) {
            case NANOSECONDS:
                str = "ns";
                break;
            case MICROSECONDS:
                str = "μs";
                break;
            case MILLISECONDS:
                str = "ms";
                break;
            case SECONDS:
                str = "s";
                break;
            case MINUTES:
                str = "min";
                break;
            case HOURS:
                str = "h";
                break;
            case DAYS:
                str = "d";
                break;
            default:
                // Only the seven units chosen above reach this switch, so the default branch is
                // not reached.
                throw new AssertionError();
        }
        sb.append(str);
        return sb.toString();
    }
}
