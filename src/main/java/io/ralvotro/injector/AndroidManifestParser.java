/*
 * Gets the package name and the activity names from one of two sources, picked by the constructor.
 * The first parses a manifest XML file found through IMQAPlugin, then BuildOption, then the
 * variant's merged_manifests folder. The second runs an aapt command and scans its text dump line
 * by line. Either way a read failure is only logged, leaving the package empty and the list as far
 * as it got, so callers get empty values and no exception.
 */
package io.ralvotro.injector;

import io.ralvotro.IMQAPlugin;
import io.ralvotro.injector.util.BuildOption;
import io.ralvotro.injector.util.FileUtil;
import io.ralvotro.injector.util.Logger;
import io.ralvotro.injector.util.PathBuilder;
import io.ralvotro.injector.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the app's package and its activity names, as written, from the merged manifest of a
 * variant or from the manifest tree that "aapt l -a" prints for an APK.
 */
public class AndroidManifestParser {
    private String packageName = "";
    private ArrayList<String> activityList = new ArrayList<>();

    public AndroidManifestParser(String projectName, String flavorName, String buildType, String packageName) {
        String manifestPath;
        if (IMQAPlugin.PROJECT_PATH_MANIFEST != null) {
            manifestPath = IMQAPlugin.PROJECT_PATH_MANIFEST;
        } else if (BuildOption.manifestLocation != null && !BuildOption.manifestLocation.equals("")) {
            manifestPath = BuildOption.manifestLocation;
        } else {
            // When the flavor name is empty the folder is the build type alone. Otherwise it is
            // the flavor name followed by the build type as StringUtil.toCapitalize returns it.
            manifestPath = PathBuilder.getBuilder((new File("./")).getAbsolutePath())
                    .addPath(projectName)
                    .addPath("build/intermediates/merged_manifests")
                    .addPath(flavorName.equals("") ? buildType : flavorName + StringUtil.toCapitalize(buildType))
                    .addPath("AndroidManifest.xml")
                    .toString();
        }
        Logger.d("Manifest", manifestPath);
        try {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(manifestPath));
            this.packageName = document.getDocumentElement().getAttribute("package");
            NodeList activities = document.getElementsByTagName("activity");
            for (int i = 0; i < activities.getLength(); i++) {
                // The parser is not namespace aware, so the qualified name "android:name" is
                // matched as written. Values keep their manifest form, relative names like ".Main"
                // included.
                activityList.add(((Element) activities.item(i)).getAttribute("android:name"));
            }
        } catch (Exception e) {
            Logger.e("Manifest", "cannot read " + manifestPath + " : " + e);
        }
        // A given package name is used as it is.
        if (packageName != null && !packageName.equals("")) {
            this.packageName = packageName;
        }
    }

    public AndroidManifestParser(String[] aaptCommand) {
        // "aapt l -a" prints each element ("E: name") followed by its own attributes ("A: ...").
        Pattern element = Pattern.compile("^\\s*E: (\\S+)");
        // Group 1 is the attribute name up to any "(" of its resource id, and group 2 is the
        // quoted value. An attribute printed without a quoted value does not match.
        Pattern attribute = Pattern.compile("^\\s*A: ([^=(]+)[^=]*=\"([^\"]*)\"");
        try {
            String currentElement = "";
            for (String line : FileUtil.execCmd(aaptCommand).split("\n")) {
                Matcher elementMatcher = element.matcher(line);
                Matcher attributeMatcher = attribute.matcher(line);
                // Each element line replaces the current element, so an attribute counts only for
                // the element printed nearest above it. For example, an intent-filter's attributes
                // never reach its activity.
                if (elementMatcher.find()) {
                    currentElement = elementMatcher.group(1);
                } else if (attributeMatcher.find()) {
                    if (currentElement.equals("manifest") && attributeMatcher.group(1).equals("package")) {
                        packageName = attributeMatcher.group(2);
                    } else if (currentElement.equals("activity") && attributeMatcher.group(1).equals("android:name")) {
                        activityList.add(attributeMatcher.group(2));
                    }
                }
            }
        } catch (Exception e) {
            Logger.e("Manifest", "cannot read " + String.join(" ", aaptCommand) + " : " + e);
        }
    }

    public String getPackageName() {
        return packageName;
    }

    public ArrayList<String> getActivityList() {
        return activityList;
    }
}
