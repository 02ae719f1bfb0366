// Stand-in for the IDE's FileUtil. The loader passes UNC paths, so \ separates as well as /.
package com.intellij.openapi.util.io

object FileUtil {
  fun splitPath(path: String): List<String> = path.split('/', '\\')
}
