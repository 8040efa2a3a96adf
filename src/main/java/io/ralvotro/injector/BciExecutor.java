/*
 * Base for executors that apply injection to one build folder and return a count. Subclasses
 * implement execute, while these helpers do the shared work: getAllFileList gathers the class
 * files under a folder, callGlobalInject runs a GlobalInjector on one class file, and
 * callLifeCycleInject runs a ProjectActivityInjector for one activity when
 * BuildOption.lifecycleInject is on.
 */
package io.ralvotro.injector;

import io.ralvotro.injector.util.BuildOption;

import java.io.File;
import java.util.ArrayList;

public abstract class BciExecutor {
    abstract int execute(AndroidManifestParser parseManifest, String buildLocation);

    /**
     * @param rootFile 디렉토리
     * @return 디렉토리 안에 파일 리스트
     */
    protected ArrayList<String> getAllFileList(File rootFile) {
        ArrayList<String> listFile = new ArrayList<>();
        // Recurses into every subfolder, and a folder that cannot be listed adds nothing. Only
        // names whose last dot-separated part is class are kept, so Foo.class is kept but
        // Foo.class.bak is not.
        File[] files = rootFile.listFiles();

        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    String[] divideString = file.getName().split("\\.");

                    if (divideString.length > 0 && divideString[divideString.length - 1].equals("class")) {
                        listFile.add(file.getAbsolutePath());
                    }
                } else listFile.addAll(getAllFileList(file));
            }
        }

        return listFile;
    }


    /**
     * Lifecycle Callback Injection
     */
    protected void callLifeCycleInject(String projectName, String packageName, String activityName, String buildLocation) {
        if(BuildOption.lifecycleInject) {
            // Any exception from the injector is printed and swallowed, so one failing activity
            // does not stop the build.
            try {
                Injector injector = new ProjectActivityInjector(projectName, packageName, activityName, buildLocation);
                if (injector == null) {
                    throw new InjectorException();
                } else {
                    injector.doInject();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Global Injection
     */
    protected void callGlobalInject(String fileAbsoluteName) {
        // Splits on slash only and drops empty segments, so /a/b/Foo.class gives the target
        // Foo.class and the folder /a/b.
        String[] filePath = fileAbsoluteName.split("/");
        StringBuilder buildLocationDir = new StringBuilder();

        for (int i = 0; i < filePath.length - 1; i++) {
            if (filePath[i].length() > 0) {
                buildLocationDir.append("/");
                buildLocationDir.append(filePath[i]);
            }
        }

        GlobalInjector globalInjector = new GlobalInjector(filePath[filePath.length - 1], buildLocationDir.toString());
        globalInjector.doInject();
    }
}
