/*
 * Collects candidate folders of compiled classes for a build type and flavor, appending them to a
 * list the caller owns, which CompileAction later walks and de-duplicates. addBuildLocation picks
 * a layout per BUILD_LOCATION_TYPE. In the javac, classes and kotlin cases an explicit Java or
 * Kotlin build path set on IMQAPlugin wins outright; otherwise it adds a path built under rootPath
 * plus fixed guesses under IMQAPlugin.PROJECT_PATH and PROJECT_HOME, some found by listing variant
 * folders. addInstantBuildLocation adds the per-transform folders of an instant-run build. Both
 * methods only append, so repeated and nonexistent paths can reach the list.
 */
package io.ralvotro.injector;

import io.ralvotro.IMQAPlugin;
import io.ralvotro.injector.util.BuildOption;
import io.ralvotro.injector.util.Logger;
import io.ralvotro.injector.util.PathBuilder;
import io.ralvotro.injector.util.StringUtil;

import java.io.File;
import java.util.ArrayList;

public class BuildLocation {
    /**
     * Each case adds the path built from rootPath as its last entry. A break inside a case's
     * braces leaves the whole switch, which is how an explicit IMQAPlugin path replaces every
     * other guess.
     */
    public static void addBuildLocation(String rootPath, BuildOption.BUILD_LOCATION_TYPE location, BuildType buildType, ArrayList<String> buildLocationList, Flavor flavor) {
        Logger.d("BuildLocation.addBuildLocation", "IMQAPlugin.PROjECT_PATH [" + IMQAPlugin.PROJECT_PATH + "]");
        PathBuilder middleBuilder = PathBuilder.getBuilder(rootPath);

        switch (location) {
            case javacCompileClasses:
            {
                // An explicit Java build path short-circuits the case, and it becomes the only
                // entry this call adds.
                if(IMQAPlugin.PROJECT_PATH_JAVA != null) {
                    buildLocationList.add(IMQAPlugin.PROJECT_PATH_JAVA);
                    break;
                }
                middleBuilder.addPath("/intermediates/javac");
                // With a flavor, the variant folder is the flavor name followed by
                // StringUtil.toCapitalize of the type name; with an empty flavor name, the type
                // name alone is used.
                if (!flavor.flavorName.equals("")) {
                    middleBuilder.addPath(flavor.flavorName + StringUtil.toCapitalize(buildType.typeName));
                } else {
                    middleBuilder.addPath(buildType.typeName);
                }
                // The javac task folder name embeds both the flavor and the type, and it sits one
                // level below the variant folder, with classes beneath it.
                middleBuilder.addPath("compile"+StringUtil.toCapitalize(flavor.flavorName)+StringUtil.toCapitalize(buildType.typeName)+"JavaWithJavac")
                        .addPath("classes");
                buildLocationList.add(middleBuilder.toString());
            }
            break;
            case javacClasses:
            {
                if(IMQAPlugin.PROJECT_PATH_JAVA != null) {
                    buildLocationList.add(IMQAPlugin.PROJECT_PATH_JAVA);
                    break;
                }
                middleBuilder.addPath("/intermediates/javac");
                if (!flavor.flavorName.equals("")) {
                    middleBuilder.addPath(flavor.flavorName+ StringUtil.toCapitalize(buildType.typeName));
                } else {
                    middleBuilder.addPath(buildType.typeName);
                }
                middleBuilder.addPath("classes");

                // These are fixed guesses under PROJECT_PATH that ignore the flavor: with
                // PROJECT_PATH /w and type debug, the first is
                // /w/app/build/intermediates/javac/debug/classes/. The folder listings below cover
                // flavored variants.
                buildLocationList.add(IMQAPlugin.PROJECT_PATH +"/app/build/intermediates/javac/"+buildType.typeName+"/classes/");
                buildLocationList.add(IMQAPlugin.PROJECT_PATH +"/build/intermediates/javac/"+buildType.typeName+"/classes/");
                buildLocationList.add(IMQAPlugin.PROJECT_PATH +"/intermediates/javac/"+buildType.typeName+"/classes/");

                try {
                    // Every subfolder of javac becomes a candidate, the type's own folder
                    // included, so an entry can repeat one added above. If the folder is absent,
                    // listFiles returns null and the loop throws; the catch prints the trace and
                    // the next guess still runs.
                    File base = new File(IMQAPlugin.PROJECT_PATH +"/app/build/intermediates/javac/");
                    File[] lis = base.listFiles();
                    for(File item : lis) {
                        if (item.isDirectory()) {
                            System.out.println("directory search - "+item.getName());
                            buildLocationList.add(IMQAPlugin.PROJECT_PATH +"/app/build/intermediates/javac/"+item.getName()+"/classes/");
                        }
                    }
                } catch(Exception e) {
                   e.printStackTrace();
                }
                try {
                    File base = new File(IMQAPlugin.PROJECT_PATH +"/intermediates/javac/");
                    File[] lis = base.listFiles();
                    for(File item : lis) {
                        if (item.isDirectory()) {
                            System.out.println("directory search - "+item.getName());
                            buildLocationList.add(IMQAPlugin.PROJECT_PATH +"/intermediates/javac/"+item.getName()+"/classes/");
                        }
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                }

                // The rootPath-based path is added last, after all PROJECT_PATH guesses.
                buildLocationList.add(middleBuilder.toString());
            }
            break;
            case kotlin:
            {
                if(IMQAPlugin.PROJECT_PATH_KOTLIN != null) {
                    buildLocationList.add(IMQAPlugin.PROJECT_PATH_KOTLIN);
                    break;
                }
                // Kotlin classes use the same variant-folder rule under tmp/kotlin-classes, but
                // there is no classes subfolder and no folder listing.
                middleBuilder.addPath("/tmp/kotlin-classes");
                if(!flavor.flavorName.equals("")) {
                    middleBuilder.addPath(flavor.flavorName+StringUtil.toCapitalize(buildType.typeName));
                }else {
                    middleBuilder.addPath(buildType.typeName);
                }
                // These are two flavor-blind guesses under PROJECT_PATH; for example, PROJECT_PATH
                // /w and type debug give /w/tmp/kotlin-classes/debug/.
                buildLocationList.add(IMQAPlugin.PROJECT_PATH +"/tmp/kotlin-classes/"+buildType.typeName+"/");
                buildLocationList.add(IMQAPlugin.PROJECT_PATH +"/app/build/tmp/kotlin-classes/"+buildType.typeName+"/");
                buildLocationList.add(middleBuilder.toString());
            }
					break;
			case classes:
            {
                if(IMQAPlugin.PROJECT_PATH_JAVA != null) {
                    buildLocationList.add(IMQAPlugin.PROJECT_PATH_JAVA);
                    break;
                }

                middleBuilder.addPath("/intermediates/javac");
                if (!flavor.flavorName.equals("")) {
                    middleBuilder.addPath(flavor.flavorName + StringUtil.toCapitalize(buildType.typeName));
                } else {
                    middleBuilder.addPath(buildType.typeName);
                }
                middleBuilder.addPath("classes");

                // Unlike javacClasses, only the PROJECT_PATH/intermediates layout is guessed here,
                // and the app/build layout is tried under PROJECT_HOME instead.
                buildLocationList.add(IMQAPlugin.PROJECT_PATH +"/intermediates/javac/"+buildType.typeName+"/classes/");

                try {
                    File base = new File(IMQAPlugin.PROJECT_PATH +"/intermediates/javac/");
                    File[] lis = base.listFiles();
                    for(File item : lis) {
                        if (item.isDirectory()) {
                            System.out.println("directory search - "+item.getName());
                            buildLocationList.add(IMQAPlugin.PROJECT_PATH +"/intermediates/javac/"+item.getName()+"/classes/");
                        }
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                }

                // PROJECT_HOME is used only when it is set and non-empty. A failure to list its
                // javac folder is printed and skipped, as above.
                if(IMQAPlugin.PROJECT_HOME != null && !IMQAPlugin.PROJECT_HOME.equals("")) {
                    buildLocationList.add(IMQAPlugin.PROJECT_HOME + "/app/build/intermediates/javac/" + buildType.typeName + "/classes/");
                    try {
                        File base = new File(IMQAPlugin.PROJECT_HOME + "/app/build/intermediates/javac/");
                        File[] lis = base.listFiles();
                        for (File item : lis) {
                            if (item.isDirectory()) {
                                System.out.println("directory search - " + item.getName());
                                buildLocationList.add(IMQAPlugin.PROJECT_HOME + "/app/build/intermediates/javac/" + item.getName() + "/classes/");
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                buildLocationList.add(middleBuilder.toString());
            }
            break;
            default:
            {
                // Here explicit paths do not end the case: both are added when set, then the
                // intermediates/classes variant folder as well.
                if(IMQAPlugin.PROJECT_PATH_JAVA != null) {
                    buildLocationList.add(IMQAPlugin.PROJECT_PATH_JAVA);
                }
                if(IMQAPlugin.PROJECT_PATH_KOTLIN != null) {
                    buildLocationList.add(IMQAPlugin.PROJECT_PATH_KOTLIN);
                }
                middleBuilder.addPath("/intermediates/classes/");
                if(!flavor.flavorName.equals("")) {
                    middleBuilder.addPath(flavor.flavorName+StringUtil.toCapitalize(buildType.typeName));
                }else {
                    middleBuilder.addPath(buildType.typeName);
                }
                buildLocationList.add(middleBuilder.toString());
            }
        }
    }

    /**
     * Adds every entry of the instant-run transform folder for the variant (flavor folder, then
     * type folder), files as well as folders. It adds nothing if that folder is missing or cannot
     * be listed.
     */
    public static void addInstantBuildLocation(String rootLocation, BuildType buildType, ArrayList<String> buildLocationList, Flavor flavor) {
        PathBuilder transformBuilder = PathBuilder.getBuilder(rootLocation).addPath("/intermediates/transforms/instantRun");
        if(!flavor.flavorName.equals("")) {
            transformBuilder.addPath(flavor.flavorName);
        }
        transformBuilder.addPath(buildType.typeName);

        File transformDir = new File(transformBuilder.toString());
        if(transformDir.exists()) {
            File[] middleDirs = transformDir.listFiles();
            if(middleDirs != null) {
                for(File dir : middleDirs) {
                    buildLocationList.add(dir.getAbsolutePath());
                }
            }
        }
    }
}
