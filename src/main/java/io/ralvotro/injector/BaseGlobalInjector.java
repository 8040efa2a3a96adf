/*
 * Template for an injector bound to one target class and build folder: doInject always runs
 * beforeInject, inject and afterInject in that order, and subclasses supply all three steps.
 */
package io.ralvotro.injector;

public abstract class BaseGlobalInjector implements Injector {
    protected String targetClass;
    protected String buildLocation;

    public BaseGlobalInjector(String targetClass, String buildLocation) {
        this.targetClass = targetClass;
        this.buildLocation = buildLocation;
    }

    @Override
    public void doInject() {
        beforeInject();
        inject();
        afterInject();
    }
    protected abstract void inject();

    protected abstract void beforeInject();

    protected abstract void afterInject();

}
