/*
 * Wraps View listeners created by lambdas or method references. After each invokedynamic whose
 * descriptor returns an OnClick, OnLongClick, OnFocusChange, Key or Touch listener, it pushes the
 * current source line and calls the matching IMQA newInstance factory, so the factory's result
 * replaces the listener on the stack. visitLineNumber keeps activeLine current. A static key list
 * shared by all instances keeps one site from being wrapped twice until clearInjectedList runs.
 */
package io.ralvotro.asm;

import io.ralvotro.injector.util.Logger;

import java.util.ArrayList;

import org.objectweb.asm.Handle;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.AdviceAdapter;

public class LambdaEventVisitor extends AdviceAdapter {

    /**
     * Last line seen by visitLineNumber; stays 0 until the first entry, so a site before any line
     * entry is tagged and keyed with 0.
     */
    private int activeLine;
    private String className;
    /**
     * Static, so keys persist across every class and method visited in this JVM until cleared;
     * contains is a linear scan.
     */
    private static ArrayList<String> injectedList = new ArrayList<String>();

    public static void clearInjectedList() {
        Logger.d("LambdaEventVisitor", "Clear Injected List");
        injectedList.clear();
    }

    protected LambdaEventVisitor(String className, int access, String name, String desc, MethodVisitor mv) {
        super(Opcodes.ASM7, mv, access, name, desc);
        this.className = className;
    }


    @Override
    public void visitInvokeDynamicInsn(String name, String desc, Handle bsm, Object... bsmArgs) {
        // The original instruction is emitted first, leaving the listener on the stack for the
        // factory call that follows.
        super.visitInvokeDynamicInsn(name, desc, bsm, bsmArgs);
        // Key is class, name, descriptor and line, so two identical lambdas on the same source line
        // of one class count as one site.
        String injectKey = className+name+desc+Integer.toString(activeLine);
        if(injectedList.contains(injectKey)) {
           return;
        }

        // Only the return type counts: a lambda that merely captures a listener yields another type.
        if(desc.endsWith(")Landroid/view/View$OnClickListener;")) {
            // The line becomes the int second argument in each factory descriptor.
            mv.visitLdcInsn(activeLine);
            mv.visitMethodInsn(INVOKESTATIC, "io/ralvotro/mpm/event/IMQAOnClickListener", "newInstance", "(Landroid/view/View$OnClickListener;I)Lio/ralvotro/mpm/event/IMQAOnClickListener;", false);
            Logger.d("LambdaEventVisitor", name+" . "+desc+"On Click Event Inject");
            injectedList.add(injectKey);
        } else if(desc.endsWith(")Landroid/view/View$OnLongClickListener;")) {
            mv.visitLdcInsn(activeLine);
            mv.visitMethodInsn(INVOKESTATIC, "io/ralvotro/mpm/event/IMQAOnLongClickListener", "newInstance", "(Landroid/view/View$OnLongClickListener;I)Lio/ralvotro/mpm/event/IMQAOnLongClickListener;", false);
            Logger.d("LambdaEventVisitor", name+" . "+desc+"On Long Click Event Inject");
            injectedList.add(injectKey);
        } else if(desc.endsWith(")Landroid/view/View$OnFocusChangeListener;")) {
            mv.visitLdcInsn(activeLine);
            mv.visitMethodInsn(INVOKESTATIC, "io/ralvotro/mpm/event/IMQAOnFocusChangeListener", "newInstance", "(Landroid/view/View$OnFocusChangeListener;I)Lio/ralvotro/mpm/event/IMQAOnFocusChangeListener;", false);
            Logger.d("LambdaEventVisitor", name+" . "+desc+"On Focus Change Event Inject");
            injectedList.add(injectKey);
        } else if(desc.endsWith(")Landroid/view/View$OnKeyListener;")) {
            mv.visitLdcInsn(activeLine);
            mv.visitMethodInsn(INVOKESTATIC, "io/ralvotro/mpm/event/IMQAOnKeyListener", "newInstance", "(Landroid/view/View$OnKeyListener;I)Lio/ralvotro/mpm/event/IMQAOnKeyListener;", false);
            Logger.d("LambdaEventVisitor", name+" . "+desc+"On Key Event Inject");
            injectedList.add(injectKey);
        } else if(desc.endsWith(")Landroid/view/View$OnTouchListener;")) {
            mv.visitLdcInsn(activeLine);
            mv.visitMethodInsn(INVOKESTATIC, "io/ralvotro/mpm/event/IMQAOnTouchListener", "newInstance", "(Landroid/view/View$OnTouchListener;I)Lio/ralvotro/mpm/event/IMQAOnTouchListener;", false);
            Logger.d("LambdaEventVisitor", name+" . "+desc+"On Touch Event Inject");
            injectedList.add(injectKey);
        }
    }

    @Override
    public void visitLineNumber(int line, Label start) {
        super.visitLineNumber(line, start);
        activeLine = line;
    }
}
