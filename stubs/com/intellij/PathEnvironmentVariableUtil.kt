// Stand-in for the IDE's PATH lookup.
package com.intellij.execution.configurations

import java.io.File

object PathEnvironmentVariableUtil {
  fun findInPath(name: String): File? =
    System.getenv("PATH").orEmpty().split(File.pathSeparator).map { File(it, name) }.firstOrNull { it.isFile }
}
