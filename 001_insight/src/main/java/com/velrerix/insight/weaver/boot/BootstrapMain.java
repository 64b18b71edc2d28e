/*
 * Command-line entry point that parses the arguments into a BootstrapConfig and runs the
 * configured application.
 */
package com.velrerix.insight.weaver.boot;

public class BootstrapMain {
    public BootstrapMain () {
        super();
    }
    
    public static void main (String[] args) {
        final BootstrapConfig    config=BootstrapConfig.fromArgs(args);
        config.run();
    }
}
