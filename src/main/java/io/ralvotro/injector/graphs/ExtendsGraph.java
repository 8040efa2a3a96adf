/*
 * Reads compiled class files, builds a map from each superclass name to its direct subclasses, and
 * walks it breadth-first from every class the DecisionInjectClass accepts to reach all subclasses
 * below it. Classes on each chain from a reached leaf up to its starting class are marked in a
 * shared isInjectedClass map. Each file on those chains is then visited again with
 * ExtendsGraphVisitor, and the resulting InjectClassInfo is stored per class name. All work
 * happens in the constructor, so getInjectClassInfoContainer is filled as soon as the object
 * exists.
 */
package io.ralvotro.injector.graphs;

import io.ralvotro.asm.ExtendsGraphVisitor;
import io.ralvotro.asm.HierachyGraphVisitor;
import io.ralvotro.injector.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;

public class ExtendsGraph {

    /**
     * Maps a class name to the InjectClassInfo produced by ExtendsGraphVisitor; filled only during
     * construction, by getClassInfo.
     */
    private HashMap<String, InjectClassInfo> injectClassInfoContainer;
    private DecisionInjectClass decisionInjectClass;
    private DecisionInjectMethod decisionInjectMethod;

    public ExtendsGraph(ArrayList<String> fileList, DecisionInjectClass decisionInjectClass, DecisionInjectMethod decisionInjectMethod) {

        this.injectClassInfoContainer = new HashMap<String, InjectClassInfo>();
        this.decisionInjectClass = decisionInjectClass;
        this.decisionInjectMethod = decisionInjectMethod;

        init(fileList);
    }

    /**
     * Decides with the fragment classes and their lifecycle methods.
     */
    public ExtendsGraph(ArrayList<String> fileList) {
        this(fileList, new FragmentInjectDecision(), new FragmentMethodDecision());
    }

    private void init(ArrayList<String> fileList){

        // variable initializing
        ArrayList<String> edgeList = new ArrayList<String>();
        Queue<String> bfsQueue = new LinkedList<String>();
        // Maps each subclass reached during the walk to the class it was reached from, so chains
        // can be climbed back up from a leaf.
        HashMap<String, String> connectedList = new HashMap<String, String>();
        // Maps a class name to its file path, used to reopen the file in the final pass.
        HashMap<String, String> pathList = new HashMap<String, String>();
        // Maps a superclass name to the names of the classes that extend it directly.
        HashMap<String, ArrayList<String>> graphs = new HashMap<String, ArrayList<String>>();
        HashMap<String, Boolean> isInjectedClass = new HashMap<String, Boolean>();
        // Reached classes that no class extends; each one ends a chain that is climbed later.
        ArrayList<String> leafs = new ArrayList<String>();


        // get all classnames
        for(String fileAbsoluteName : fileList) {
            String names = getClassNames(fileAbsoluteName);
            // An empty result from getClassNames still splits into one element, so pathList gets
            // an entry under the empty key; only non-empty pairs become edges.
            String[] tmpEdgePair = names.split("->");
            pathList.put(tmpEdgePair[0], fileAbsoluteName);
            if(!names.equals(""))
                edgeList.add(getClassNames(fileAbsoluteName));
        }

        // make graph
        for (String edgeStr : edgeList) {
            String[] tmpEdgePair = edgeStr.split("->");
            // Only accepted classes start the walk, e.g. with FragmentInjectDecision a class whose
            // superclass matches a fragment base name; the edge itself is recorded either way.
            if (decisionInjectClass.decideInject(tmpEdgePair[0], tmpEdgePair[1])) {
                // when that class should be injected
                bfsQueue.offer(tmpEdgePair[0]);

            }

            // making graph
            if (!graphs.containsKey(tmpEdgePair[1])) {
                graphs.put(tmpEdgePair[1], new ArrayList<String>());
            }
            graphs.get(tmpEdgePair[1]).add(tmpEdgePair[0]);
        }

        // BFS to find all subclasses of the classes to inject
        while (!bfsQueue.isEmpty()) {
            String srcName = bfsQueue.peek();
            bfsQueue.poll();
            // A queued class that no class extends is a leaf; otherwise each direct subclass is
            // queued with its parent recorded, so the walk covers every depth below an accepted
            // class.
            if(!graphs.containsKey(srcName)){
                leafs.add(srcName);
                continue;
            }
            else{
                for (String dstName : graphs.get(srcName)) {
                    connectedList.put(dstName, srcName);
                    bfsQueue.offer(dstName);
                }
            }
        }

        // leaf 부터 father 로 올라가면서 inject 되는 클래스 들 전부 isInjected를 true로 변경
        for (String leaf : leafs) {
            // Climbing stops at the first class with no recorded parent, which the loop body
            // skips, so the put after the loop marks that class too.
            String startClassName = leaf;
            while(connectedList.containsKey(startClassName)){
                isInjectedClass.put(startClassName, true);
                startClassName = connectedList.get(startClassName);
            }
            isInjectedClass.put(startClassName, true);
        }

        // leaf 부터 father 확인하고 올라가면서 이름 등록
        for (String leaf : leafs) {
            // Runs only after all marking, so every visitor sees the complete isInjectedClass map;
            // a class on several chains is visited once per chain and its entry is replaced by the
            // last result.
            String startClassName = leaf;
            while(connectedList.containsKey(startClassName)){
                getClassInfo(pathList.get(startClassName), isInjectedClass);
                startClassName = connectedList.get(startClassName);
            }
            getClassInfo(pathList.get(startClassName), isInjectedClass);
        }
    }

    /**
     * Reads one class file with HierachyGraphVisitor and returns "name->superName", or an empty
     * string when either name is empty or the file cannot be read.
     */
    private String getClassNames(String fileAbsoluteName) {
        String classNamePair = "";
        File classFile = new File(fileAbsoluteName);
        try (InputStream visitInputStream = new FileInputStream(classFile)) {
            ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
            ClassReader cr = new ClassReader(visitInputStream);
            HierachyGraphVisitor hgv = new HierachyGraphVisitor(cw);

            cr.accept(hgv, 0);
            classNamePair = hgv.getClassName() + "->" + hgv.getSuperName();
            if(hgv.getClassName().equals("") || hgv.getSuperName().equals(""))
                classNamePair = "";

        } catch (FileNotFoundException e) {
            Logger.e("Global Inject", "Not Found class");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return classNamePair;
    }

    /**
     * Visits one class file with ExtendsGraphVisitor, handing it both decisions and the marking
     * map, and stores its InjectClassInfo under the visited class name; read errors are only
     * logged.
     */
    private String getClassInfo(String fileAbsoluteName, HashMap<String, Boolean> isInjectedClass) {
        String classNamePair = "";
        File classFile = new File(fileAbsoluteName);
        try (InputStream visitInputStream = new FileInputStream(classFile)) {
            ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
            ClassReader cr = new ClassReader(visitInputStream);
            ExtendsGraphVisitor egv = new ExtendsGraphVisitor(cw, this.decisionInjectClass, this.decisionInjectMethod, isInjectedClass);

            cr.accept(egv, 0);
            classNamePair = egv.getClassName() + "->" + egv.getSuperName();
            injectClassInfoContainer.put(egv.getClassName(), egv.getInjectClassInfo());

        } catch (FileNotFoundException e) {
            Logger.e("Global Inject", "Not Found class");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return classNamePair;
    }

    /**
     * Returns the field itself, so callers share and can change the stored map.
     */
    public HashMap<String, InjectClassInfo> getInjectClassInfoContainer(){
        return injectClassInfoContainer;
    }
}
