package io.ralvotro.injector;

/**
 * Checked exception whose message quotes the flavor name that was not found.
 */
class FlavorNotFoundException extends Exception {
    FlavorNotFoundException(String flavorName) {
        super("Flavor \"" + flavorName + "\" Not Found");
    }
}
