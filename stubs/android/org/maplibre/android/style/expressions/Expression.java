/* Plain stand-in for the MapLibre Android SDK (org.maplibre.android) so the app's code runs on a JVM host (Robolectric), without the real renderer. */
package org.maplibre.android.style.expressions;

import java.util.Arrays;

/**
 * Keeps each expression's operator and arguments only for toString, which, unlike MapLibre's JSON
 * form, brackets the arguments again and leaves strings unquoted: get("x") prints ["get", [x]].
 */
public class Expression {
    private final String operator;
    private final Object[] arguments;

    Expression(String operator, Object... arguments) {
        this.operator = operator;
        this.arguments = arguments;
    }

    public static Expression get(String key) { return new Expression("get", key); }

    public static Expression zoom() { return new Expression("zoom"); }

    public static Interpolator exponential(Number base) { return new Interpolator("exponential", base); }

    public static Stop stop(Object stop, Object value) { return new Stop(stop, value); }

    public static Expression interpolate(Interpolator interpolation, Expression number, Stop... stops) {
        return new Expression("interpolate", interpolation, number, stops);
    }

    @Override public String toString() { return "[\"" + operator + "\", " + Arrays.deepToString(arguments) + "]"; }

    public static class Interpolator extends Expression {
        Interpolator(String operator, Object... arguments) { super(operator, arguments); }
    }

    public static class Stop {
        private final Object value;
        private final Object output;

        Stop(Object value, Object output) {
            this.value = value;
            this.output = output;
        }

        @Override public String toString() { return value + ", " + output; }
    }
}
