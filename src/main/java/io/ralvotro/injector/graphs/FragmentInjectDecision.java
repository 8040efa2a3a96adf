/*
 * Default class decision: a class is injected when its direct superclass matches one of the listed
 * fragment base names as resolved through MappingDecoder, unless the class itself lies in the
 * android package tree or in one of the listed support or androidx packages.
 */
package io.ralvotro.injector.graphs;

import io.ralvotro.injector.MappingDecoder;
import io.ralvotro.injector.util.Logger;

public class FragmentInjectDecision implements DecisionInjectClass{
    @Override
    public boolean decideInject(String cn, String sn){
        // For a class "com/app/Home" whose superclass equals the mapped androidx fragment name,
        // the package check is false and the superclass check true, so it is injected.
        return  (!checkAndroidClass(cn) && checkFragmentClass(sn));
    }

    @Override
    public boolean baseIsBasicClass(String cn){
        return checkFragmentClass(cn);
    }

    /**
     * Names are compared with the result of MappingDecoder.findClass for each listed name, so
     * input must match that resolved form; an empty name never matches.
     */
    private boolean checkFragmentClass(String className){
        if(className.equals(""))
            return false;

        if(className.equals(MappingDecoder.getInstance().findClass("android/support/v4/app/Fragment")) ||
                className.equals(MappingDecoder.getInstance().findClass("android/support/v4/app/DialogFragment")) ||
                className.equals(MappingDecoder.getInstance().findClass("android/support/v4/app/ListFragment")) ||
                className.equals(MappingDecoder.getInstance().findClass("android/support/v4/app/PreferenceFragment")) ||
                className.equals(MappingDecoder.getInstance().findClass("androidx/fragment/app/Fragment")) ||
                className.equals(MappingDecoder.getInstance().findClass("android/app/Fragment"))) {

            Logger.d("Fragment class", className);
            return true;
        }
        return false;
    }

    private boolean checkAndroidClass(String className){
        if(className.equals(""))
            return false;

        // A leading "android" segment marks a framework class at any depth, e.g.
        // "android/widget/Foo".
        String[] steps = className.split("/");
        if(steps[0].equals("android"))
            return true;

        // support / androidx 라이브러리 패키지의 클래스인지 확인
        // A name with no "/" is in the default package, whose name is "".
        String packageName = className.substring(0, Math.max(0, className.lastIndexOf("/")));
        if(packageName.equals(MappingDecoder.getInstance().findClass("android/support/v7/app")) ||
                packageName.equals(MappingDecoder.getInstance().findClass("android/support/v4/app")) ||
                packageName.equals(MappingDecoder.getInstance().findClass("androidx/fragment/app"))) {

            return true;
        }
        return false;
    }
}
