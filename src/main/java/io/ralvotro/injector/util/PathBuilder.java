/*
 * Builds slash-separated paths: getBuilder normalizes a starting path, addPath appends segments
 * with one slash between them, and toString turns any remaining backslashes into slashes. Static
 * checks report the host OS from the os.name property, read once at class load.
 */
package io.ralvotro.injector.util;

public class PathBuilder {
    /*
     * isWindows OS : windows / isMac OS : mac / isUnix OS : Unix, Linux, AIX / isSolaris OS : Solaris
     * */
    private static String OS = System.getProperty("os.name").toLowerCase();
    StringBuilder builder = new StringBuilder();

    private PathBuilder() {
    }

    private PathBuilder(String s) {
        builder = new StringBuilder(s);
    }

    static public PathBuilder getBuilder() {
        return new PathBuilder();
    }

    static public PathBuilder getBuilder(String s) {
        String otherSpliter = "\\";
        String spliter = "/";
        s = s.replace(otherSpliter, spliter);
        // Drops one trailing slash, e.g. "C:\out\" becomes "C:/out"; an empty start stays empty.
        if (s.length() > 0 && s.lastIndexOf(spliter) == s.length() - 1)
            s = s.substring(0, s.lastIndexOf(spliter));
        return new PathBuilder(s);
    }

    /**
     * Trims one trailing and one leading slash before joining, so getBuilder("a/").addPath("/b/")
     * gives "a/b"; an empty segment is skipped, and on an empty builder the result starts with a
     * slash, e.g. "/b".
     */
    public PathBuilder addPath(String s) {
        if (s.equals("")) {
            return this;
        }

        String otherSpliter = "\\";
        String spliter = "/";
        s = s.replace(otherSpliter, spliter);

        if (s.lastIndexOf(spliter) == s.length() - 1)
            s = s.substring(0, s.lastIndexOf(spliter));

        if (s.indexOf(spliter) == 0)
            s = s.substring(1, s.length());

        builder.append(spliter);
        builder.append(s);
        return this;
    }

    public String toString() {
        String otherSpliter = "\\";
        String spliter = "/";
        return builder.toString().replace(otherSpliter, spliter);
    }

    public static boolean isWindows() {

        return (OS.indexOf("win") >= 0);

    }

    public static boolean isMac() {

        return (OS.indexOf("mac") >= 0);

    }

    public static boolean isUnix() {

        return (OS.indexOf("nix") >= 0 || OS.indexOf("nux") >= 0 || OS.indexOf("aix") >= 0);

    }

    public static boolean isSolaris() {

        return (OS.indexOf("sunos") >= 0);

    }

}
