package io.ralvotro.injector;

import java.util.HashMap;

/**
 * A lookup table built from a mapping.txt text. Keys are the names after "->".
 */
public class MappingTable {
    HashMap<String, MapValue> map = new HashMap<>();

    public void parse(String mappingTxt) {
        String classKey = "";
        for(String line : mappingTxt.split("\n")) {
            // A line ending in ":" is a class header, and its stored key and name have the
            // trailing ":" removed. Member lines may hold ":" in their line numbers.
            if(line.trim().endsWith(":")) {
                // class
                if (line.indexOf("->") > 0) {
                    String firstLine [] = line.replace(" ", "").split("->");
                    classKey = firstLine[1].replace(":", "").replace("\r", "");
                    MapValue classMapValue = new MapValue(firstLine[0], classKey);
                    map.put(classKey, classMapValue);
                }
            } else { // method
                if (line.indexOf("->") > 0) {
                    String methodLine[] = line.split("->");
                    String methodValue = methodLine[0];
                    methodValue = methodValue.trim();
                    // The word after the return type is the method name, with its parameter list
                    // cut off at "(".
                    methodValue = methodValue.split(" ")[1];
                    methodValue = methodValue.split("\\(")[0];
                    String methodKey = methodLine[1].replace(" ", "").replace("\r", "");
                    // A method line seen before any class header looks up an empty key.
                    map.get(classKey).methods.put(methodKey, methodValue);
                }

            }
        }
    }

    public HashMap<String, MapValue> getMappingTable() {
        return map;
    }

    public class MapValue {
        public String raw;
        public String className;
        public HashMap<String, String> methods = new HashMap<>();

        public MapValue(String raw, String className) {
            this.raw = raw;
            this.className = className;
        }
    }
}
