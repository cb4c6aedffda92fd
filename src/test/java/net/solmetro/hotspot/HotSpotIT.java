/*
 * Integration tests that attach target/hotspot.jar to the running test JVM with jcmd and check
 * that classes already loaded are redefined. compile builds a variant of Patched whose methods
 * return a given string. load hands that folder and a list of class names to the agent. values
 * reads which bytes are now in use.
 */
package net.solmetro.hotspot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import javax.tools.ToolProvider;
import org.junit.jupiter.api.Test;

/**
 * Both methods return "old", so a changed return value shows that a redefinition took effect.
 */
class Patched
{
  static String value() { return "old"; }
  static class Inner { static String value() { return "old"; } }
}

class HotSpotIT
{
  // Compiles Patched with other values; returns the folder that holds its .class files.
  static String compile(String value) throws Exception
  {
    Path dir = Files.createTempDirectory("patch");
    String body = "static String value() { return \"" + value + "\"; }";
    Path src = Files.writeString(dir.resolve("Patched.java"),
        "package net.solmetro.hotspot; class Patched { " + body + " static class Inner { " + body + " } }");
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.toString(), src.toString()));
    // The path adds the package folders because -d lays out class files by package.
    return dir + "/net/solmetro/hotspot";
  }

  // Loads target/hotspot.jar into this JVM with jcmd; returns what jcmd printed, then what the agent printed.
  static String load(String options) throws Exception
  {
    PrintStream out = System.out;
    ByteArrayOutputStream agent = new ByteArrayOutputStream();
    // The agent runs inside this JVM, so its prints land in this buffer; finally restores the
    // stream even if jcmd fails.
    System.setOut(new PrintStream(agent, true, "UTF-8"));
    try
    {
      Process jcmd = new ProcessBuilder(System.getProperty("java.home") + "/bin/jcmd",
          "" + ProcessHandle.current().pid(), "JVMTI.agent_load",
          Path.of("target/hotspot.jar").toAbsolutePath().toString(), "\"" + options + "\"")
          .redirectErrorStream(true).start();
      // Reading the output before waitFor keeps jcmd from blocking on a full pipe.
      String printed = new String(jcmd.getInputStream().readAllBytes());
      jcmd.waitFor();
      return printed + agent.toString("UTF-8");
    }
    finally
    {
      System.setOut(out);
    }
  }

  static String values()
  {
    return Patched.value() + " " + Patched.Inner.value();
  }

  @Test
  void redefinesLoadedClassAndNestedClass() throws Exception
  {
    assertEquals("old old", values());
    // Patched$Inner is the nested class's binary name, which is also its class file name.
    String output = load(compile("new") + " Patched,Patched$Inner");
    assertTrue(output.contains("return code: 0"), output);
    assertEquals("new new", values());
  }

  @Test
  void missingFileOrNamesChangeNothing() throws Exception
  {
    // Test order isn't fixed, so the other test may already have switched the values to "new".
    String before = values();
    String dir = compile("other");
    String output = load(dir + " Patched,Missing");
    assertTrue(output.contains("return code: 0") && output.contains("Missing.class (No such file or directory)"), output);
    assertEquals(before, values());
    // Unloaded.class holds Patched's bytes under a name no class here has loaded.
    Files.copy(Path.of(dir, "Patched.class"), Path.of(dir, "Unloaded.class"));
    output = load(dir + " Patched,Unloaded");
    assertTrue(output.contains("return code: 0") && output.contains("className : Unloaded\nUnloaded"), output);
    assertEquals(before, values());
    output = load(dir);
    assertTrue(output.endsWith("return code: 0\n"), output);
    assertEquals(before, values());
  }
}
