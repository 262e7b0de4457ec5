/**
 * Provides an empty static method that does nothing when it is called.
 */
public class NoOp
{
    public static void noop() { }
}
