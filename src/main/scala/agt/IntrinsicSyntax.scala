/*
 * Typed intermediate form of the calculus. Intrinsify turns each source Term into these nodes, and
 * each node works out its own type from its children or its annotation rather than from a context.
 * Every node prints itself as plain text or as LaTeX. It also builds a LaTeX inference tree whose
 * premises are its sub-terms, wrapping the node that Reduce marked in \highlight. Besides the
 * parsed forms there are closures with their environment, store locations and a frame hole, which
 * the parser never produces.
 */
package agt

import agt.Syntax._
import agt.Reduce.Env
import agt.Reduce.SubstitutionModel.SubstitutionModel

object IntrinsicSyntax {

  sealed trait IntrinsicTerm {
    // Set by Reduce on the redex of the step being recorded.
    var highlight: Boolean = false

    /**
     * Worked out from the node's shape. For IApp and IDeref it is pattern-matched from a child's
     * type, so it throws a MatchError unless that child has a function or reference type, which
     * Intrinsify checks while building.
     */
    def tpe: Type

    def pprint: String = this match {
      case IVar(x, _) => x
      case ILambda(x, t) => "(λ" + x.x + ": " + x.tpe.pprint + ". " + t.pprint + ")"
      case IApp(t1, t2) => "(" + t1.pprint + " " + t2.pprint + ")"
      case IAdd(t1, t2) => "(" + t1.pprint + " + " + t2.pprint + ")"
      case IIte(t1, t2, t3) => "(if " + t1.pprint + " then " + t2.pprint + " else " + t3.pprint + ")"
      case IAsc(e, t) => "(" + e.pprint + " :: " + t.pprint + ")"
      case IRef(t) => "(ref " + t.pprint + ")"
      case IDeref(t) => "(!" + t.pprint + ")"
      case IAssign(t1, t2) => "(" + t1.pprint + " := " + t2.pprint + ")"
      case INumber(n) => n.toString
      case IBool(b) => b.toString
      case IUnit() => "unit"
      // A closure prints with its captured environment, e.g. <λw: Int. z, [z -> 3]> as ReduceTest
      // expects.
      case IClosure(x, t, env, _) => "<λ" + x.x + ": " + x.tpe.pprint + ". " + t.pprint + ", " + env.pprint + ">"
      case ILoc(id, _) => id
      case IHole() => "[]"
    }

    /**
     * Same layout as pprint, but uses LaTeX macros such as \ite, \reff, \true and \square that the
     * output document has to define.
     */
    def toLatex: String = this match {
      case IVar(x, _) => x
      case ILambda(x, t) => "(\\lambda " + x.x + " : " + x.tpe.toLatex + ".~" + t.toLatex + ")"
      case IApp(t1, t2) => "(" + t1.toLatex + "~" + t2.toLatex + ")"
      case IAdd(t1, t2) => "(" + t1.toLatex + " + " + t2.toLatex + ")"
      case IIte(t1, t2, t3) => "(\\ite{" + t1.toLatex + "}{" + t2.toLatex + "}{" + t3.toLatex + "})"
      case IAsc(e, t) => "(" + e.toLatex + " :: " + t.toLatex + ")"
      case IRef(t) => "(\\reff~" + t.toLatex + ")"
      case IDeref(t) => "(!" + t.toLatex + ")"
      case IAssign(t1, t2) => "(" + t1.toLatex + " := " + t2.toLatex + ")"
      case INumber(n) => n.toString
      case IBool(b) => if (b) "\\true" else "\\false"
      case IUnit() => "\\unit"
      case IClosure(x, t, env, _) => "\\langle \\lambda " + x.x + " : " + x.tpe.toLatex + ".~" + t.toLatex + ", " + env.toLatex + " \\rangle"
      case ILoc(id, _) => id
      case IHole() => "\\square"
    }

    // The sub-terms, each a premise of this term's typing derivation.
    def subTerms: List[IntrinsicTerm] = this match {
      case ILambda(_, t) => List(t)
      case IClosure(_, t, _, _) => List(t)
      case IApp(t1, t2) => List(t1, t2)
      case IAdd(t1, t2) => List(t1, t2)
      case IIte(t1, t2, t3) => List(t1, t2, t3)
      case IAsc(e, _) => List(e)
      case IRef(t) => List(t)
      case IDeref(t) => List(t)
      case IAssign(t1, t2) => List(t1, t2)
      case _ => Nil
    }

    /**
     * The node whose highlight flag is set comes out wrapped in \highlight.
     */
    def derivationTree: String = tree(true)

    /**
     * Same tree, with every highlight flag ignored.
     */
    def derivationTreeRaw: String = tree(false)

    /**
     * Recursive: the premises are the sub-terms' own trees joined by &, and the conclusion is term
     * \in \TermT{type}. A value has no premises, so INumber(10) gives \inference{}{10 \in
     * \TermT{\Int}}.
     */
    private def tree(highlighted: Boolean): String = {
      val node = "\\inference{" + subTerms.map(_.tree(highlighted)).mkString(" & ") + "}{" +
        toLatex + " \\in \\TermT{" + tpe.toLatex + "}}"
      if (highlighted && highlight) "\\highlight{" + node + "}" else node
    }
  }

  // Terms that step, or are focused on to find the next redex
  sealed trait ISerious extends IntrinsicTerm
  sealed trait IValue extends IntrinsicTerm

  case class IVar(x: String, tpe: Type) extends ISerious
  case class ILambda(x: IVar, t: IntrinsicTerm) extends ISerious {
    def tpe: Type = FunType(x.tpe, t.tpe)
  }
  case class IApp(t1: IntrinsicTerm, t2: IntrinsicTerm) extends ISerious {
    def tpe: Type = t1.tpe match { case FunType(_, t) => t }
  }
  case class IAdd(t1: IntrinsicTerm, t2: IntrinsicTerm) extends ISerious {
    def tpe: Type = IntType
  }
  case class IIte(t1: IntrinsicTerm, t2: IntrinsicTerm, t3: IntrinsicTerm) extends ISerious {
    /**
     * Intrinsify only builds an IIte whose branches share a type, so either branch's type would
     * serve.
     */
    def tpe: Type = t2.tpe
  }
  /**
   * The ascribed type stands for the whole term; Intrinsify requires it to equal e's own type.
   */
  case class IAsc(e: IntrinsicTerm, tpe: Type) extends ISerious
  case class IRef(t: IntrinsicTerm) extends ISerious {
    def tpe: Type = RefType(t.tpe)
  }
  case class IDeref(t: IntrinsicTerm) extends ISerious {
    def tpe: Type = t.tpe match { case RefType(t) => t }
  }
  case class IAssign(t1: IntrinsicTerm, t2: IntrinsicTerm) extends ISerious {
    def tpe: Type = UnitType
  }

  case class INumber(n: Int) extends IValue {
    def tpe: Type = IntType
  }
  case class IBool(b: Boolean) extends IValue {
    def tpe: Type = BoolType
  }
  case class IUnit() extends IValue {
    def tpe: Type = UnitType
  }
  /**
   * Besides the binder and body, it holds an environment of IVar bindings and a SubstitutionModel;
   * its type is that of the λ it mirrors.
   */
  case class IClosure(x: IVar, t: IntrinsicTerm, env: Env[IVar], mode: SubstitutionModel) extends IValue {
    def tpe: Type = FunType(x.tpe, t.tpe)
  }
  // A location holding a value of type t
  case class ILoc(id: String, t: Type) extends IValue {
    /**
     * Typed by what it holds: ILoc(l, Int) has type Ref Int.
     */
    def tpe: Type = RefType(t)
  }

  // The hole of a frame; its type is never asked for.
  case class IHole() extends IntrinsicTerm {
    /**
     * derivationTree on a term containing a hole throws here, since tree asks every node for its
     * type; pprint and toLatex never do.
     */
    def tpe: Type = throw new UnsupportedOperationException("a hole has no type")
  }

  /**
   * The three LaTeX strings of one recorded configuration; ReduceTest reads env and store back,
   * e.g. [l_1 \mapsto 10].
   */
  case class IConfLatex(term: String, env: String, store: String)
}
