/*
 * Contract with one method, doInject, that takes and returns nothing.
 */
package io.ralvotro.injector;

public interface Injector {
    void doInject();
}
