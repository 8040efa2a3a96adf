/*
 * Callback given a Gradle task to act on; ApkAction implements it.
 */
package io.ralvotro.injector;

import org.gradle.api.Task;

public interface Action {
    void doAction(Task assembleTask);
}
