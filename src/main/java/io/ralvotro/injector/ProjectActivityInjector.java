/*
 * Instruments the class of one manifest activity in place. The constructor turns the manifest name
 * into an internal class name and rejects names outside the app package unless library activities
 * are allowed. Then beforeInject finds the class file under the build location, inject rewrites it
 * and afterInject logs the outcome. inject and afterInject read the file that beforeInject found,
 * so they must come after it.
 */
package io.ralvotro.injector;

import io.ralvotro.injector.util.BuildOption;
import io.ralvotro.injector.util.BuildToolUtil;
import io.ralvotro.injector.util.Logger;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.AdviceAdapter;

/**
 * Reports onCreate, onStart and onResume of one activity of the manifest to ActivityLifecycle, at
 * entry and before every return.
 */
public class ProjectActivityInjector extends BaseActivityInjector {
    /**
     * Keys are class#method, so a method is instrumented once in a build.
     */
    private static Set<String> injectedMethods = new HashSet<>();

    private String className;
    private File classFile;
    private ArrayList<String> injected = new ArrayList<>();

    /**
     * The activity name may be relative (".Main"), plain ("Main") or full ("com.x.Main");
     * packageName uses "/" separators.
     */
    public ProjectActivityInjector(String projectName, String packageName, String activityName, String buildLocation) throws InjectorException {
        super(projectName, packageName, activityName, buildLocation);
        if (activityName.startsWith(".")) {
            // A relative name is appended to the package, so com/x with ".ui.Main" gives
            // com/x/ui/Main.
            className = packageName + activityName.replace(".", "/");
        } else if (!activityName.contains(".")) {
            className = packageName + "/" + activityName;
        } else {
            // A full name is converted as written, so it may lie outside the package and is
            // checked next.
            className = activityName.replace(".", "/");
        }
        // Throwing lets the caller skip this activity. A class outside the package gets through
        // only with libraryActivityInject set.
        if (!className.startsWith(packageName + "/") && !BuildOption.libraryActivityInject) {
            throw new InjectorException();
        }
    }

    @Override
    protected void beforeInject() {
        for (String file : BuildToolUtil.getBuildLocationFiles(buildLocation)) {
            // Separators are normalised so Windows paths match too. The leading "/" keeps a class
            // such as xcom/x/Main from matching com/x/Main.
            if (file.replace("\\", "/").endsWith("/" + className + ".class")) {
                classFile = new File(file);
                break;
            }
        }
    }

    @Override
    protected void inject() {
        // If no class file was found, the build output is left untouched.
        if (classFile == null) {
            return;
        }
        try {
            ClassReader cr = new ClassReader(Files.readAllBytes(classFile.toPath()));
            ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
            cr.accept(new ClassVisitor(Opcodes.ASM7, cw) {
                @Override
                public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
                    MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
                    // Only these exact signatures qualify, so an onCreate with another descriptor
                    // passes through. The set add comes last, so a method is recorded only when it
                    // matches, and a second pass over the same class in one build adds nothing.
                    if (((name.equals("onCreate") && desc.equals("(Landroid/os/Bundle;)V"))
                            || ((name.equals("onStart") || name.equals("onResume")) && desc.equals("()V")))
                            && injectedMethods.add(className + "#" + name)) {
                        injected.add(name);
                        return new LifecycleVisitor(mv, access, name, desc);
                    }
                    return mv;
                }
            }, ClassReader.EXPAND_FRAMES);
            Files.write(classFile.toPath(), cw.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void afterInject() {
        if (classFile == null) {
            Logger.d("Activity Inject", className + " not found in " + buildLocation);
        } else {
            Logger.d("Activity Inject", className + " " + injected);
        }
    }

    private static class LifecycleVisitor extends AdviceAdapter {
        private final String methodName;

        LifecycleVisitor(MethodVisitor mv, int access, String name, String desc) {
            super(Opcodes.ASM7, mv, access, name, desc);
            this.methodName = name;
        }

        @Override
        protected void onMethodEnter() {
            callLifecycle("enter");
        }

        @Override
        protected void onMethodExit(int opcode) {
            // Exits by throw are not reported, so a method that throws gets an enter call without
            // an exit.
            if (opcode != ATHROW) {
                callLifecycle("exit");
            }
        }

        private void callLifecycle(String hook) {
            // Pushes the activity and then the method name, matching the (Object, String)
            // descriptor of ActivityLifecycle's enter and exit.
            mv.visitVarInsn(ALOAD, 0);
            mv.visitLdcInsn(methodName);
            mv.visitMethodInsn(INVOKESTATIC, "io/ralvotro/mpm/lifecycle/ActivityLifecycle", hook, "(Ljava/lang/Object;Ljava/lang/String;)V", false);
        }
    }
}
