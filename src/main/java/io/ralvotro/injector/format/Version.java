/*
 * Holds a version split on dots into integer major and minor parts and a text third part, filled
 * in place by parse, printed back by toString, and checked for a numeric third part by
 * isMicroInteger.
 */
package io.ralvotro.injector.format;

import io.ralvotro.injector.util.Logger;

public class Version{
    public int majorVersion;
    public int minorVersion;
    public String microVersion;

    @Override
    public String toString() {
        return majorVersion + "." + minorVersion + "." + microVersion;
    }

    /**
     * For "7.1" major becomes 7 and minor 1, then the missing third part throws; the error is only
     * logged, so microVersion keeps its old value and this object is still returned.
     */
    public Version parse(String version){
        try{
            String[] splitedVersion = version.split("\\.");
            majorVersion = Integer.parseInt(splitedVersion[0]);
            minorVersion = Integer.parseInt(splitedVersion[1]);
            microVersion = splitedVersion[2];
        } catch(Exception e) {
            Logger.d("IMQA ERROR", e.getMessage());
        }
        return this;
    }

    public boolean isMicroInteger() {
        try{
            Integer.parseInt(microVersion);
        } catch(NumberFormatException e){
            return false;
        } catch(NullPointerException e){
            return false;
        }
        return true;
    }
}
