// Replacement for the maker's utility library: access to log4j loggers.
package com.norridex.common.utils.log;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class Logging {

    static {
        // Without any configuration log4j only warns that there are no appenders; then log
        // warnings and errors to the console instead.
        Logger root = Logger.getRootLogger();
        if (!root.getAllAppenders().hasMoreElements()) {
            BasicConfigurator.configure();
            root.setLevel(Level.WARN);
        }
    }

    private Logging() {
    }

    public static Logger getLogger(Class c) {
        return Logger.getLogger(c);
    }
}
