/*
 * Type-checks a parsed Term while rebuilding it as an IntrinsicTerm, threading a context of
 * variable types down through λ bodies. Each compound case intrinsifies its children first, then
 * checks their types through typed, which throws with the offending term printed. The two
 * exception classes are raised by Reduce at run time, as ReduceTest shows.
 */
package agt

import agt.Syntax._
import agt.IntrinsicSyntax._

/**
 * Gives every sub-term its type, each variable the type of the λ that binds it. A variable that no
 * λ binds, or a term that has no type, throws IllegalArgumentException.
 */
object Intrinsify {

  class VariableNotFoundException(val x: IVar) extends Exception("variable " + x.x + " not found")

  /**
   * Carries the location that was not found in the store.
   */
  class LocationFoundOnInitException(val l: ILoc) extends Exception("location " + l.id + " not found in the store")

  def apply(term: Term, ctx: Map[String, Type] = Map()): IntrinsicTerm = {
    def typed(t: IntrinsicTerm, ok: Boolean): IntrinsicTerm =
      if (ok) t else throw new IllegalArgumentException(t.pprint + " has no type")

    term match {
      case Var(x) => IVar(x, ctx.getOrElse(x, throw new IllegalArgumentException("variable " + x + " is not bound")))
      // The parameter's type is added to the context for the body, shadowing any outer binding of
      // the same name.
      case Lambda(x, tpe, t) => ILambda(IVar(x, tpe), Intrinsify(t, ctx + (x -> tpe)))
      case App(t1, t2) =>
        val (i1, i2) = (Intrinsify(t1, ctx), Intrinsify(t2, ctx))
        // The argument's type must equal the parameter type exactly; a non-function operator, as
        // in 1 2, is rejected.
        typed(IApp(i1, i2), i1.tpe match { case FunType(t, _) => t == i2.tpe case _ => false })
      case Number(n) => INumber(n)
      case Bool(b) => IBool(b)
      case UnitTerm() => IUnit()
      case Add(t1, t2) =>
        val (i1, i2) = (Intrinsify(t1, ctx), Intrinsify(t2, ctx))
        typed(IAdd(i1, i2), i1.tpe == IntType && i2.tpe == IntType)
      case Ite(t1, t2, t3) =>
        val (i1, i2, i3) = (Intrinsify(t1, ctx), Intrinsify(t2, ctx), Intrinsify(t3, ctx))
        typed(IIte(i1, i2, i3), i1.tpe == BoolType && i2.tpe == i3.tpe)
      case Asc(t, tpe) =>
        val i = Intrinsify(t, ctx)
        typed(IAsc(i, tpe), i.tpe == tpe)
      // No check: a term of any type can be put in a reference.
      case Ref(t) => IRef(Intrinsify(t, ctx))
      case Deref(t) =>
        val i = Intrinsify(t, ctx)
        typed(IDeref(i), i.tpe.isInstanceOf[RefType])
      case Assign(t1, t2) =>
        val (i1, i2) = (Intrinsify(t1, ctx), Intrinsify(t2, ctx))
        // The target must be a reference to exactly the value's type, so (ref 1) := true fails
        // because Ref Int differs from Ref Bool.
        typed(IAssign(i1, i2), i1.tpe == RefType(i2.tpe))
    }
  }
}
