/*
 * Returns the version declared by a class's FrameworkExtensionInterface annotation, looked up by
 * class or by class name, and returns 0 when the class cannot be loaded or has no such annotation.
 */
package com.norrelio.compat.annotation;

import com.norrelio.annotation.FrameworkExtensionInterface;

public class FrameworkExtensionInterfaceCompat {
  public static int getVersion(Class <?> clzz) {
    try {
      FrameworkExtensionInterface annon = clzz.getAnnotation(FrameworkExtensionInterface.class);
      // A missing annotation makes annon null, so this line throws and the catch below turns that
      // into 0.
      return annon.version();
    } catch (Throwable e) {
      return 0;
    }
  }

  public static int getVersion(String className) {
    try {
      return getVersion(Class.forName(className));
    }
    catch (Throwable e) {
      return 0;
    }
  }
}
