/*
 * Strategy deciding which methods are injected and listing the method names it targets.
 */
package io.ralvotro.injector.graphs;

import io.ralvotro.asm.InjectMethod;

import java.util.ArrayList;

public interface DecisionInjectMethod {
    boolean decideInject(InjectMethod im);
    ArrayList<String> getInjectMethods();
}
