package com.ralvaza;

import java.io.File;

public class ConfigPaths {
    /* the file of that name in the working directory */
    public static File fileInWorkingDir(String name) {
        return new File(System.getProperty("user.dir"), name);
    }
}
