package hk.com.tellavex.bluepinframework.utility.Step;

/**
 * Told of each step that a StepDetector finds.
 */
public interface StepListener {

    void step(long timeNs);
}
