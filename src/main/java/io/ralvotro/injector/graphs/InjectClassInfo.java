/*
 * Carries, for one class, the InjectMethod entries and the method names listed as makeMethods, and
 * reports the class as injected when either list is non-empty.
 */
package io.ralvotro.injector.graphs;

import io.ralvotro.asm.InjectMethod;

import java.util.ArrayList;
import java.util.List;

public class InjectClassInfo {
    private List<InjectMethod> methods;
    private List<String> makeMethods;
    private String className;

    public InjectClassInfo(String className){
        methods = new ArrayList<InjectMethod>();
        makeMethods = new ArrayList<String>();
        this.className = className;
    }

    /**
     * The lists are stored as given, so later changes made by the caller are seen here.
     */
    public InjectClassInfo(List<InjectMethod> methods, List<String> makeMethods, String className){
        this.methods = methods;
        this.makeMethods = makeMethods;
        this.className = className;
    }

    public List<InjectMethod> getMethods() {
        return methods;
    }

    public void setMethods(List<InjectMethod> methods) {
        this.methods = methods;
    }

    public List<String> getMakeMethods() {
        return makeMethods;
    }

    public void setMakeMethods(List<String> makeMethods) {
        this.makeMethods = makeMethods;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    /**
     * With the one-argument constructor both lists start empty, so this is false until one of them
     * gains an entry or is replaced.
     */
    public boolean isInjected() {
        return (methods.size()!=0 || makeMethods.size()!=0);
    }
}
