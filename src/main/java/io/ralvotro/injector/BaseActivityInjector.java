/*
 * Abstract BaseGlobalInjector that also stores project and package names, passing the activity
 * name and build location to the parent constructor.
 */
package io.ralvotro.injector;

public abstract class BaseActivityInjector extends BaseGlobalInjector {
    protected String projectName;
    protected String packageName;

    public BaseActivityInjector(String projectName, String packageName, String activityName, String buildLocation) {
        super(activityName, buildLocation);
        this.projectName = projectName;
        this.packageName = packageName;
    }

}
