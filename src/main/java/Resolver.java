/**
 * Answers an event, given with its source and data text, with an int.
 */
public interface Resolver {
   int resolve(String source, String event, String data);
}
