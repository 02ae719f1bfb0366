// Stand-ins for the IDE's experiments and plug-in paths: a feature is on when the system property
// of its id is true, and the plug-in's home folder is the system property plugin.path.
package com.intellij.openapi.application

import java.io.File

class Experiments {
  fun isFeatureEnabled(id: String): Boolean = java.lang.Boolean.getBoolean(id)

  companion object {
    fun getInstance() = Experiments()
  }
}

object PluginPathManager {
  /**
   * owner is ignored here, unlike the IDE, which uses it.
   */
  fun getPluginResource(owner: Class<*>, path: String): File? = System.getProperty("plugin.path")?.let { File(it, path) }
}
