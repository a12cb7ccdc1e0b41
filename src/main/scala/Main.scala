/*
 * Parses a fixed typed lambda term, converts it to an intrinsically typed AST and runs the
 * reduction, then turns each step in Reduce.latex into a LaTeX display. The steps are read only
 * after the reduction call, so that call must come first. The result is wrapped in a landscape
 * LaTeX document and written to out.tex.
 */
import agt.{Intrinsify, Parser, Reduce}

import java.io.PrintWriter

object Main {
  def main(args: Array[String]): Unit = {
    // The command-line arguments are ignored and the input term is fixed in the source.
    toLatex("(λx: Ref Int. (λy: Unit. !x) (x := 10)) (ref 4)")
  }
  /**
   * On a parse failure this prints "Parse Error" and writes no file.
   */
  def toLatex(s: String) = {
    // The mkString separator closes one flalign* block and opens the next with an arrow, so three
    // steps give three blocks: the first indented, the other two prefixed by "-->".
    Parser.parse(s) match {
      // if we parsed the term correctly
      case Some(term) =>
        // convert it to an intrinsically typed AST
        val intrinsic = Intrinsify(term)
        // perform program reduction
        Reduce(intrinsic)()
        // wrap a flalign env around each reduction step
        val out = """\begin{flalign*}
 \hspace{1.6em} & """ ++ Reduce.latex.mkString("""& 
 \end{flalign*} 
 \begin{flalign*}
 --> & """) ++ """& 
 \end{flalign*}"""

        // wrap the reduction steps in a full latex document
        val latex =
          // The s-interpolator handles escapes, so backslashes are doubled here, while the plain
          // triple-quoted pieces keep single backslashes.
          s"""\\documentclass[legalpaper,12pt]{article}
                      \\usepackage{amsmath}
                      \\usepackage{pdflscape}
                      \\usepackage{semantic}
                      \\usepackage{lscape}
                      \\usepackage{color}

      \\newcommand{\\Int}{\\mathsf{Int}}
      \\newcommand{\\Boolean}{\\mathsf{Bool}}
      \\newcommand{\\Unit}{\\mathsf{Unit}}
      \\newcommand{\\highlight}[1]{\\textcolor{blue}{#1}}
      \\newcommand{\\unit}{\\mathsf{unit}}
      \\newcommand{\\true}{\\mathsf{true}}
      \\newcommand{\\false}{\\mathsf{false}}
      \\newcommand{\\reff}{\\mathsf{ref}}
      \\def\\Ref#1{\\mathsf{Ref}~#1}
      \\newcommand{\\ite}[3]{\\mathsf{if} ~#1~ \\mathsf{then} ~#2 ~\\mathsf{else}~ #3}
      \\newcommand{\\TermT}[1]{\\oblset{Term}_{#1}}
      \\newcommand{\\oblset}[1]{\\textsc{#1}}
      \\begin{document}

      \\begin{landscape}
      \\begin{small}
      """ ++ out ++ """
      \end{small}
      \end{landscape}
      \end{document}
                 """

        // The anonymous PrintWriter subclass writes and closes in its initializer, replacing any
        // out.tex in the working directory.
        new PrintWriter("out.tex") {
          write(latex)
          close()
        }
      case None =>
        println("Parse Error")
    }
  }
}
