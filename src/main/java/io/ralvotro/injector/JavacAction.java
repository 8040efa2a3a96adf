/*
 * Runs after a project is evaluated: it reads the Android extension by reflection to fill the
 * static BuildOption fields (app version, build tools version) and to build one BuildType per
 * build type, each holding a Flavor for every variant output with its APK path and output
 * directory. It then copies switches from the project's ext properties into BuildOption, checks
 * android.enableR8, runs DependencyInjector and gathers four path properties. Finally, for every
 * task in the project, it hands each build type and flavor pair to an ApkAction or a
 * CompileAction, and also to a MapUploadAction when mapping upload is on. The order matters: the
 * lists and options must be filled before the task loop, because the options decide which actions
 * it creates.
 */
package io.ralvotro.injector;

import io.ralvotro.IMQAPlugin;
import io.ralvotro.injector.format.Version;
import io.ralvotro.injector.util.BuildOption;
import io.ralvotro.injector.util.Logger;
import io.ralvotro.injector.util.PathBuilder;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;

import org.gradle.api.DomainObjectSet;
import org.gradle.api.NamedDomainObjectContainer;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.internal.FactoryNamedDomainObjectContainer;
import org.gradle.api.internal.plugins.DefaultExtraPropertiesExtension;
import org.gradle.api.tasks.TaskContainer;

/**
 * Gradle calls execute with the evaluated project, and the name given to the constructor is passed
 * on to every CompileAction.
 */
public class JavacAction implements org.gradle.api.Action<Project> {
    /**
     * Each project's action holds its own name and lists, so one project's build types never reach
     * another's tasks.
     */
    private String projectName = "";

    /**
     * Filled in container order from the build types. Each entry's flavorList then receives one
     * Flavor per matching variant output. If this list stays empty, the task loop creates no
     * actions.
     */
    private ArrayList<BuildType> buildTypeList = new ArrayList<>();
    /**
     * Product flavor names, in the order the flavor container iterates them.
     */
    private ArrayList<String> flavorList = new ArrayList<>();

    /**
     * Static, so a value set from IMQAFlavor by one instance is seen by every instance in the same
     * class loader.
     */
    private static String flavor = "";

    public JavacAction(String projectName) {
        this.projectName = projectName;
    }

    @Override
    public void execute(Project project) {

        Logger.d("After Evaluate!!!");

        // get gradle version
        BuildOption.gradleVersion = IMQAPlugin.getGradleVersion(project);

        // find build option
        try {
            // Gradle's project.property throws a runtime exception when no android extension
            // exists, and the RuntimeException catch below rethrows it unchanged.
            Object androidProps = project.property("android");

            // appVersion
            Class androidPropsClazz = Class.forName(androidProps.getClass().getName());
            Method defaultConfigMethod = androidPropsClazz.getMethod("getDefaultConfig");
            defaultConfigMethod.setAccessible(true);
            Object defaultConfig = defaultConfigMethod.invoke(androidProps);

            Class defaultConfigClazz = Class.forName(defaultConfig.getClass().getName());
            Method versionNameMethod = defaultConfigClazz.getMethod("getVersionName");
            versionNameMethod.setAccessible(true);
            Object version = versionNameMethod.invoke(defaultConfig);

            // The cast leaves a null versionName as null rather than failing.
            BuildOption.appVersion = (String) version;

            // find build type list
            Method buildTypesMethod = androidPropsClazz.getMethod("getBuildTypes");
            buildTypesMethod.setAccessible(true);

            NamedDomainObjectContainer<Object> buildTypeContainer = (NamedDomainObjectContainer<Object>) buildTypesMethod.invoke(androidProps);
            Iterator<Object> buildIt = buildTypeContainer.iterator();
            while (buildIt.hasNext()) {

                BuildType currentBuildType = new BuildType();

                Object buildType = buildIt.next();
                Class buildTypeClazz = Class.forName(buildType.getClass().getName());
                Method buildTypeNameMethod = buildTypeClazz.getMethod("getName");
                buildTypeNameMethod.setAccessible(true);

                currentBuildType.typeName = (String) buildTypeNameMethod.invoke(buildType);

                Method minifyEnabledMethod = buildTypeClazz.getMethod("isMinifyEnabled");
                minifyEnabledMethod.setAccessible(true);

                // isMinifyEnabled is invoked through reflection, so its boolean result arrives
                // boxed and is cast back to Boolean.
                currentBuildType.minify = (Boolean) minifyEnabledMethod.invoke(buildType);

                Method signingConfigMethod = buildTypeClazz.getMethod("getSigningConfig");
                signingConfigMethod.setAccessible(true);

                Object signingConfig = signingConfigMethod.invoke(buildType);
                // With a signing config, the four key values are read by property name through one
                // getProperty(String) call each. Without one, only keyStoreFile is set, to the
                // default debug keystore under the user's home, e.g.
                // <home>/.android/debug.keystore, and the alias and passwords keep their BuildType
                // defaults.
                if (signingConfig != null) {
                    Class signingConfigClazz = Class.forName(signingConfig.getClass().getName());

                    Method configMethod = signingConfigClazz.getMethod("getProperty", String.class);
                    configMethod.setAccessible(true);

                    currentBuildType.signKeyAlias = (String) configMethod.invoke(signingConfig, "keyAlias");
                    currentBuildType.signKeyPassword = (String) configMethod.invoke(signingConfig, "keyPassword");
                    currentBuildType.keyStoreFile = (File) configMethod.invoke(signingConfig, "storeFile");
                    currentBuildType.keyStorePassword = (String) configMethod.invoke(signingConfig, "storePassword");
                } else {
                    Logger.d("signingConfigs", "NULL");

                    currentBuildType.keyStoreFile = new File(PathBuilder.getBuilder(System.getProperty("user.home"))
                            .addPath(".android")
                            .addPath("debug.keystore")
                            .toString());
                }

                Method proguardFilesMethod = buildTypeClazz.getMethod("getProguardFiles");
                proguardFilesMethod.setAccessible(true);

                // If the returned list is not an ArrayList, a ClassCastException is raised and
                // passes up through the RuntimeException catch.
                currentBuildType.proguardFiles = (ArrayList) proguardFilesMethod.invoke(buildType);

                buildTypeList.add(currentBuildType);
            }

            // find variant list
            Method appVariantsMethod = androidPropsClazz.getMethod("getApplicationVariants");
            appVariantsMethod.setAccessible(true);

            // Each application variant is one build type and product flavor combination, so
            // several variants can map onto the same BuildType.
            DomainObjectSet appVariants = (DomainObjectSet) appVariantsMethod.invoke(androidProps);
            for (Object appVariant : appVariants) {
                Class appVariantClazz = Class.forName(appVariant.getClass().getName());
                Method getBuildTypeMethod = appVariantClazz.getMethod("getBuildType");
                getBuildTypeMethod.setAccessible(true);
                Object buildType = getBuildTypeMethod.invoke(appVariant);

                Method getNameMethod = buildType.getClass().getMethod("getName");
                getBuildTypeMethod.setAccessible(true);
                String buildTypeName = (String) getNameMethod.invoke(buildType);

                // The index loop lets set(i, type) store the entry back. Because type is the same
                // object, its flavorList additions are what actually change the list.
                for (int i=0; i<buildTypeList.size(); i++) {
                    BuildType type = buildTypeList.get(i);
                    if (buildTypeName.equals(type.typeName)) {

                        // Scanning getMethods instead of calling getMethod avoids
                        // NoSuchMethodException. The presence of getApkVariantData picks between
                        // reading outputs from the variant data object and reading them from the
                        // variant's own getOutputs.
                        boolean isVariantMethodFind = false;
                        for (Method variantMethod : appVariantClazz.getMethods()) {
                            if (variantMethod.getName().equals("getApkVariantData")) {
                                isVariantMethodFind = true;
                            }
                        }
                        if (isVariantMethodFind) {
                            Method getApkVariantDataMethod = appVariantClazz.getMethod("getApkVariantData");
                            getApkVariantDataMethod.setAccessible(true);
                            Object apkVariantObj = getApkVariantDataMethod.invoke(appVariant);
                            Method getVariantOutputsMethod = apkVariantObj.getClass().getMethod("getOutputs");
                            getVariantOutputsMethod.setAccessible(true);

                            ArrayList<Object> outputsVariantOrigin = (ArrayList<Object>) getVariantOutputsMethod.invoke(apkVariantObj);
                            for (Object outputVariant : outputsVariantOrigin) {
                                // A variant may have several outputs. For example, build types
                                // debug and release with flavors free and paid give four variants,
                                // and each variant adds its outputs to the flavorList of its own
                                // build type.
                                Flavor flavor = getFlavorInfoInApkVariant(appVariant, outputVariant);
                                type.flavorList.add(flavor);
                                buildTypeList.set(i, type);
                            }
                        } else {
                            Method getOutputsMethod = appVariantClazz.getMethod("getOutputs");
                            getOutputsMethod.setAccessible(true);

                            Object outputsOrigin = getOutputsMethod.invoke(appVariant);
                            Object outputs;

                            // getOutputs may return either a FactoryNamedDomainObjectContainer or
                            // an ArrayList. Both are Iterable, so the loop below handles either,
                            // while any other type fails the ArrayList cast.
                            if (outputsOrigin instanceof FactoryNamedDomainObjectContainer) {
                                outputs = (FactoryNamedDomainObjectContainer<Object>) getOutputsMethod.invoke(appVariant);
                            } else {
                                outputs = (ArrayList<Object>) getOutputsMethod.invoke(appVariant);
                            }

                            for (Object output : (Iterable<Object>) outputs) {
                                Flavor flavor = getFlavorInfoInApkVariant(appVariant, output);

                                type.flavorList.add(flavor);
                                buildTypeList.set(i, type);
                            }
                        }
                    }
                }
            }

            // Logs one line per build type and flavor pair in the form type [flavorName] apkPath.
            for (BuildType type : buildTypeList) {
                for (Flavor variant : type.flavorList) {
                    Logger.d("Variant", type.typeName + " [" + variant.flavorName + "] " + variant.apkLocation);
                }
            }

            // find flavor list
            Method flavorPropMethod = androidPropsClazz.getMethod("getProductFlavors");
            flavorPropMethod.setAccessible(true);

            // Flavor names are collected after the variants, so none of the matching above depends
            // on them.
            NamedDomainObjectContainer<Object> flavorContainer = (NamedDomainObjectContainer<Object>) flavorPropMethod.invoke(androidProps);
            Iterator<Object> flavorIt = flavorContainer.iterator();
            while (flavorIt.hasNext()) {
                Object flavor = flavorIt.next();
                Class flavorClazz = Class.forName(flavor.getClass().getName());

                Method flavorNameMethod = flavorClazz.getMethod("getName");
                flavorNameMethod.setAccessible(true);

                flavorList.add((String) flavorNameMethod.invoke(flavor));
            }

            Method buildToolsPropMethod = androidPropsClazz.getMethod("getBuildToolsVersion");
            buildToolsPropMethod.setAccessible(true);

            String buildToolVersion = (String) buildToolsPropMethod.invoke(androidProps);
            // The raw buildToolsVersion string, such as 28.0.3, is parsed into a Version before
            // being stored in BuildOption.
            BuildOption.buildToolVersion = new Version().parse(buildToolVersion);

        } catch (ClassNotFoundException e) {
            // Only a missing class is tolerated here, and evaluation continues with whatever was
            // gathered so far. Every other checked reflection exception is wrapped in a
            // RuntimeException and fails the configuration.
            e.printStackTrace();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        // find properties
        initProperty(project);

        // Runs after initProperty, so the ext properties have already been applied before the R8
        // flag is read.
        findR8(project);

        // auto inject
        DependencyInjector depInjector = new DependencyInjector();
        // Runs after initProperty and findR8, so any BuildOption value it reads already reflects
        // the ext properties.
        depInjector.doInject(project);

        // paths from gradle.properties
        IMQABuildOption imqaBuildOption = new IMQABuildOption();
        // findProperty returns null for a missing gradle.properties key, so each of these paths
        // may be null.
        imqaBuildOption.setProjectHomePath((String) project.findProperty("project.home"));
        imqaBuildOption.setJavaBuildPath((String) project.findProperty("project.java.path"));
        imqaBuildOption.setKotlinBuildPath((String) project.findProperty("project.kotlin.path"));
        imqaBuildOption.setAndroidManifestPath((String) project.findProperty("project.manifest.path"));

        TaskContainer tc = project.getTasks();
        // Work here is tasks times pairs. For example, 100 tasks and two build types with one
        // flavor each create 200 actions, each given the current task.
        for (Task compileTask : tc) {

            // Once any task name contains InstantRun, the flag stays true for every later task in
            // the loop.
            if (compileTask.getName().contains("InstantRun")) {
                BuildOption.instantRun = true;
            }

            if (buildTypeList.size() > 0) {
                for (BuildType buildType : buildTypeList) {
                    for (Flavor flavor : buildType.flavorList) {
                        // apkRepackaging, set from IMQARepackaging in initProperty, chooses
                        // between the two action kinds for every pair.
                        if (BuildOption.apkRepackaging) {
                            new ApkAction(buildType, flavor).doAction(compileTask);
                        } else {
                            new CompileAction(BuildOption.locationType, projectName, buildType, flavor, imqaBuildOption).doAction(compileTask);
                        }

                        if (BuildOption.mappingUpload) {
                            new MapUploadAction(buildType, flavor).doAction(compileTask);
                        }
                    }
                }
            }
        }
    }

    /**
     * Each key is applied only when present in ext, and absent keys keep their current BuildOption
     * values. The (boolean) casts unbox a Boolean, so a value given as a String such as "true"
     * raises ClassCastException.
     */
    public void initProperty(Project project) {
        DefaultExtraPropertiesExtension property = (DefaultExtraPropertiesExtension)project.property("ext");

        if (property.has("IMQAStop")) {
            BuildOption.stop = (boolean)property.getProperty("IMQAStop");
        }

        if(property.has("IMQALifecycle")) { BuildOption.lifecycleInject = (boolean)property.getProperty("IMQALifecycle"); }
        if(property.has("IMQAEventListener")) { BuildOption.eventListenerInject = (boolean)property.getProperty("IMQAEventListener"); }
        if(property.has("IMQALibraryActivity")) { BuildOption.libraryActivityInject = (boolean)property.getProperty("IMQALibraryActivity"); }
        if(property.has("IMQAFragment")) { BuildOption.fragmentInject = (boolean)property.getProperty("IMQAFragment"); }
        if(property.has("IMQAWebview")) { BuildOption.webViewInject = (boolean)property.getProperty("IMQAWebview"); }
        if(property.has("IMQANetwork")) { BuildOption.networkInject = (boolean)property.getProperty("IMQANetwork"); }
        if(property.has("IMQAMPM")) { BuildOption.imqaMpm = (boolean)property.getProperty("IMQAMPM"); }
        if(property.has("IMQACrash")) { BuildOption.imqaCrash = (boolean)property.getProperty("IMQACrash"); }
        if(property.has("IMQACore")) { BuildOption.imqaCore = (boolean)property.getProperty("IMQACore"); }
        if(property.has("IMQAMappingUpload")) { BuildOption.mappingUpload = (boolean)property.getProperty("IMQAMappingUpload"); }
        if(property.has("IMQABuildLocation")) { BuildOption.buildLocation = (String)property.getProperty("IMQABuildLocation"); }
        if(property.has("IMQAFlavor")) { this.flavor = (String)property.getProperty("IMQAFlavor"); }
        if(property.has("IMQAManifestLocation")) { BuildOption.manifestLocation = (String)property.getProperty("IMQAManifestLocation"); }
        if(property.has("IMQAProjectKey")) { BuildOption.PROJECT_KEY = (String)property.getProperty("IMQAProjectKey"); }
        if(property.has("IMQAMapUploadServer")) {
            BuildOption.uploadServer = (String)property.getProperty("IMQAMapUploadServer");
            // Removes a single trailing slash: a/b/ becomes a/b, while a/b// becomes a/b/.
            if(BuildOption.uploadServer.lastIndexOf("/") == BuildOption.uploadServer.length() -1) {
                BuildOption.uploadServer = BuildOption.uploadServer.substring(0, BuildOption.uploadServer.lastIndexOf("/"));
            }
        }
        if(property.has("IMQARepackaging")) { BuildOption.apkRepackaging = (boolean)property.getProperty("IMQARepackaging"); }
    }

    private void findR8(Project project) {
        // Reads the same ext extension as initProperty. The value must be a String, and
        // Boolean.parseBoolean yields true only for "true" in any letter case, so every other text
        // gives false.
        DefaultExtraPropertiesExtension property = (DefaultExtraPropertiesExtension)project.property("ext");
        if (property.has("android.enableR8")) {
            BuildOption.isR8 = Boolean.parseBoolean((String)property.getProperty("android.enableR8"));
        }
    }

    /**
     * Builds a Flavor from one variant output. The APK path comes from the output's getOutputFile
     * and the flavor name from the variant, so outputs of one variant share a flavor name but
     * differ in apkLocation.
     */
    private Flavor getFlavorInfoInApkVariant(Object appVariant, Object outputVariant) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // APK 파일 정보를 위해 구성하는 룬타임 모델
        Method getOutputFileMethod = outputVariant.getClass().getMethod("getOutputFile");
        getOutputFileMethod.setAccessible(true);
        File outputFile = (File) getOutputFileMethod.invoke(outputVariant);
        String path = outputFile.getAbsolutePath();

        Flavor flavor = new Flavor();
        flavor.apkLocation = path;
        // The output location is everything before the last separator. For example,
        // /p/app/build/outputs/apk/release/app-release.apk gives /p/app/build/outputs/apk/release.
        flavor.outputLocation = path.substring(0, path.lastIndexOf(File.separator));

        Method getFlavorNameMethod = appVariant.getClass().getMethod("getFlavorName");
        getFlavorNameMethod.setAccessible(true);
        flavor.flavorName = (String) getFlavorNameMethod.invoke(appVariant);

        return flavor;
    }
}
