package io.ralvotro.injector;

/**
 * Null-object build option whose isEmpty is always true, so CompileAction applies none of its
 * paths.
 */
public class EmptyIMQAOption extends IMQABuildOption {
    @Override
    public boolean isEmpty() {
        return true;
    }
}
