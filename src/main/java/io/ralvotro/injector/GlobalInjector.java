/*
 * Supplies a bytecode transformer with a fixed table of network call sites and the static wrap
 * methods tied to them, then runs it over one class file. beforeInject stores the table in
 * GlobalTransformer through a static setter, and inject hands GlobalTransformer the file at
 * buildLocation plus targetClass, so the table must be set first. Every owner class and descriptor
 * in the table passes through MappingDecoder, which returns names unchanged until its init has
 * loaded a mapping file. The table therefore reflects whatever mapping was loaded when
 * beforeInject ran.
 */
package io.ralvotro.injector;

import io.ralvotro.asm.CheckList;
import io.ralvotro.asm.GlobalTransformer;
import io.ralvotro.asm.InjectMethod;
import io.ralvotro.injector.util.BuildToolUtil;

import java.io.File;
import java.util.HashMap;

import org.objectweb.asm.Opcodes;

public class GlobalInjector extends BaseGlobalInjector {

    public GlobalInjector(String className, String buildLocation) {
            super(className, buildLocation);
            BuildToolUtil.getBuildLocationFiles(buildLocation);
    }

    @Override
    protected void beforeInject() {
        GlobalTransformer.setGlobalCheck(getInjectCheckList());
    }

    @Override
    protected void inject() {
        // Plain string join: buildLocation "out/classes" and targetClass "a/B.class" give
        // "out/classes/a/B.class"; a trailing slash on buildLocation would yield a double slash.
        File classFile = new File(buildLocation + "/" + targetClass);
        GlobalTransformer.doTransform(classFile);
    }

    @Override
    protected void afterInject() {
        return;
    }

    /**
     * Keys describe a call to match: opcode, owner class, method name and descriptor. Values
     * describe a static call to a wrap method. A fresh map is built on each call.
     */
    private HashMap<CheckList, InjectMethod> getInjectCheckList() {
        HashMap<CheckList, InjectMethod> globalCheck = new HashMap<>();

        // This one InjectMethod object is the value for five keys below, so a change to its fields
        // affects all five.
        InjectMethod injectHttpUrlConnectionMethod = new InjectMethod();
        injectHttpUrlConnectionMethod.opcode = Opcodes.INVOKESTATIC;
        injectHttpUrlConnectionMethod.className = "io/ralvotro/core/http/ConnectionWrapper";
        injectHttpUrlConnectionMethod.methodName = "wrap";
        injectHttpUrlConnectionMethod.desc = MappingDecoder.getInstance().decodeDesc("(Ljava/net/HttpURLConnection;)Ljava/net/URLConnection;");

        // Matches the no-argument URL.openConnection() call; the next entry adds the Proxy
        // overload.
        globalCheck.put(new CheckList(Opcodes.INVOKEVIRTUAL,
                MappingDecoder.getInstance().findClass("java/net/URL"), // HttpUrlConnection
                "openConnection",
                MappingDecoder.getInstance().decodeDesc("()Ljava/net/URLConnection;")),
                injectHttpUrlConnectionMethod);

        globalCheck.put(new CheckList(Opcodes.INVOKEVIRTUAL,
                        MappingDecoder.getInstance().findClass("java/net/URL"), // HttpUrlConnection
                        "openConnection",
                        MappingDecoder.getInstance().decodeDesc("(Ljava/net/Proxy;)Ljava/net/URLConnection;")),
                injectHttpUrlConnectionMethod);

        // OkHttp 엔진 URL

        globalCheck.put(new CheckList(Opcodes.INVOKEVIRTUAL,
                MappingDecoder.getInstance().findClass("com/squareup/okhttp/OkHttpClient"),
                "open",
                MappingDecoder.getInstance().decodeDesc("(Ljava/net/URL;)Ljava/net/HttpURLConnection;")),
                injectHttpUrlConnectionMethod);

        // OkHttpClient.open with URL and Proxy, and OkUrlFactory.open next, share the same wrap as
        // URL.openConnection.
        globalCheck.put(new CheckList(Opcodes.INVOKEVIRTUAL,
                        MappingDecoder.getInstance().findClass("com/squareup/okhttp/OkHttpClient"),
                        "open",
                        MappingDecoder.getInstance().decodeDesc("(Ljava/net/URL;Ljava/net/Proxy;)Ljava/net/HttpURLConnection;")),
                injectHttpUrlConnectionMethod);

        globalCheck.put(new CheckList(Opcodes.INVOKEVIRTUAL,
                        MappingDecoder.getInstance().findClass("com/squareup/okhttp/OkUrlFactory"),
                        "open",
                        MappingDecoder.getInstance().decodeDesc("(Ljava/net/URL;)Ljava/net/HttpURLConnection;")),
                injectHttpUrlConnectionMethod);

        // okhttp3
        InjectMethod injectOkHttpMethod = new InjectMethod();
        injectOkHttpMethod.opcode = Opcodes.INVOKESTATIC;
        injectOkHttpMethod.className = "io/ralvotro/mpm/network/OkHttpConnectionWrapper";
        injectOkHttpMethod.methodName = "wrap";
        injectOkHttpMethod.desc = MappingDecoder.getInstance().decodeDesc("(Lokhttp3/OkHttpClient$Builder;)Lokhttp3/OkHttpClient$Builder;");

        // INVOKESPECIAL with name <init> and ()V matches only the no-argument Builder constructor;
        // Builder constructors with other descriptors don't match this key. The wrap takes and
        // returns a Builder.
        globalCheck.put(new CheckList(Opcodes.INVOKESPECIAL,
                        MappingDecoder.getInstance().findClass("okhttp3/OkHttpClient$Builder"),
                        "<init>",
                        MappingDecoder.getInstance().decodeDesc("()V")),
                injectOkHttpMethod);


        // legacy httpclient
        InjectMethod injectHttpLegacyClientMethod = new InjectMethod();
        injectHttpLegacyClientMethod.opcode = Opcodes.INVOKESTATIC;
        injectHttpLegacyClientMethod.className = "io/ralvotro/mpm/network/HttpLegacyClientConnectionWrapper";
        injectHttpLegacyClientMethod.methodName = "wrap";
        injectHttpLegacyClientMethod.desc = MappingDecoder.getInstance().decodeDesc("(Lorg/apache/http/impl/client/DefaultHttpClient;)Lorg/apache/http/impl/client/DefaultHttpClient;");

        // Same pattern for the Apache DefaultHttpClient no-argument constructor.
        globalCheck.put(new CheckList(Opcodes.INVOKESPECIAL,
                        MappingDecoder.getInstance().findClass("org/apache/http/impl/client/DefaultHttpClient"),
                        "<init>",
                        MappingDecoder.getInstance().decodeDesc("()V")),
                injectHttpLegacyClientMethod);

        //volley
        InjectMethod injectVolleyMethod = new InjectMethod();
        injectVolleyMethod.opcode = Opcodes.INVOKESTATIC;
        injectVolleyMethod.className = "io/ralvotro/mpm/network/VolleyConnectionWrapper";
        injectVolleyMethod.methodName = "wrap";
        // Unlike the others, this wrap has the exact descriptor of the call it is keyed on,
        // Volley.newRequestQueue(Context) returning RequestQueue.
        injectVolleyMethod.desc = MappingDecoder.getInstance().decodeDesc("(Landroid/content/Context;)Lcom/android/volley/RequestQueue;");

        globalCheck.put(new CheckList(Opcodes.INVOKESTATIC,
                        MappingDecoder.getInstance().findClass("com/android/volley/toolbox/Volley"),
                        "newRequestQueue",
                        MappingDecoder.getInstance().decodeDesc("(Landroid/content/Context;)Lcom/android/volley/RequestQueue;")),
                injectVolleyMethod);


        return globalCheck;
    }

}
