/*
 * Checked, package-private exception; the no-argument form uses a fixed message.
 */
package io.ralvotro.injector;

class InjectorException extends Exception {
    InjectorException() {
        super("Library Activity Found Exception");
    }

    InjectorException(String msg){
        super(msg);
    }
}
