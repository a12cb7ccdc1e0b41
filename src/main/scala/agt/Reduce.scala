/*
 * Evaluates intrinsic terms step by step and records a derivation tree and store configuration for
 * each reduction. Evaluation keeps an explicit stack of IContext frames: the head is the term in
 * focus, and each later frame holds a term with one IHole waiting for the head's value. The second
 * apply picks one rule per call and returns a Trampoline. Step marks a real reduction, More marks
 * refocusing or plugging, and Done holds the final value. Trampoline.step runs that chain and uses
 * reconstructITerm to rebuild the whole term after each Step. The shared mutable fields latex,
 * configurations, FV and nFV are reset by the first apply.
 */
package agt

import agt.Syntax.Type
import agt.Intrinsify.{VariableNotFoundException, LocationFoundOnInitException}
import agt.IntrinsicSyntax._
import annotation.tailrec

object Reduce {

  /**
   * Every variable name met in the current term, seeded by the entry apply and grown by newFV, so
   * fresh names can avoid clashes.
   */
  var FV:Map[IVar, Boolean] = Map()
  /**
   * Counter for the next fresh-name candidate; reset to FV.size on each run.
   */
  var nFV:Int = FV.size

  /**
   * Collects every variable the term mentions, bound or not, into m. It descends into closure
   * bodies but not into their environments; leaves other than IVar add nothing.
   */
  def parseFV(t:IntrinsicTerm, m:Map[IVar, Boolean] = Map()):Map[IVar, Boolean] = t match {
    case x:IVar => m + (x -> true)
    case ILambda(x, t) => parseFV(t, m + (x -> true))
    case IClosure(x, t, env, sm) => parseFV(t, m + (x -> true))
    case IAdd(t1, t2) => parseFV(t1, m) ++ parseFV(t2, m)
    case IApp(t1, t2) => parseFV(t1, m) ++ parseFV(t2, m)
    case IIte(t1, t2, t3) => parseFV(t1, m) ++ parseFV(t2, m) ++ parseFV(t3, m)
    case IAsc(e, t) => parseFV(e, m)
    case IRef(t) => parseFV(t,m)
    case IDeref(t) => parseFV(t,m)
    case IAssign(t1, t2) => parseFV(t1, m) ++ parseFV(t2, m)
    case _ => m
  }

  /**
   * Builds "x_" + nFV and raises nFV until the candidate is not in FV, then records it. With FV
   * holding two entries and nFV = 2, it tries x_2 first, then x_3 if x_2 is taken.
   */
  def newFV(t:Type):IVar = {
    var prop: IVar = IVar("x_" + nFV, t)
    while (FV.isDefinedAt(prop)) {
      nFV = nFV + 1
      prop = IVar("x_" + nFV, t)
    }
    FV += (prop -> true)
    prop
  }

  var latex : List[String] = List[String]()
  var configurations : List[IConfLatex] = List[IConfLatex]()

  /**
   * Replaces each IVar whose name equals x's name with v, comparing names only. It stops under an
   * ILambda that rebinds the same name. Closures and other unlisted terms fall to the default case
   * and come back unchanged.
   */
  def subst(t:IntrinsicTerm, x:IVar, v:IntrinsicTerm):IntrinsicTerm = t match {
    // Substitution
    case y: IVar => if (y.x == x.x) v else t
    case ILambda(y, body) => if (y.x == x.x) t else ILambda(y, subst(body, x, v))
    case IAdd(t1, t2) => IAdd(subst(t1, x, v), subst(t2, x, v))
    case IApp(t1, t2) => IApp(subst(t1, x, v), subst(t2, x, v))
    case IIte(t1, t2, t3) => IIte(subst(t1, x, v), subst(t2, x, v), subst(t3, x, v))
    case IAsc(e, tpe) => IAsc(subst(e, x, v), tpe)
    case IRef(t1) => IRef(subst(t1, x, v))
    case IDeref(t1) => IDeref(subst(t1, x, v))
    case IAssign(t1, t2) => IAssign(subst(t1, x, v), subst(t2, x, v))
    case _ => t
  }

  /**
   * Immutable map from variables or locations to values; every extend returns a new Env and leaves
   * the receiver as it was.
   */
  class Env[T <: IntrinsicTerm](val m: Map[T, IValue] = Map[T, IValue]()) {
    def lookup(x: T): Option[IValue] = m.get(x)

    def extend(x: T, t: IValue): Env[T] = {
      new Env[T](m + (x -> t))
    }

    def extend(t: (T, IValue)): Env[T] = {
      new Env[T](m + t)
    }

    /**
     * Entries of env2 override same-named entries of this map.
     */
    def extend(env2: Env[T]): Env[T] = new Env[T](m ++ env2.m)

    /**
     * Builds the next location id from the current size: a store holding two entries yields "l_3".
     */
    def newId(): String =  "l_" + (m.size + 1)

    def pprint: String = {
      "[" + m.map { case (t, v) => t.pprint + " -> " + v.pprint }.mkString(", ") + "]"
    }

    def toLatex: String = {
      "[" + m.map { case (t, v) => t.toLatex + " \\mapsto " + v.toLatex }.mkString(", ") + "]"
    }
  }

  /**
   * Explicit runs closure bodies in an extended captured environment; any other mode substitutes
   * the argument into the body.
   */
  object SubstitutionModel extends Enumeration {
    type SubstitutionModel = Value
    val Explicit, Implicit = Value
  }

  import SubstitutionModel._

  /**
   * One stack frame: a term together with the environment its variables are looked up in.
   */
  case class IContext(t: IntrinsicTerm, env: Env[IVar])

  /**
   * Entry point that seeds the recording lists with the unreduced term, using env and mu for the
   * first configuration. It resets FV from the term and then runs the trampoline to a value.
   */
  def apply(t: IntrinsicTerm, env: Env[IVar] = new Env[IVar], mu: Env[ILoc] = new Env[ILoc])(substitutionMode: SubstitutionModel = Explicit): IValue = {
    val c = List(IContext(t, env))
    latex = List(reconstructITerm(c).derivationTree)
    configurations = List(IConfLatex(reconstructITerm(c).derivationTreeRaw, env.toLatex, mu.toLatex))
    FV = parseFV(t)
    nFV = FV.size
    apply(c, mu, substitutionMode).step
  }

  /**
   * Matches the head frame, and sometimes the frame below it, against the rules in order. Rule
   * cases yield Step, focusing and plugging yield More, and a lone value yields Done. A stack that
   * fits no case throws a MatchError.
   */
  def apply(c: List[IContext], mu: Env[ILoc], substitutionMode: SubstitutionModel): Trampoline = c match {
    // Lookup
    case IContext(x: IVar, env) :: xs => Step(c, IContext(env.lookup(x).getOrElse(throw new VariableNotFoundException(x)), env) :: xs, mu, s => apply(s, mu, substitutionMode))(substitutionMode)

    // IIte
    case IContext(IIte(b: IBool, t2, t3), env1) :: xs if b == IBool(true) => Step(c, IContext(t2, env1) :: xs, mu, s => apply(s, mu, substitutionMode))(substitutionMode) // E-IfTrue
    // The IBool guards pick the branch, so a condition must already be a literal boolean before
    // either rule fires.
    case IContext(IIte(b: IBool, t2, t3), env1) :: xs if b == IBool(false) => Step(c, IContext(t3, env1) :: xs, mu, s => apply(s, mu, substitutionMode))(substitutionMode) // E-IfFalse

    // IApp
    case IContext(ILambda(x, body), env1) :: xs => Step(c, IContext(IClosure(x, body, env1, substitutionMode), env1) :: xs, mu, s => apply(s, mu, substitutionMode))(substitutionMode)
    // Explicit mode runs the body in the closure's captured environment extended with the
    // parameter, so the parameter shadows a captured binding of its name.
    case IContext(IApp(IClosure(x, body, env2, _), v2: IValue), env1) :: xs if substitutionMode == Explicit =>
      // The continuation reuses mu, because applying a closure leaves the store unchanged.
      Step(c, IContext(body, env2.extend(x -> v2)) :: xs, mu, s => apply(s, mu, substitutionMode))(substitutionMode)

    // Implicit substitution
    case IContext(IApp(IClosure(x, body, _, _), v2: IValue), env1) :: xs if substitutionMode != Explicit =>
      // The substituted body keeps the caller's environment env1, not the closure's captured one.
      Step(c, IContext(subst(body, x, v2), env1) :: xs, mu, s => apply(s, mu, substitutionMode))(substitutionMode)

    // IAdd
    case IContext(IAdd(INumber(v1), INumber(v2)), env) :: xs => // E-Add
    // E-Add fires only once both operands are INumber literals; 1 + 2 becomes INumber(3).
    Step(c, IContext(INumber(v1 + v2), env) :: xs, mu, s => apply(s, mu, substitutionMode))(substitutionMode)

    // IAsc
    case IContext(IAsc(n: IValue, tpe), env) :: xs => Step(c, IContext(n, env) :: xs, mu, s => apply(s, mu, substitutionMode))(substitutionMode) // E-Asc

    // Effects
    case IContext(IRef(v: IValue), env1) :: xs => // E-RefV
      // The id depends on the store's size, so allocation order gives l_1, l_2 and so on.
      val l = ILoc(mu.newId(), v.tpe)
      val newMu = mu.extend(l -> v)
      // The continuation closes over newMu rather than mu; this threads the new location into
      // every later step.
      Step(c, IContext(l, env1) :: xs, newMu, s => apply(s, newMu, substitutionMode))(substitutionMode)

    case IContext(IDeref(l:ILoc), env1) :: xs => // E-DerefLoc
      // A location missing from the store throws LocationFoundOnInitException.
      Step(c, IContext(mu.lookup(l).getOrElse(throw new LocationFoundOnInitException(l)), env1) :: xs, mu, s => apply(s, mu, substitutionMode))(substitutionMode)

    case IContext(IAssign(l:ILoc, v:IValue), env1) :: xs => // E-Assign
      val newMu = mu.extend(l -> v)
      Step(c, IContext(IUnit(), env1) :: xs, newMu, s => apply(s, newMu, substitutionMode))(substitutionMode)

    /* The following contexts cause a computation to become "more serious."
       Makes it so we only need to take a sub-term of a term by a single frame. Eg, let t = t1 t2, t1 is not
       a sub-term of t. However, [-t2] (IApp(IHole(), t2)) is now a context, transforming t into [t1]t2. This gets to
       the latter, which is a sub-term of t, allowing the search to recurse down it. */

    // IApp Contexts
    case IContext(IApp(c1: ISerious, c2), env1) :: xs if c2 != null =>
      // Pushes the serious left operand as the new focus, above a frame IApp(IHole, t2). Left
      // operands are tried first because this case precedes the right-operand one.
      More(() => apply(
          IContext(c1, env1) :: IContext(IApp(IHole(), c2), env1) :: xs, mu, substitutionMode
        ))
    // The argument is focused only when the function side is already a closure.
    case IContext(IApp(c1: IClosure, c2: ISerious), env1) :: xs =>
      More(() => apply(
        IContext(c2, env1) :: IContext(IApp(c1, IHole()), env1) :: xs, mu, substitutionMode
      ))

    // IAdd Contexts
    case IContext(IAdd(c1: ISerious, c2), env1) :: xs if c2 != null =>
      More(() => apply(
        IContext(c1, env1) :: IContext(IAdd(IHole(), c2), env1) :: xs, mu, substitutionMode
      ))
    case IContext(IAdd(c1: INumber, c2: ISerious), env1) :: xs =>
      More(() => apply(
        IContext(c2, env1) :: IContext(IAdd(c1, IHole()), env1) :: xs, mu, substitutionMode
      ))

    // IIte
    case IContext(IIte(c1: ISerious, c2, c3), env1) :: xs =>
      // Only the condition is focused; the branches stay unevaluated inside the frame.
      More(() => apply(
        IContext(c1, env1) :: IContext(IIte(IHole(), c2, c3), env1) :: xs, mu, substitutionMode
      ))

    // IAsc
    case IContext(IAsc(c1: ISerious, tpe), env1) :: xs =>
      More(() => apply(
        IContext(c1, env1) :: IContext(IAsc(IHole(), tpe), env1) :: xs, mu, substitutionMode
      ))

    // Effects
    case IContext(IRef(c: ISerious), env1) :: xs => // E-Ref-Ctx
      More(() => apply(
        IContext(c, env1) :: IContext(IRef(IHole()), env1) :: xs, mu, substitutionMode
      ))
    case IContext(IDeref(c: ISerious), env1) :: xs => // E-DeRef-Ctx
      More(() => apply(
        IContext(c, env1) :: IContext(IDeref(IHole()), env1) :: xs, mu, substitutionMode
      ))
    case IContext(IAssign(c1: ISerious, c2), env1) :: xs if c2 != null => // E-Assign1
      More(() => apply(
        IContext(c1, env1) :: IContext(IAssign(IHole(), c2), env1) :: xs, mu, substitutionMode
      ))
    // The right side is focused only once the left has become a location.
    case IContext(IAssign(l: ILoc, c: ISerious), env1) :: xs => // E-Assign2
      More(() => apply(
        IContext(c, env1) :: IContext(IAssign(l, IHole()), env1) :: xs, mu, substitutionMode
      ))

    // terminating case
    case IContext(v: IValue, env1) :: Nil => Done(v)

    // after filling hole with result, step again
    case IContext(v: IValue, env1) :: IContext(IIte(IHole(), t1, t2), env2) :: xs => More(() => apply(IContext(IIte(v, t1, t2), env2) :: xs, mu, substitutionMode))
    // The value plugs back into the frame's hole, and the result takes that frame's environment
    // env2, not the value's env1.
    case IContext(v: IValue, env1) :: IContext(IApp(IHole(), t2), env2) :: xs => More(() => apply(IContext(IApp(v, t2), env2) :: xs, mu, substitutionMode))
    case IContext(v: IValue, env1) :: IContext(IApp(v1, IHole()), env2) :: xs => More(() => apply(IContext(IApp(v1, v), env2) :: xs, mu, substitutionMode))
    case IContext(v: IValue, env1) :: IContext(IAdd(IHole(), t2), env2) :: xs => More(() => apply(IContext(IAdd(v, t2), env2) :: xs, mu, substitutionMode))
    case IContext(v: IValue, env1) :: IContext(IAdd(v1, IHole()), env2) :: xs => More(() => apply(IContext(IAdd(v1, v), env2) :: xs, mu, substitutionMode))
    case IContext(v: IValue, env1) :: IContext(IAsc(IHole(), tpe), env2) :: xs => More(() => apply(IContext(IAsc(v, tpe), env2) :: xs, mu, substitutionMode))

    // Effects
    case IContext(v: IValue, _) :: IContext(IRef(IHole()), env2) :: xs => More(() => apply(IContext(IRef(v), env2) :: xs, mu, substitutionMode))
    case IContext(v: IValue, _) :: IContext(IDeref(IHole()), env2) :: xs => More(() => apply(IContext(IDeref(v), env2) :: xs, mu, substitutionMode))
    case IContext(v: IValue, _) :: IContext(IAssign(IHole(), t2), env2) :: xs => More(() => apply(IContext(IAssign(v, t2), env2) :: xs, mu, substitutionMode))
    case IContext(v: IValue, _) :: IContext(IAssign(v1, IHole()), env2) :: xs => More(() => apply(IContext(IAssign(v1, v), env2) :: xs, mu, substitutionMode))
  }

  /**
   * Folds the stack back into one term by plugging each head into the next frame's hole. For
   * example, [t1, IApp(IHole, t2)] becomes IApp(t1, t2). An empty stack or a frame with no hole
   * case throws an Error.
   */
  @tailrec def reconstructITerm(c: List[IContext]): IntrinsicTerm = c match {
    // terminating case
    case IContext(t, env1) :: Nil => t

    // after filling hole with result, step again
    case IContext(v, env1) :: IContext(IIte(IHole(), t1, t2), env2) :: xs => reconstructITerm(IContext(IIte(v, t1, t2), env2) :: xs)
    case IContext(v, env1) :: IContext(IApp(IHole(), t2), env2) :: xs => reconstructITerm(IContext(IApp(v, t2), env2) :: xs)
    case IContext(v, env1) :: IContext(IApp(v1, IHole()), env2) :: xs => reconstructITerm(IContext(IApp(v1, v), env2) :: xs)
    case IContext(v, env1) :: IContext(IAdd(IHole(), t2), env2) :: xs => reconstructITerm(IContext(IAdd(v, t2), env2) :: xs)
    case IContext(v, env1) :: IContext(IAdd(v1, IHole()), env2) :: xs => reconstructITerm(IContext(IAdd(v1, v), env2) :: xs)
    case IContext(v, env1) :: IContext(IAsc(IHole(), tpe), env2) :: xs => reconstructITerm(IContext(IAsc(v, tpe), env2) :: xs)

    // Effects
    case IContext(v, _) :: IContext(IRef(IHole()), env2) :: xs => reconstructITerm(IContext(IRef(v), env2) :: xs)
    case IContext(v, _) :: IContext(IDeref(IHole()), env2) :: xs => reconstructITerm(IContext(IDeref(v), env2) :: xs)
    case IContext(v, _) :: IContext(IAssign(IHole(), t2), env2) :: xs => reconstructITerm(IContext(IAssign(v, t2), env2) :: xs)
    case IContext(v, _) :: IContext(IAssign(v1, IHole()), env2) :: xs => reconstructITerm(IContext(IAssign(v1, v), env2) :: xs)

    // failure case
    case _ => throw new Error("wrong" + c)
  }

  /**
   * Each result is either finished, a deferred More thunk, or a recorded Step whose continuation a
   * takes the new stack.
   */
  trait Trampoline {
    // Runs the computation, recording a derivation tree and configuration for every reduction step
    def step: IValue = this match {
      case Done(a) => a
      case More(a) => a().step
      case Step(_, s2, mu, t) =>
        // Flags the focused term so the rebuilt derivation tree marks it. The flag is cleared
        // before continuing so later trees do not show it.
        s2(0).t.highlight = true
        val iterm = reconstructITerm(s2)
        latex = latex :+ iterm.derivationTree
        // Stores the raw tree with the focused frame's environment and this step's store, matching
        // the entry apply's first configuration.
        configurations = configurations :+ IConfLatex(iterm.derivationTreeRaw, s2(0).env.toLatex, mu.toLatex)
        s2(0).t.highlight = false
        t(s2).step
    }
  }

  case class Done(a: IValue) extends Trampoline

  case class More(a: () => Trampoline) extends Trampoline

  /**
   * substitutionMode sits in a second parameter list, so it is outside pattern matching and
   * equality; step matches on the first four fields only.
   */
  case class Step(s1 : List[IContext], s2: List[IContext], mu: Env[ILoc], a: (List[IContext] => Trampoline))(val substitutionMode: SubstitutionModel) extends Trampoline

}
