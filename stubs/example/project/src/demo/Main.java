package demo;

import demo.util.Counter;

/** Run by the example's builds: one argument greets it, a second one says goodbye too. */
public class Main {
  public static void main(final String[] args) {
    final Greeter greeter = new Greeter(new Greeter.Style(false));
    final Counter counter = new Counter();
    System.out.println(greeter.greet(args.length > 0 ? args[0] : "world") + " " + counter.increment());
    if (args.length > 1) {
      System.out.println(greeter.farewell(args[0]));
    }
  }
}
