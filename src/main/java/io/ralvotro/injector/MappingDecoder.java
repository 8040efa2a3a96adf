/*
 * Holds one shared MappingTable and translates class names, method names and type descriptors
 * through it. Until init has read a mapping file, each public lookup returns its input unchanged.
 * After that, names are switched from '/' to '.' form to match the table's keys, looked up, and
 * switched back to '/' form. decodeDesc splits a method descriptor into parameter and return
 * entries, maps each entry's class name, and rebuilds the string with makeDesc.
 */
package io.ralvotro.injector;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class MappingDecoder {
    MappingTable mappingTable = new MappingTable();

    private MappingDecoder() {}
    /**
     * Created eagerly at class load, so every getInstance caller shares one table and one
     * isDecoded flag.
     */
    private static MappingDecoder decoder = new MappingDecoder();

    public static MappingDecoder getInstance() {
        return decoder;
    }

    private boolean isDecoded = false;

    public void init(File mappingFile) {
        // readLine drops the line terminators, so each line gets its "\n" back for parse.
        StringBuilder result = new StringBuilder("");
        //Get the text file
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(mappingFile)))) {
            //read each line
            String s = null;
            while ((s = reader.readLine()) != null) {
                result.append(s).append("\n");
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Runs even when reading failed: the exception is printed, whatever was read, possibly
        // nothing, is parsed, and isDecoded still becomes true.
        mappingTable.parse(result.toString());
        isDecoded = true;
    }

    public boolean isDecoded() {
        return isDecoded;
    }

    public String decodeDesc(String methodDesc) {
        if (!isDecoded) {
            return methodDesc;
        }
        methodDesc = methodDesc.replace("/", ".");

        // Trace for "(Ljava/net/URL;)V": the dotted form gives parameter string "Ljava.net.URL;",
        // one entry with class name "java.net.URL", and return "V" with no class name. With no
        // table hits, makeDesc rebuilds "(Ljava/net/URL;)V".
        String paramString = getParameterString(methodDesc);
        String[] params = getParameters(paramString);
        ClassDesc[] paramsDesc = new ClassDesc[params.length];
        ClassDesc returnDesc = new ClassDesc(getReturnString(methodDesc));

        for (int i=0; i < params.length; i++) {
            paramsDesc[i] = new ClassDesc(params[i]);
            // Only the class-name part is looked up, so array dimensions and the L prefix survive
            // a replacement.
            if (mappingTable.getMappingTable().get(paramsDesc[i].desc) != null)
                paramsDesc[i].desc = mappingTable.getMappingTable().get(paramsDesc[i].desc).className;
        }
        if (mappingTable.getMappingTable().get(returnDesc.desc) != null)
            returnDesc.desc = mappingTable.getMappingTable().get(returnDesc.desc).className;

        return makeDesc(paramsDesc, returnDesc).replace(".", "/");
    }

    public String decodeField(String fieldDesc) {
        if (!isDecoded) {
            return fieldDesc;
        }
        fieldDesc = fieldDesc.replace("/", ".");
        // Handles one type descriptor, not a method: "Ljava/net/URL;" has its class name passed
        // through findClass and is rebuilt around it.
        ClassDesc field = new ClassDesc(fieldDesc);
        field.desc = findClass(field.desc);
        return field.toDescriptor().replace(".", "/");
    }

    private String makeDesc(ClassDesc[] paramsDesc, ClassDesc returnDesc) {
        StringBuilder result = new StringBuilder("(");
        for (ClassDesc param : paramsDesc) {
            result.append(param.toDescriptor());
        }
        result.append(")");
        result.append(returnDesc.toDescriptor());
        return result.toString().replace(".", "/");
    }

    private String getParameterString(String methodDesc) {
        int startIndex = methodDesc.indexOf("(");
        int endIndex = methodDesc.indexOf(")");

        // Empty parentheses give no parameters.
        if (endIndex - startIndex == 1) {
            return "";
        }

        return methodDesc.substring(methodDesc.indexOf("(") + 1, methodDesc.lastIndexOf(")"));
    }

    /**
     * One entry a parameter: array dimensions, then a primitive or "L...;", e.g. "I", "[J",
     * "Ljava.net.URL;".
     */
    private String[] getParameters(String parameterString) {
        ArrayList<String> parameters = new ArrayList<>();
        int start = 0;
        // start marks the first character of the current entry, and skipping '[' leaves it on the
        // first bracket. Jumping i to the ';' of an L type keeps letters inside the class name
        // from being read as primitives. For "I[JLa.B;" the entries are "I", "[J" and "La.B;".
        for (int i = 0; i < parameterString.length(); i++) {
            char c = parameterString.charAt(i);
            if (c == '[') {
                continue;
            }
            if (c == 'L') {
                i = parameterString.indexOf(';', i);
            }
            parameters.add(parameterString.substring(start, i + 1));
            start = i + 1;
        }
        return parameters.toArray(new String[0]);
    }

    private String getMappingString(String parameter) {
        return parameter.replace("/", ".");
    }

    private String getReturnString(String methodDesc) {
        // When splitting on ")" gives one piece, as for input with no ")", the whole input is
        // returned; otherwise the text after the ")" is.
        if (methodDesc.split("\\)").length == 1) {
            return methodDesc;
        }
        return methodDesc.split("\\)")[1];
    }


    public String findClass(String clazz) {
        if (!isDecoded) {
            return clazz;
        }
        clazz = clazz.replace("/", ".");
        // The table is keyed by the dotted name, so "java/net/URL" is looked up as "java.net.URL".
        // On a miss the name comes back in slash form.
        if (mappingTable.getMappingTable().get(clazz) != null) {
            return mappingTable.getMappingTable().get(clazz).className.replace(".", "/");
        }
        return clazz.replace(".", "/");
    }

    public String findMethod(String clazz, String method) {
        if (!isDecoded) {
            return method;
        }
        clazz = clazz.replace("/", ".");
        method = method.replace("/", ".");
        // Needs both a class entry and a method entry under it; otherwise the method name comes
        // back with dots turned into slashes.
        if (mappingTable.getMappingTable().get(clazz) != null &&
                mappingTable.getMappingTable().get(clazz).methods.get(method) != null) {
            return mappingTable.getMappingTable().get(clazz).methods.get(method).replace(".", "/");
        }
        return method.replace(".", "/");
    }

    /**
     * Splits one descriptor into its array dimensions and first character (type) and the class
     * name up to the last ";" (desc). For example "Ljava.net.URL;" gives "L" and "java.net.URL",
     * "[I" gives "[I" and "".
     */
    private class ClassDesc {
        public String type;
        public String desc;

        public ClassDesc(String desc) {
            type = "";
            this.desc = "";
            if (desc.length() > 0) {
                // typeEnd is the index just past the last '[' (0 with none), so type takes the
                // brackets plus one type letter.
                int typeEnd = desc.lastIndexOf("[") + 1;
                this.type = desc.substring(0, typeEnd + 1);
                if (desc.lastIndexOf(";") > 0) {
                    this.desc = desc.substring(typeEnd + 1, desc.lastIndexOf(";"));
                } else {
                    this.desc = desc.substring(typeEnd + 1);
                }
            }
        }

        /**
         * A primitive or void type is just its type; an object type ends in ";".
         */
        public String toDescriptor() {
            return desc.equals("") ? type : type + desc + ";";
        }
    }

}
