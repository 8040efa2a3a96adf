/*
 * Mutable holder for build settings: Java and Kotlin build paths, manifest path, project home and
 * a Gradle action name, each null until its setter is called.
 */
package io.ralvotro.injector;

public class IMQABuildOption {
    private String javaBuildPath;
    private String kotlinBuildPath;
    private String androidManifestPath;
    private String projectHomePath;
    /**
     * Stored and returned as given; nothing here checks it against real Gradle tasks.
     */
    private String gradleActionName;

    public String getJavaBuildPath() {
        return javaBuildPath;
    }

    public void setJavaBuildPath(String javaBuildPath) {
        this.javaBuildPath = javaBuildPath;
    }

    public String getKotlinBuildPath() {
        return kotlinBuildPath;
    }

    public void setKotlinBuildPath(String kotlinBuildPath) {
        this.kotlinBuildPath = kotlinBuildPath;
    }

    public String getAndroidManifestPath() {
        return androidManifestPath;
    }

    public void setAndroidManifestPath(String androidManifestPath) {
        this.androidManifestPath = androidManifestPath;
    }

    public String getProjectHomePath() {
        return projectHomePath;
    }

    public void setProjectHomePath(String projectHomePath) {
        this.projectHomePath = projectHomePath;
    }

    /**
     * Returns false whatever the fields hold, including when every field is still null.
     */
    public boolean isEmpty() {
        return false;
    }

    public String getGradleActionName() {
        return gradleActionName;
    }

    public void setGradleActionName(String gradleActionName) {
        this.gradleActionName = gradleActionName;
    }
}
