package demo.util;

/** Counts greetings. */
public class Counter {
  private int myCount;

  public int increment() {
    return ++myCount;
  }

  public void reset() {
    myCount = 0;
  }
}
