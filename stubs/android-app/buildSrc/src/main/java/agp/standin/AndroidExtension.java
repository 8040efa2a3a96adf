/*
 * Stand-in for the Android Gradle plugin's "android" extension: only the members that the sample
 * app's build script and the IMQA plugin use.
 */
package agp.standin;

import groovy.lang.Closure;
import groovy.lang.GroovyObjectSupport;

import java.io.File;
import java.util.ArrayList;

import org.gradle.api.Action;
import org.gradle.api.DomainObjectSet;
import org.gradle.api.NamedDomainObjectContainer;
import org.gradle.api.Project;
import org.gradle.api.internal.DefaultDomainObjectSet;

public class AndroidExtension {
    private final DefaultConfig defaultConfig = new DefaultConfig();
    private final NamedDomainObjectContainer<BuildType> buildTypes;
    private final NamedDomainObjectContainer<ProductFlavor> productFlavors;
    private final NamedDomainObjectContainer<SigningConfig> signingConfigs;
    private final DomainObjectSet<ApplicationVariant> applicationVariants = new DefaultDomainObjectSet<>(ApplicationVariant.class);
    private String buildToolsVersion;

    public AndroidExtension(Project project) {
        buildTypes = project.container(BuildType.class);
        productFlavors = project.container(ProductFlavor.class);
        signingConfigs = project.container(SigningConfig.class);
        buildTypes.create("debug");
        buildTypes.create("release");
    }

    public DefaultConfig getDefaultConfig() {
        return defaultConfig;
    }

    public void defaultConfig(Action<DefaultConfig> action) {
        action.execute(defaultConfig);
    }

    public NamedDomainObjectContainer<BuildType> getBuildTypes() {
        return buildTypes;
    }

    public void buildTypes(Closure closure) {
        buildTypes.configure(closure);
    }

    public NamedDomainObjectContainer<ProductFlavor> getProductFlavors() {
        return productFlavors;
    }

    public void productFlavors(Closure closure) {
        productFlavors.configure(closure);
    }

    public NamedDomainObjectContainer<SigningConfig> getSigningConfigs() {
        return signingConfigs;
    }

    public void signingConfigs(Closure closure) {
        signingConfigs.configure(closure);
    }

    public DomainObjectSet<ApplicationVariant> getApplicationVariants() {
        return applicationVariants;
    }

    public String getBuildToolsVersion() {
        return buildToolsVersion;
    }

    public void setBuildToolsVersion(String buildToolsVersion) {
        this.buildToolsVersion = buildToolsVersion;
    }

    public static class DefaultConfig {
        private String applicationId;
        private String versionName;
        private int versionCode = 1;

        public String getApplicationId() {
            return applicationId;
        }

        public void setApplicationId(String applicationId) {
            this.applicationId = applicationId;
        }

        public String getVersionName() {
            return versionName;
        }

        public void setVersionName(String versionName) {
            this.versionName = versionName;
        }

        public int getVersionCode() {
            return versionCode;
        }

        public void setVersionCode(int versionCode) {
            this.versionCode = versionCode;
        }
    }

    public static class BuildType {
        private final String name;
        private boolean minifyEnabled;
        private ArrayList<File> proguardFiles = new ArrayList<>();
        private SigningConfig signingConfig;

        public BuildType(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public boolean isMinifyEnabled() {
            return minifyEnabled;
        }

        public void setMinifyEnabled(boolean minifyEnabled) {
            this.minifyEnabled = minifyEnabled;
        }

        /** Null without a signing config: the debug keystore is used. */
        public SigningConfig getSigningConfig() {
            return signingConfig;
        }

        public void setSigningConfig(SigningConfig signingConfig) {
            this.signingConfig = signingConfig;
        }

        public ArrayList<File> getProguardFiles() {
            return proguardFiles;
        }
    }

    /** A Groovy object, so it answers getProperty(String) for its properties as the DSL's do. */
    public static class SigningConfig extends GroovyObjectSupport {
        private final String name;
        private File storeFile;
        private String storePassword;
        private String keyAlias;
        private String keyPassword;

        public SigningConfig(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public File getStoreFile() {
            return storeFile;
        }

        public void setStoreFile(File storeFile) {
            this.storeFile = storeFile;
        }

        public String getStorePassword() {
            return storePassword;
        }

        public void setStorePassword(String storePassword) {
            this.storePassword = storePassword;
        }

        public String getKeyAlias() {
            return keyAlias;
        }

        public void setKeyAlias(String keyAlias) {
            this.keyAlias = keyAlias;
        }

        public String getKeyPassword() {
            return keyPassword;
        }

        public void setKeyPassword(String keyPassword) {
            this.keyPassword = keyPassword;
        }
    }

    public static class ProductFlavor {
        private final String name;

        public ProductFlavor(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    public static class ApplicationVariant {
        private final BuildType buildType;
        private final String flavorName;
        private final ArrayList<Output> outputs = new ArrayList<>();

        ApplicationVariant(BuildType buildType, String flavorName, File apk) {
            this.buildType = buildType;
            this.flavorName = flavorName;
            outputs.add(new Output(apk));
        }

        public BuildType getBuildType() {
            return buildType;
        }

        public String getFlavorName() {
            return flavorName;
        }

        public ArrayList<Output> getOutputs() {
            return outputs;
        }
    }

    public static class Output {
        private final File outputFile;

        Output(File outputFile) {
            this.outputFile = outputFile;
        }

        public File getOutputFile() {
            return outputFile;
        }
    }
}
