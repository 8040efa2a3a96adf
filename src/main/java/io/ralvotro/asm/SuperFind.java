/*
 * Reads compiled class files with ASM to learn superclass names. The one-argument find returns the
 * direct superclass of one file, or an empty string when the file can't be opened or read. The
 * four-argument find walks the chain of baseDir/<name>.class files with FindClassVisitor.
 */
package io.ralvotro.asm;

import io.ralvotro.injector.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;

public class SuperFind {
    public static String find(File classFile) {
        String superName ="";
        try (InputStream visitorInputStream = new FileInputStream(classFile)) {
            ClassReader cr = new ClassReader(visitorInputStream);
            superName = cr.getSuperName();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return superName;
    }

    /**
     * Returns getSuperClass of the last class read, so on a match it names the parent of the class
     * declaring the method; a missing file ends the walk and returns the name whose file was
     * absent.
     */
    public static String find(String baseDir, String classFullName, String findMethod, String findDesc) {
        String superName = classFullName;
        boolean endFind = false;
        while (!endFind) {
            Logger.d("FINDING");
            try (InputStream visitorInputStream = new FileInputStream(baseDir+"/"+superName+".class")) {
                ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
                ClassReader cr = new ClassReader(visitorInputStream);
                FindClassVisitor cv = new FindClassVisitor(cw, findMethod, findDesc);
                cr.accept(cv, ClassReader.SKIP_FRAMES);
                superName = cv.getSuperClass();
                endFind = cv.isFind() || cv.isRoot();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                endFind = true;
            } catch (IOException e) {
                e.printStackTrace();
                endFind = true;
            }
        }
        return superName;
    }
}
