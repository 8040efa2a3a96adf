/*
 * Default method decision: selects the six fragment lifecycle callbacks by method name alone,
 * logging each match, and getInjectMethods lists the same six names.
 */
package io.ralvotro.injector.graphs;

import io.ralvotro.asm.InjectMethod;
import io.ralvotro.injector.util.Logger;

import java.util.ArrayList;

public class FragmentMethodDecision implements DecisionInjectMethod {
    @Override
    public boolean decideInject(InjectMethod im){
        // Only the name is checked, so every signature carrying one of these names is selected.
        return checkFragmentEventMethod(im.methodName);
    }

    @Override
    public ArrayList<String> getInjectMethods(){
        // A new list per call, so callers may change it freely; keep it in step with
        // checkFragmentEventMethod.
        ArrayList<String> injectMethods = new ArrayList<String>();

        injectMethods.add("onCreate");
        injectMethods.add("onCreateView");
        injectMethods.add("onActivityCreated");
        injectMethods.add("onViewStateRestored");
        injectMethods.add("onStart");
        injectMethods.add("onResume");

        return injectMethods;
    }

    private boolean checkFragmentEventMethod(String methodName){
        if (methodName.equals("onCreate")
                || methodName.equals("onCreateView")
                || methodName.equals("onActivityCreated")
                || methodName.equals("onViewStateRestored")
                || methodName.equals("onStart")
                || methodName.equals("onResume")) {
            Logger.d("Fragment Method", methodName);
            return true;
        }
        return false;
    }
}
