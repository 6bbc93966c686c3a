package hk.com.tellavex.bluepinframework.core;

/**
 * Implemented by the host app; Bluepin hands it one BluepinResult per pass.
 */
public interface BluepinDelegate {

    void calculateResult(BluepinResult bluepinResult);
}
