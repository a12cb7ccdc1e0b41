/*
 * Checks the parser's precedence and associativity, its rejection of malformed input, and
 * Intrinsify's rejection of unbound or ill-typed terms.
 */
package agt

import agt.Syntax._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class ParserTest {
  @Test def parsesPrecedenceAndAssociativity(): Unit = {
    // Function types nest to the right and application to the left; + is looser than application,
    // and the λ body runs to the end.
    assertEquals(Some(Lambda("x", FunType(IntType, FunType(BoolType, IntType)), Add(App(App(Var("x"), Var("y")), Var("z")), Number(1)))),
      Parser.parse("λx: Int -> Bool -> Int. x y z + 1"))
    // Ascription is looser than +, and := is looser than both.
    assertEquals(Some(Assign(Var("r"), Asc(Add(Deref(Var("r")), Number(1)), IntType))), Parser.parse("r := !r + 1 :: Int"))
    assertEquals(Some(Ite(Bool(true), UnitTerm(), App(Ref(Var("f")), Var("a")))), Parser.parse("if true then unit else ref f a"))
    assertEquals(Some(Lambda("r", RefType(FunType(IntType, IntType)), Var("r"))), Parser.parse("λr: Ref (Int -> Int). r"))
  }

  @Test def rejectsWhatDoesNotParse(): Unit = {
    assertEquals(None, Parser.parse("λx: Int x"))
    assertEquals(None, Parser.parse("(1 + 2"))
    assertEquals(None, Parser.parse("if then else"))
  }

  @Test def intrinsifyRejectsUnboundVariablesAndUntypedTerms(): Unit =
    Seq("x", "1 + true", "if 1 then 2 else 3", "if true then 1 else unit", "(λx: Int. x) true", "1 2", "!1",
      "(ref 1) := true", "true :: Int").foreach { s =>
      // Each string parses but must fail to intrinsify; if parsing failed, .get would throw
      // NoSuchElementException instead.
      assertThrows(classOf[IllegalArgumentException], () => Intrinsify(Parser.parse(s).get): Unit, s)
    }
}
