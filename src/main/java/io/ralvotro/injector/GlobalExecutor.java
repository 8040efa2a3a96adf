/*
 * Runs global injection on each class file found under one build folder, one GlobalInjector per
 * file, and returns how many files were processed.
 */
package io.ralvotro.injector;

import io.ralvotro.injector.util.Logger;

import java.io.File;
import java.util.ArrayList;

public class GlobalExecutor extends BciExecutor {
    @Override
    public int execute(AndroidManifestParser parseManifest, String buildLocation) {
        ArrayList<String> fileList = getAllFileList(new File(buildLocation));
        int globalIdx = 0;
        Logger.d("Global Search", "Start");

        for (String fileAbsoluteName : fileList) {
            globalIdx++;
            callGlobalInject(fileAbsoluteName);
        }

        Logger.d("Global Search", "Global Searched of " + globalIdx + " Files");

        // The count is zero when the folder has no class files or cannot be listed.
        return globalIdx;
    }
}
