// Stand-in for the third-party recognition engine's state holder, which can't be had here.
package cn.recognition.engine;

public class EngineState {

    public static int mode;
}
