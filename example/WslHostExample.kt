// Plays the IDE that loads the WSL content loader: reads each \\wsl$\<distribution>\<path> argument.
package example

import com.intellij.wsl.fs.WslContentLoader
import java.io.File

fun main(args: Array<String>) {
  val loader = WslContentLoader()
  // Must run before any read; as the tests show, every read gives null unless the
  // wsl.fsd.content.loader property is true.
  loader.initialize()
  try {
    for (path in args) {
      val content = loader.contentToByteArray(File(path))
      println("$path: " + (content?.decodeToString() ?: "the loader returned null"))
      val streamed = loader.getInputStream(File(path))?.use { it.readBytes().size }
      println("$path: " + (streamed?.let { "$it bytes from the input stream" } ?: "the loader returned null"))
    }
  }
  finally {
    // Runs even if a read throws, so the daemons the loader started are ended.
    loader.dispose()
  }
}
