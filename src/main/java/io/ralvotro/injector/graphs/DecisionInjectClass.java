/*
 * Strategy deciding from class and superclass names whether a class is injected.
 */
package io.ralvotro.injector.graphs;

public interface DecisionInjectClass {
    boolean decideInject(String cn, String sn);
    boolean baseIsBasicClass(String cn);
}
