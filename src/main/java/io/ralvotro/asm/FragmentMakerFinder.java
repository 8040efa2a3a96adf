/*
 * Picks out classes whose superclass or an interface is, after name mapping, a fragment type from
 * the platform, support, AndroidX or RxLifecycle libraries, while skipping classes that live in
 * Android packages. For such classes getVisitor wraps lifecycle methods in FragmentVisitor, and
 * wraps each constructor in FragmentBehaviorVisitor after adding a private transaction id field.
 * lifeCycle records which of onCreate, onCreateView, onStart and onResume the class declares, and
 * visitEnd generates each missing one through FragmentMakerVisitor. The expected order is init,
 * then getVisitor for each method, then visitEnd.
 */
package io.ralvotro.asm;

import io.ralvotro.injector.MappingDecoder;
import io.ralvotro.injector.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public class FragmentMakerFinder implements Finder {

  private final GlobalClassVisitor cv;
  /**
   * Holds state for one class at a time and stays empty until init fills it.
   */
  HashMap<String, Boolean> lifeCycle = new HashMap<String, Boolean>();
  /**
   * Static, so it spans every instance, with keys in the form className#<init> and no descriptor.
   */
  public static Set isInjectFragmentBehavior = new HashSet();

  public FragmentMakerFinder(GlobalClassVisitor globalClassVisitor) {
    this.cv = globalClassVisitor;
  }

  @Override
  public void init() {
    // Must run before each class, otherwise flags left by the previous class would stop methods
    // being generated for this one.
    lifeCycle.clear();
    lifeCycle.put("onCreate", false);
    lifeCycle.put("onCreateView", false);
    lifeCycle.put("onStart", false);
    lifeCycle.put("onResume", false);
  }

  public boolean find(String name, String superName, String[] interfaces) {
    // Only the superclass decides and the interface array is not read, while a class inside the
    // Android packages themselves is rejected.
    if (checkFragmentClass(superName) && !checkAndroidClass(name)) {
      Logger.d("SuperClass name", superName);
      return true;
    } else {

      return false;
    }
  }

  private boolean checkFragmentClass(String name) {
    // Each fixed name goes through MappingDecoder.findClass before comparing, so the check follows
    // the mapped names. A class that extends one of these only further up its hierarchy does not
    // match.
    if (name.equals(MappingDecoder.getInstance().findClass("android/support/v4/app/Fragment"))
        || name
        .equals(MappingDecoder.getInstance().findClass("android/support/v4/app/DialogFragment"))
        || name.equals(MappingDecoder.getInstance().findClass("android/support/v4/app/ListFragment"))
        ||
        name.equals(
            MappingDecoder.getInstance().findClass("android/support/v4/app/PreferenceFragment"))
        || name.equals(MappingDecoder.getInstance().findClass("androidx/fragment/app/Fragment"))
        || name.equals(MappingDecoder.getInstance().findClass("android/app/Fragment"))) {
      Logger.d("Fragment class", name);
      return true;
    } else if (name.equals(
        MappingDecoder.getInstance()
            .findClass("com/trello/rxlifecycle2/components/support/RxFragment"))
        || name.equals(
        MappingDecoder.getInstance()
            .findClass("com/trello/rxlifecycle2/components/support/RxDialogFragment"))
        || name.equals(
        MappingDecoder.getInstance()
            .findClass("com/trello/rxlifecycle2/components/support/RxAppCompatDialogFragment"))
        || name.equals(
        MappingDecoder.getInstance().findClass("com/trello/rxlifecycle2/components/RxDialogFragment"))
        ||
        name.equals(MappingDecoder.getInstance().findClass("com/trello/rxlifecycle2/components/RxFragment"))
        || name.equals(
        MappingDecoder.getInstance()
            .findClass("com/trello/rxlifecycle2/components/RxPreferenceFragment"))) {
      Logger.d("RxFragment2 class", name);
      return true;
    } else if (name.equals(
        MappingDecoder.getInstance()
            .findClass("com/trello/rxlifecycle3/components/support/RxFragment"))
        || name.equals(
        MappingDecoder.getInstance()
            .findClass("com/trello/rxlifecycle3/components/support/RxDialogFragment"))
        || name.equals(
        MappingDecoder.getInstance()
            .findClass("com/trello/rxlifecycle3/components/support/RxAppCompatDialogFragment"))
        || name.equals(
        MappingDecoder.getInstance().findClass("com/trello/rxlifecycle3/components/RxDialogFragment"))
        ||
        name.equals(MappingDecoder.getInstance().findClass("com/trello/rxlifecycle3/components/RxFragment"))
        || name.equals(
        MappingDecoder.getInstance()
            .findClass("com/trello/rxlifecycle3/components/RxPreferenceFragment"))) {
      Logger.d("RxFragment3 class", name);
      return true;
    } else {
      return false;
    }
  }

  private boolean checkAndroidClass(String name) {
    String[] steps = name.split("/");
    // For example a/b/MyFragment gives steps[0] as a, not android, so the check moves on to its
    // package a/b.
    if (steps[0].equals("android")) {
      return true;
    } else {
      // A name without "/" is in the default package, whose name is "".
      String packageName = name.substring(0, Math.max(0, name.lastIndexOf("/")));
      if (packageName.equals(MappingDecoder.getInstance().findClass("android/support/v7/app"))
          ||
          packageName.equals(MappingDecoder.getInstance().findClass("android/support/v4/app"))
          ||
          packageName.equals(MappingDecoder.getInstance().findClass("androidx/fragment/app"))) {
        return true;
      } else {
        return false;
      }
    }
  }

  private boolean checkMethod(String name, String[] allowedNameList) {
    for (String allowedName : allowedNameList) {
      if (name.equals(allowedName)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Six names are wrapped, but only four have lifeCycle entries, so a missing onActivityCreated or
   * onViewStateRestored is never generated.
   */
  private String[] getFragmentMethod() {
    List<String> methodList = new ArrayList<String>();
    methodList.add("onCreate");
    methodList.add("onCreateView");
    methodList.add("onActivityCreated");
    methodList.add("onViewStateRestored");
    methodList.add("onStart");
    methodList.add("onResume");
    String[] methodArray = new String[methodList.size()];
    methodList.toArray(methodArray);
    return methodArray;
  }

  public MethodVisitor getVisitor(
      String[] interfaceList, String className, String superName, int access, String name,
      String desc, MethodVisitor mv) {
    // A wrapped lifecycle method is flagged so visitEnd will not generate it again.
    if (find(className, superName, interfaceList) && checkMethod(name, getFragmentMethod())) {
      Logger.d("Fragment Inject", className + ", Method : " + name);
      setVisited(name);
      return new FragmentVisitor(className, access, name, desc, mv, cv);
    } else if (find(className, superName, interfaceList) && name.equals("<init>")) {
      Logger.d("Fragment Inject", className + ", Method ====: " + name);
      // The static key stops a second field from being added when the same class has several
      // constructors.
      if (!isInjectFragmentBehavior.contains(className + "#" + name)) {
        //Create field for first time only time
        FieldVisitor fieldVisitor = cv
            .visitField(Opcodes.ACC_PRIVATE, "__IMQA_FRAGMENT_TX_ID", "Ljava/lang/String;", null,
                null);
        fieldVisitor.visitEnd();
        isInjectFragmentBehavior.add(className + "#" + name);
      }

      // Every constructor is wrapped even when the field already exists, and since
      // FragmentBehaviorVisitor keys on the descriptor, each overload gets its own injection.
      return new FragmentBehaviorVisitor(className, access, name, desc, mv);
    } else {
      // Each interface name is tested as if it were the superclass, for lifecycle methods only, so
      // constructors are never handled here.
      for (String interfaceName : interfaceList) {
        if (find(className, interfaceName, interfaceList) && checkMethod(name, getFragmentMethod())) {
          Logger.d("Fragment Inject", className + ", Method : " + name);
          setVisited(name);
          return new FragmentVisitor(className, access, name, desc, mv, cv);
        }
      }
      return mv;
    }
  }

  @Override
  public void visitEnd(ClassVisitor cv, String className, String superClass,
      String[] interfaceList) {
    // visited stops a class that matches through its superclass and through one or more interfaces
    // from getting the missing methods twice.
    boolean visited = false;
    if (find(className, superClass, interfaceList)) {
      makeVisit(cv, className, superClass);
      visited = true;
    }
    for (String interfaceName : interfaceList) {
      if (find(className, interfaceName, interfaceList) && !visited) {
        makeVisit(cv, className, superClass);
        visited = true;
      }
    }
    // The class is ended here even when it matched nothing.
    cv.visitEnd();
  }

  protected void setVisited(String name) {
    switch (name) {
      case "onCreate":
        // replace changes only keys that already exist, so without init this does nothing.
        lifeCycle.replace(name, true);
        break;
      case "onCreateView":
        lifeCycle.replace(name, true);
        break;
      case "onStart":
        lifeCycle.replace(name, true);
        break;
      case "onResume":
        lifeCycle.replace(name, true);
        break;
      default:
    }
  }

  protected void makeVisit(ClassVisitor cv, String className, String superClass) {
    // HashMap key order is unspecified, so the generated methods may appear in any order.
    Set<String> cycleNames = lifeCycle.keySet();
    for (String cycleName : cycleNames) {
      if (!lifeCycle.get(cycleName)) {
        // onStart and onResume keep this no-argument void descriptor, while onCreate and
        // onCreateView get descriptors mapped through decodeDesc.
        String desc = "()V";
        switch (cycleName) {
          case "onCreate":
            desc = MappingDecoder.getInstance().decodeDesc("(Landroid/os/Bundle;)V");
            break;
          case "onCreateView":
            desc = MappingDecoder.getInstance().decodeDesc(
                "(Landroid/view/LayoutInflater;Landroid/view/ViewGroup;Landroid/os/Bundle;)Landroid/view/View;");
            break;
          default:
        }
        // Each generated method is public, and its body is whatever FragmentMakerVisitor emits
        // between visitCode and the return instruction.
        MethodVisitor mv = cv.visitMethod(Opcodes.ACC_PUBLIC, cycleName, desc, null, null);
        FragmentMakerVisitor lifecyclemv = new FragmentMakerVisitor(className, Opcodes.ACC_PUBLIC,
            cycleName, superClass, desc, mv, cv);
        lifecyclemv.visitCode();
        // onCreateView returns a View reference, so its body ends with ARETURN while the others
        // return void.
        if (cycleName.equals("onCreateView")) {
          lifecyclemv.visitInsn(Opcodes.ARETURN);
        } else {
          lifecyclemv.visitInsn(Opcodes.RETURN);
        }
        lifecyclemv.endMethod();
      }
    }

  }
}
