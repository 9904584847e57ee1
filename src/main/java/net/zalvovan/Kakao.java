/*
 * Only an empty interface with no methods, so it carries no behavior.
 */
package net.zalvovan;

public class Kakao {
    /**
     * The parent of the SDK's response listeners.
     */
    public interface ResponseListener {
    }
}
