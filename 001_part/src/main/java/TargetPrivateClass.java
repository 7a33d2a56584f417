/**
 * Package-private class whose test method prints a fixed greeting to standard output.
 */
class TargetPrivateClass {
  public void test() {
    System.out.println("Hello! This is Private Class");
  }
}
