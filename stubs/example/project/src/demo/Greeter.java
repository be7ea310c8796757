package demo;

/** Greets people; the example's coverage data covers it in part. */
public class Greeter {
  private final Style myStyle;

  public Greeter(final Style style) {
    myStyle = style;
  }

  public String greet(final String name) {
    if (name == null || name.isEmpty()) {
      return myStyle.decorate("nobody");
    }
    return myStyle.decorate("Hello, " + name);
  }

  public String farewell(final String name) {
    return myStyle.decorate("Goodbye, " + name);
  }

  /** How a greeting looks. */
  public static class Style {
    private final boolean myLoud;

    public Style(final boolean loud) {
      myLoud = loud;
    }

    public String decorate(final String text) {
      return myLoud ? text.toUpperCase() + "!" : text + ".";
    }
  }
}
