/**
 * Receives a timer's source name and an int value and answers with an int.
 */
public interface TimerListener {
   int onTimer(String source, int value);
}
