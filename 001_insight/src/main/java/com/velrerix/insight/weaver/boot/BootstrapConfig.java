/*
 * Launches an application's main class through a class loader built over extra JARs or folders.
 * fromArgs reads the leading options, which name bootstrap files and the entry point (either
 * directly or through a JAR manifest), and keeps the remaining arguments for the application. run
 * then builds a URLClassLoader over those files, installs it as the thread's context loader and
 * calls the public static main method by reflection. The previous context loader is restored
 * afterwards.
 */
package com.velrerix.insight.weaver.boot;

import com.velrerix.insight.util.ArrayUtil;
import com.velrerix.insight.util.ClassUtil;
import com.velrerix.insight.util.ExceptionUtils;
import com.velrerix.insight.util.FileUtil;
import com.velrerix.insight.util.ListUtil;
import com.velrerix.insight.util.ReflectionUtils;
import com.velrerix.insight.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

public class BootstrapConfig implements Runnable {
    /**
     * Each option takes its value from the next argument; the app JAR options and the main class
     * options exclude each other.
     */
    public static final String  BOOTJAR_LONG_OPT="-insightbootjar",
                                BOOTJAR_SHORT_OPT="-ibj",

                                APPJAR_LONG_OPT="-insightappjar",
                                APPJAR_SHORT_OPT="-iaj",

								MAINCLASS_LONG_OPT="-insightappmain",
                                MAINCLASS_SHORT_OPT="-iam";

    /**
     * These fields stay null after the no-argument constructor; only the three-argument
     * constructor insists on a main class.
     */
    private Collection<File>    bootstrapFiles;
    private String              mainClassName;
    private String[]            runArgs;
    public BootstrapConfig () {
        super();
    }
    
    /**
     * Only the class name is checked; a null file collection or argument array is stored as given.
     */
    public BootstrapConfig (String mainClass, Collection<File> bootFiles, String ... args) {
        if (StringUtil.isEmpty(mainClass)) {
            throw new IllegalStateException("No main class specified");
        }
        
        runArgs = args;
        mainClassName = mainClass;
        bootstrapFiles = bootFiles;
    }

    public Collection<File> getBootstrapFiles() {
        return bootstrapFiles;
    }
    
    public void setBootstrapFiles(Collection<File> files) {
        bootstrapFiles = files;
    }
    
    public String getMainClassName() {
        return mainClassName;
    }
    
    public void setMainClassName(String className) {
        mainClassName = className;
    }
    
    public String[] getRunArgs() {
        return runArgs;
    }
    
    public void setRunArgs(String ... args) {
        runArgs = args;
    }
    
    /*
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() {
        // Adapts the throwing run to Runnable by turning any Throwable into an unchecked exception
        // through ExceptionUtils.
        try {
            run(getRunArgs());
        } catch(Throwable t) {
            throw ExceptionUtils.toRuntimeException(t, true);
        }
    }
    
    /**
     * Uses the arguments passed in, not the stored ones; the new loader's parent is the loader
     * that loaded this class.
     */
    public void run(String ... args) throws Throwable {
        final Thread        curThread=Thread.currentThread();
        final ClassLoader   clThread=curThread.getContextClassLoader();
        try {
            final ClassLoader    clBootstrap=createBootstrapLoader();
            // The context loader is switched before main runs, so application code that looks up
            // classes through it can see the bootstrap files.
            curThread.setContextClassLoader(clBootstrap);
            run(clBootstrap, args);
        } finally {
            // restore the right class loader
             curThread.setContextClassLoader(clThread);
        }
    }

    public void run(ClassLoader clBootstrap, String ... args) throws Throwable {
        run(clBootstrap, getMainClassName(), args);
    }
    
    public ClassLoader createBootstrapLoader() {
        return createBootstrapLoader(getClass().getClassLoader());
    }
    
    public ClassLoader createBootstrapLoader(ClassLoader parentLoader) {
        return createBootstrapLoader(parentLoader, getBootstrapFiles());
    }
    /*
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString () {
        return getMainClassName() + Arrays.toString(getRunArgs()) + "@" + getBootstrapFiles();
    }
    
    public static final ClassLoader createBootstrapLoader (ClassLoader parentLoader, File ... bootstrapFiles) {
    	// A null or empty array becomes an empty list, which gives a loader with no URLs of its
    	// own.
    	return createBootstrapLoader(parentLoader, (ArrayUtil.length(bootstrapFiles) <= 0) ? Collections.<File>emptyList() : Arrays.asList(bootstrapFiles));
    }
    
    public static final ClassLoader createBootstrapLoader (ClassLoader parentLoader, Collection<File> bootstrapFiles) {
        final Collection<URL>   bootstrapUrls=FileUtil.toURL(bootstrapFiles);
        final int               numUrls=ListUtil.size(bootstrapUrls);
        // With no URLs the loader only delegates to its parent.
        final URL[]             urls=(numUrls <= 0) ? new URL[0] : bootstrapUrls.toArray(new URL[numUrls]);
        // A null parent selects URLClassLoader's one-argument constructor, which delegates to the
        // system class loader.
        if (null == parentLoader) {
            return new URLClassLoader(urls);
        } else {
            return new URLClassLoader(urls, parentLoader);
        }
    }
    
    public static final void run (ClassLoader clAppserver, String mainClassName, 
                                  String ... args) throws Throwable {
        final Class<?>  mainClass=ClassUtil.loadClassByName(clAppserver, mainClassName);
        // Only main(String[]) is accepted; a missing, non-static or non-public method throws
        // before anything is invoked.
        final Method    mainMethod=ReflectionUtils.findMethod(mainClass, "main", String[].class);
        if (null == mainMethod) {
            throw new NoSuchMethodException("Missing main method in " + mainClass.getName());
        }
        
        final int    mod=mainMethod.getModifiers();
        if (!Modifier.isStatic(mod)) {
            throw new IllegalAccessException(mainClassName + "#main method not static");
        }
        if (!Modifier.isPublic(mod)) {
            throw new IllegalAccessException(mainClassName + "#main method not public");
        }
        
        // The array is wrapped so that main receives it as its single argument rather than having
        // it spread over invoke's varargs; an exception thrown by main comes back wrapped in
        // InvocationTargetException.
        mainMethod.invoke(null, new Object[] { args });
    }

    public static final BootstrapConfig fromArgs (String ... args) {
        return fromArgs(System.out, args);
    }
    
    /**
     * The usage text goes to this stream, and it is printed only for conflicting or missing
     * entry-point options.
     */
    public static final BootstrapConfig fromArgs (PrintStream out, String ... args) {
        final int       numArgs=ArrayUtil.length(args);
        String          mainClass=null;
        File            mainJar=null;
        Collection<File>    bootFiles=null;
        int         argIndex=0;
        // Options are consumed from the front until the first argument that is not one, and that
        // argument starts the application's own arguments. E.g. for -ibj lib.jar -iam com.x.Main a
        // b, lib.jar is added, com.x.Main becomes the main class, and the loop stops at a with
        // argIndex 4, so the run arguments are a and b.
        while (argIndex < numArgs) {
            final String    optName=args[argIndex];
            if (BOOTJAR_LONG_OPT.equals(optName) || BOOTJAR_SHORT_OPT.equals(optName)
             || APPJAR_LONG_OPT.equals(optName) || APPJAR_SHORT_OPT.equals(optName)) {
                argIndex++;
                final String    bootPath=args[argIndex];
                final File      bootFile=new File(bootPath);
                // Each boot file must exist when it is parsed, and both JAR options add their file
                // to the bootstrap path.
                if (!bootFile.exists()) {
                    throw new IllegalStateException("Specified boot file not found: " + bootPath);
                }
                if (null == bootFiles) {
                    bootFiles = new ArrayList<File>();
                }
                
                bootFiles.add(bootFile);
                // The app JAR also names the entry point, so it conflicts with an explicit main
                // class or with a second app JAR.
                if (APPJAR_LONG_OPT.equals(optName) || APPJAR_SHORT_OPT.equals(optName)) {
                    if (!StringUtil.isEmpty(mainClass)) {
                        usage(out);
                        throw new IllegalStateException(optName + " specified along with " + MAINCLASS_LONG_OPT + " or " + MAINCLASS_SHORT_OPT + " value of " + mainClass);
                    }
                    if (null != mainJar) {
                        throw new IllegalStateException(optName + " re-specified - previous=" + mainJar.getAbsolutePath());
                    }
                    
                    mainJar = bootFile;
                }
            } else if (MAINCLASS_LONG_OPT.equals(optName) || MAINCLASS_SHORT_OPT.equals(optName)) {
                // This is checked before the value is read, so a conflict fails even when the
                // option is the last argument.
                if (null != mainJar) {
                    usage(out);
                    throw new IllegalStateException(optName + " specified along with " + APPJAR_LONG_OPT + " or " + APPJAR_SHORT_OPT + " value of " + mainJar.getAbsolutePath());
                }
                if (!StringUtil.isEmpty(mainClass)) {
                    throw new IllegalStateException(optName + " re-specified - previous=" + mainClass);
                }
                
                argIndex++;
                mainClass = args[argIndex];
            } else {
                break;  // ASSUME not an option
            }
            
            argIndex++;
        }

        // With an app JAR, the main class comes from FileUtil.getMainClass, and an I/O error or
        // empty result becomes IllegalStateException; without one, an explicit main class is
        // required.
        if (null == mainJar) {
            if (StringUtil.isEmpty(mainClass)) {
                usage(out);
                throw new IllegalStateException("Missing main entry point specification");
            }
        } else {
            try {
                mainClass = FileUtil.getMainClass(mainJar);
                if (StringUtil.isEmpty(mainClass)) {
                    throw new IllegalStateException("No main class specification found in " + mainJar);
                }
            } catch(IOException e) {
                throw new IllegalStateException("Failed (" + e.getClass().getSimpleName() + ")"
                                              + " to extract main class from " + mainJar + ": " + e.getMessage());
            }
        }
        
        // When every argument was an option, the application gets an empty array; when no boot
        // files were given, the list is empty.
        final String[]  runArgs=(argIndex < numArgs) ? ArrayUtil.subArray(args, argIndex, numArgs-argIndex) : ArrayUtil.EMPTY_STRINGS;
        return new BootstrapConfig(mainClass, (null == bootFiles) ? Collections.<File>emptyList() : bootFiles, runArgs);
    }
    
    public static final void usage () {
        usage(System.out);
    }
    
    /**
     * Lists the three options with their short forms and the rule that the app JAR and main class
     * options exclude each other.
     */
    public static final void usage (PrintStream out) {
        out.println("Available options are:");
        out.println("\t" + BOOTJAR_LONG_OPT + " or " + BOOTJAR_SHORT_OPT + " <jar-path> or <directory");
        out.println("\t\tAdd the specified JAR or folder to the bootstrap lookup path");
        out.println("\t" + APPJAR_LONG_OPT + " or " + APPJAR_SHORT_OPT + " <jar-path>");
        out.println("\t\tSpecify the JAR that contains the application's " + Attributes.Name.MAIN_CLASS + " in its " + JarFile.MANIFEST_NAME);
        out.println("\t\tNote: Also adds the specified JAR or folder to the bootstrap lookup path");
        out.println("\t" + MAINCLASS_LONG_OPT + " or " + MAINCLASS_SHORT_OPT + " <fully-qualified-class-name>");
        out.println("\t\tSpecify the application's main entry class");
        out.println("\t\tNote: either " + APPJAR_LONG_OPT + "/" + APPJAR_SHORT_OPT + " or " + MAINCLASS_LONG_OPT + "/" + MAINCLASS_SHORT_OPT + " may be specified but not both");
    }
}
