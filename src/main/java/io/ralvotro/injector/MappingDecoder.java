package io.ralvotro.injector;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * A process-wide singleton. Until init is called, every lookup returns its input unchanged.
 */
public class MappingDecoder {
    MappingTable mappingTable = new MappingTable();

    private MappingDecoder() {}
    private static MappingDecoder decoder = new MappingDecoder();

    public static MappingDecoder getInstance() {
        return decoder;
    }

    private boolean isDecoded = false;

    public void init(File mappingFile) {
        // readLine drops the line terminators and nothing is added back, so the text given to
        // parse is one line with all the mapping entries joined.
        StringBuilder result = new StringBuilder("");
        try {
            //Get the text file
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(mappingFile)));

            //read each line
            String s = null;
            while ((s = reader.readLine()) != null) {
                result.append(s);
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        mappingTable.parse(result.toString());
        // isDecoded is set even after a read error, so a missing file gives an empty table but
        // still switches lookups on.
        isDecoded = true;
    }

    public boolean isDecoded() {
        return isDecoded;
    }

    public String decodeDesc(String methodDesc) {
        if (!isDecoded) {
            return methodDesc;
        }
        // Table keys use dots, so slashes are converted before lookup and converted back on
        // return.
        methodDesc = methodDesc.replace("/", ".");

        String paramString = getParamterString(methodDesc);
        String[] params = getParameters(paramString);
        ClassDesc[] paramsDesc = new ClassDesc[params.length];
        ClassDesc returnDesc = new ClassDesc(getReturnString(methodDesc));

        for (int i=0; i < params.length; i++) {
            paramsDesc[i] = new ClassDesc(params[i]);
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
        ClassDesc field = new ClassDesc(fieldDesc);
        field.desc = findClass(field.desc);
        // A void type returns just "V". Any other type is always emitted as an object type ending
        // in ";".
        if (field.type.equals("V")) {
            return field.type;
        }
        return (field.type + field.desc + ";").replace(".", "/");
    }

    private String makeDesc(ClassDesc[] paramsDesc, ClassDesc returnDesc) {
        StringBuilder result = new StringBuilder("(");
        for (ClassDesc param : paramsDesc) {
            result.append(param.type);
            result.append(param.desc);
            result.append(";");
        }
        result.append(")");
        result.append(returnDesc.type);
        // An empty return desc (a primitive or V) gets no trailing ";".
        if (!returnDesc.desc.equals("")) {
            result.append(returnDesc.desc);
            result.append(";");
        }
        return result.toString().replace(".", "/");
    }

    private String getParamterString(String methodDesc) {
        int startIndex = methodDesc.indexOf("(");
        int endIndex = methodDesc.indexOf(")");

        // Empty parentheses give no parameters. Splitting "" still yields one empty element, which
        // ClassDesc turns into empty strings.
        if (endIndex - startIndex == 1) {
            return "";
        }

        // The "-1" drops the final ";" so that split(";") produces no trailing empty entry.
        return methodDesc.substring(methodDesc.indexOf("(") + 1, methodDesc.lastIndexOf(")") -1);
    }

    private String[] getParameters(String parameterString) {
        String[] parameters = parameterString.split(";");
        return parameters;
    }

    private String getMappingString(String parameter) {
        String mappingString = parameter.replace("/", ".");
        return mappingString;
    }

    private String getReturnString(String methodDesc) {
        // With no ")" the whole string is treated as the return type.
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
        if (mappingTable.getMappingTable().get(clazz) != null &&
                mappingTable.getMappingTable().get(clazz).methods.get(method) != null) {
            return mappingTable.getMappingTable().get(clazz).methods.get(method).replace(".", "/");
        }
        return method.replace(".", "/");
    }

    /**
     * Splits one descriptor into its first character (type) and the text up to the last ";"
     * (desc). For example "Ljava.net.URL;" gives "L" and "java.net.URL".
     */
    private class ClassDesc {
        public String type;
        public String desc;

        public ClassDesc(String desc) {
            type = "";
            this.desc = "";
            if (desc.length() > 0) {
                this.type = desc.substring(0, 1);
                if (desc.lastIndexOf(";") > 0) {
                    this.desc = desc.substring(1, desc.lastIndexOf(";"));
                } else {
                    this.desc = desc.substring(1);
                }
            }
        }
    }

}
