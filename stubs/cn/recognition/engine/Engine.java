// Stand-in for the third-party recognition engine, which can't be had here:
// it only offers the singleton and a start() that does nothing real.
package cn.recognition.engine;

public class Engine {

    private static final Engine INSTANCE = new Engine();

    private Engine() {
    }

    public static Engine getInstance() {
        return INSTANCE;
    }

    public void start() {
        System.out.println("Engine stand-in: start() called, nothing to do");
    }
}
