/*
 * Callback for an asynchronous result, with separate failure and success methods that each return
 * a boolean.
 */
package unnamed;

public interface ResultListener2 {
    boolean onFailure(Exception exc);
    boolean onSuccess(AsyncResult result);
}
