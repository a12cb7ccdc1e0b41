/*
 * Parses the surface syntax into Syntax.Term with Scala parser combinators. There is one method
 * per precedence level, from loosest (λ, if, :=) through ascription, addition, application and
 * prefix operators down to atoms, plus a separate grammar for types.
 */
package agt

import agt.Syntax._
import scala.util.parsing.combinator.RegexParsers

object Parser extends RegexParsers {

  /**
   * parseAll must consume the whole input; any failure or error becomes None.
   */
  def parse(s: String): Option[Term] = parseAll(term, s) match {
    case Success(t, _) => Some(t)
    case _ => None
  }

  val keywords = Set("if", "then", "else", "true", "false", "unit", "ref")

  /**
   * The trailing word boundary keeps a keyword from matching the start of a longer identifier such
   * as iffy.
   */
  def kw(s: String): Parser[String] = (s + "\\b").r

  /**
   * Reserved words are refused here, so true is never read as a variable.
   */
  def ident: Parser[String] = "[a-zA-Z_][a-zA-Z0-9_]*".r ^? { case x if !keywords(x) => x }

  // Loosest first: a λ's body and an else branch reach as far right as they can.
  def term: Parser[Term] = lambda | ite | assign

  def lambda: Parser[Term] = ("λ" ~> ident) ~ (":" ~> tpe) ~ ("." ~> term) ^^ { case x ~ t ~ b => Lambda(x, t, b) }

  def ite: Parser[Term] = (kw("if") ~> term) ~ (kw("then") ~> term) ~ (kw("else") ~> term) ^^ { case c ~ t ~ e => Ite(c, t, e) }

  /**
   * The right side is a full term, so := nests to the right, while its left side can be no looser
   * than an ascription.
   */
  def assign: Parser[Term] = asc ~ opt(":=" ~> term) ^^ {
    case l ~ Some(r) => Assign(l, r)
    case l ~ None => l
  }

  /**
   * Ascriptions stack to the left: 1 :: Int :: Int becomes Asc(Asc(1, Int), Int).
   */
  def asc: Parser[Term] = add ~ rep("::" ~> tpe) ^^ { case t ~ ts => ts.foldLeft(t)(Asc) }

  def add: Parser[Term] = app ~ rep("+" ~> app) ^^ { case t ~ ts => ts.foldLeft(t)(Add) }

  // Application by juxtaposition, left to right.
  def app: Parser[Term] = rep1(prefixed) ^^ (_.reduceLeft(App))

  /**
   * ref and ! take just one prefixed operand, so ref f a parses as App(Ref(f), a).
   */
  def prefixed: Parser[Term] = kw("ref") ~> prefixed ^^ Ref | "!" ~> prefixed ^^ Deref | atom

  def atom: Parser[Term] =
    "(" ~> term <~ ")" |
    "\\d+".r ^^ (n => Number(n.toInt)) |
    kw("true") ^^^ Bool(true) |
    kw("false") ^^^ Bool(false) |
    kw("unit") ^^^ UnitTerm() |
    ident ^^ Var

  // Function types associate to the right.
  def tpe: Parser[Type] = simpleType ~ opt("->" ~> tpe) ^^ {
    case t ~ Some(r) => FunType(t, r)
    case t ~ None => t
  }

  /**
   * Ref takes a simple type, so Ref Int -> Int is a function from Ref Int; Ref (Int -> Int) needs
   * the parentheses.
   */
  def simpleType: Parser[Type] =
    "Int" ^^^ IntType |
    "Bool" ^^^ BoolType |
    "Unit" ^^^ UnitType |
    "Ref" ~> simpleType ^^ RefType |
    "(" ~> tpe <~ ")"
}
