/*
 * Tests the WSL content loader with files written to a temporary folder and read back through
 * \\wsl$\<distribution> paths. withLoader switches the loader's experiment property on,
 * initializes a loader and always disposes it; daemons counts this process's live child processes
 * to follow the loader's daemons.
 */
package com.intellij.wsl.fs

import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.random.Random

class WslContentLoaderTest {
  @TempDir
  lateinit var dir: File

  /**
   * For example, /tmp/d/a.txt under Ubuntu gives \\wsl$\Ubuntu\tmp\d\a.txt.
   */
  private fun wslPath(vm: String, file: File) = File("\\\\wsl$\\$vm" + file.path.replace('/', '\\'))

  private fun daemons() = ProcessHandle.current().descendants().filter { it.isAlive }.count()

  private fun <T> withProperty(key: String, value: String, block: () -> T): T {
    // setProperty returns the old value, which finally restores, or clears when there was none, so
    // no property leaks into later tests.
    val old = System.setProperty(key, value)
    try {
      return block()
    }
    finally {
      if (old == null) System.clearProperty(key) else System.setProperty(key, old)
    }
  }

  private fun <T> withLoader(block: (WslContentLoader) -> T): T = withProperty("wsl.fsd.content.loader", "true") {
    val loader = WslContentLoader().apply { initialize() }
    try {
      block(loader)
    }
    finally {
      loader.dispose()
    }
  }

  @Test
  fun `each gate of initialize keeps the loader off`() {
    val file = wslPath("Ubuntu", File(dir, "a.txt").apply { writeText("a") })
    assertNull(WslContentLoader().apply { initialize() }.contentToByteArray(file), "experiment off")
    assertNull(withProperty("disable.fsd.server.for.wsl", "true") { withLoader { it.contentToByteArray(file) } }, "forcibly disabled")
    // With plugin.path on the temp folder there is no bin/server to find, so the loader stays off.
    assertNull(withProperty("plugin.path", dir.path) { withLoader { it.contentToByteArray(file) } }, "no bin/server")
  }

  @Test
  fun `a file larger than a chunk comes back byte for byte`() = withLoader { loader ->
    val bytes = Random.nextBytes(200_000)
    val file = wslPath("Ubuntu", File(dir, "big.bin").apply { writeBytes(bytes) })
    // Both ways of reading must return all 200,000 bytes, in order.
    assertArrayEquals(bytes, loader.contentToByteArray(file))
    assertArrayEquals(bytes, loader.getInputStream(file)!!.use { it.readBytes() })
  }

  @Test
  fun `a missing file or a path outside wsl gives null`() = withLoader { loader ->
    for (file in listOf(wslPath("Ubuntu", File(dir, "missing.txt")), File(dir, "a.txt").apply { writeText("a") })) {
      assertNull(loader.contentToByteArray(file), "$file")
      assertNull(loader.getInputStream(file), "$file")
    }
  }

  @Test
  fun `one daemon runs per distribution and none after dispose`() {
    val file = File(dir, "a.txt").apply { writeText("a") }
    withLoader { loader ->
      loader.contentToByteArray(wslPath("Ubuntu", file))
      // The second Ubuntu read reuses the first daemon, so the count stays at one.
      loader.contentToByteArray(wslPath("Ubuntu", file))
      assertEquals(1, daemons())
      assertArrayEquals("a".toByteArray(), loader.contentToByteArray(wslPath("Debian", file)))
      assertEquals(2, daemons())
    }
    // Daemons may end a little after dispose, so this waits up to 50 × 100 ms = 5 s before
    // checking.
    repeat(50) { if (daemons() > 0) Thread.sleep(100) }
    assertEquals(0, daemons())
  }
}
