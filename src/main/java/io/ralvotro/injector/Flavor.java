package io.ralvotro.injector;

/**
 * Plain holder for a product flavor, where an empty name means no flavor.
 */
public class Flavor {

    public Flavor() {

    }

    public String flavorName = "";
    public String apkLocation = "";
    public String outputLocation = "";

}
