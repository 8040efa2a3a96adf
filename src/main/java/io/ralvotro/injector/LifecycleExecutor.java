/*
 * Walks the activity list from the parsed manifest and calls the inherited callLifeCycleInject
 * once per activity. Each call gets the project name, the package in slash form, the activity name
 * and the build location. The package comes from BuildOption.packageName, or from the manifest
 * when that is null or empty. Any exception ends the loop and is logged with its stack trace, and
 * the count reached so far is returned.
 */
package io.ralvotro.injector;

import io.ralvotro.injector.util.BuildOption;
import io.ralvotro.injector.util.Logger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;

public class LifecycleExecutor extends BciExecutor {

    private String projectName;

    public LifecycleExecutor(String projectName) {
        this.projectName = projectName;
    }

    @Override
    public int execute(AndroidManifestParser manifestParser, String buildLocation) {
        ArrayList<String> activityList = manifestParser.getActivityList();
        Logger.d("LifeCycle Search", "Start");
        Logger.d("LifeCycle Search - ", activityList.toString());
        int injectedFileCount = 0;
        String packageName = BuildOption.packageName;
        if (packageName == null || packageName.equals("")) {
            packageName = manifestParser.getPackageName();
        }
        try {
            Logger.d("LifeCycle Search", "activityList log " + activityList.toString());
            for (String activityName : activityList) {
                // Counted before the call, so an activity whose injection throws is still
                // included: a failure on the third of five activities returns 3.
                injectedFileCount++;
                callLifeCycleInject(projectName, packageName.replace(".", "/"), activityName, buildLocation);
            }
            Logger.d("LifeCycle Search", "LifeCycle Searched of " + injectedFileCount + " Files");
        } catch (Exception e) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            String stackTraceLog = sw.toString();
            Logger.d("LifeCycle Stack error", stackTraceLog);
            Logger.d("LifeCycle Package Name", BuildOption.packageName);
            if (BuildOption.packageName != null) {
                Logger.d("LifeCycle Package Name Replace", BuildOption.packageName.replace(".", "/"));
            }
        }
        return injectedFileCount;
    }

}
