/*
 * AST shared by Parser and Intrinsify. It holds the types, with text and LaTeX printers, and the
 * source terms. Among the terms only λ and ascription name a type.
 */
package agt

object Syntax {

  sealed trait Type {
    /**
     * Function types are always parenthesised and Ref never is, e.g. RefType(FunType(Int, Int))
     * prints as Ref (Int -> Int).
     */
    def pprint: String = this match {
      case IntType => "Int"
      case BoolType => "Bool"
      case UnitType => "Unit"
      case RefType(t) => "Ref " + t.pprint
      case FunType(t1, t2) => "(" + t1.pprint + " -> " + t2.pprint + ")"
    }

    // Written with the macros that Main's document defines.
    def toLatex: String = this match {
      case IntType => "\\Int"
      case BoolType => "\\Boolean"
      case UnitType => "\\Unit"
      case RefType(t) => "\\Ref{" + t.toLatex + "}"
      case FunType(t1, t2) => "(" + t1.toLatex + " \\rightarrow " + t2.toLatex + ")"
    }
  }
  case object IntType extends Type
  case object BoolType extends Type
  case object UnitType extends Type
  case class RefType(t: Type) extends Type
  case class FunType(t1: Type, t2: Type) extends Type

  // Source terms, as the parser builds them
  sealed trait Term
  case class Var(x: String) extends Term
  /**
   * tpe is the parameter's declared type, which Intrinsify gives every use of x inside t.
   */
  case class Lambda(x: String, tpe: Type, t: Term) extends Term
  case class App(t1: Term, t2: Term) extends Term
  case class Number(n: Int) extends Term
  case class Bool(b: Boolean) extends Term
  case class UnitTerm() extends Term
  case class Add(t1: Term, t2: Term) extends Term
  case class Ite(t1: Term, t2: Term, t3: Term) extends Term
  case class Asc(t: Term, tpe: Type) extends Term
  case class Ref(t: Term) extends Term
  case class Deref(t: Term) extends Term
  case class Assign(t1: Term, t2: Term) extends Term
}
