/*
 * Runs Main on its built-in sample and on the parse-error path, checking the LaTeX it writes to
 * out.tex.
 */
import java.io.ByteArrayOutputStream
import java.nio.file.{Files, Paths}

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class MainTest {
  def outTex: String = Files.readString(Paths.get("out.tex"))

  @Test def writesEveryStepOfTheSampleToOutTex(): Unit = {
    Main.main(Array())
    // Each step begins with a flalign* block; tail drops the text before the first one.
    val steps = outTex.split("""\\begin\{flalign\*\}""").toList.tail
    assertEquals(10, steps.size)
    // The first step shows the initial term, with nothing highlighted yet.
    assertFalse(steps.head.contains("\\highlight"))
    steps.tail.foreach(step => assertTrue(step.contains("\\highlight{\\inference"), step))
    assertTrue(steps.last.contains("\\highlight{\\inference{}{10 \\in \\TermT{\\Int}}}"), steps.last)
  }

  @Test def leavesOutTexAsItWasOnAParseError(): Unit = {
    Main.toLatex("1 + 2")
    val before = outTex
    val printed = new ByteArrayOutputStream
    // Captures stdout to see the printed message; out.tex must stay as the previous run left it.
    Console.withOut(printed)(Main.toLatex("1 +"))
    assertEquals("Parse Error", printed.toString.trim)
    assertEquals(before, outTex)
  }
}
