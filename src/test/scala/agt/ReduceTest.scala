/*
 * Runs Reduce on parsed, intrinsified terms under each substitution model. It checks final values
 * and the counts of recorded steps and configurations. It also checks lexical scoping, distinct
 * locations and the exceptions for unbound names and unknown locations.
 */
package agt

import agt.IntrinsicSyntax._
import agt.Intrinsify.{LocationFoundOnInitException, VariableNotFoundException}
import agt.Reduce.{Env, SubstitutionModel}
import agt.Syntax.IntType
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class ReduceTest {
  /**
   * Reduce takes the term in its first parameter list and the mode in its second.
   */
  def reduce(s: String, mode: SubstitutionModel.Value): IValue = Reduce(Intrinsify(Parser.parse(s).get))(mode)

  def bothModes(s: String, expected: IValue): Unit =
    // SubstitutionModel is an Enumeration, so values lists every mode.
    SubstitutionModel.values.foreach(mode => assertEquals(expected, reduce(s, mode), s"$s under $mode"))

  @Test def reducesTheSampleAndRecordsEveryStep(): Unit = {
    val sample = "(λx: Ref Int. (λy: Unit. !x) (x := 10)) (ref 4)"
    assertEquals(INumber(10), reduce(sample, SubstitutionModel.Implicit))
    // Implicit mode records 8 steps for the sample.
    assertEquals(8, Reduce.latex.size)
    // Explicit mode adds a step for each of the two lookups of x, and a run starts its record anew.
    assertEquals(INumber(10), reduce(sample, SubstitutionModel.Explicit))
    assertEquals(10, Reduce.latex.size)
    assertEquals(10, Reduce.configurations.size)
    // The ninth configuration, inside the inner λ's body, binds x to the location and y to unit.
    assertEquals("[x \\mapsto l_1, y \\mapsto \\unit]", Reduce.configurations(8).env)
    assertEquals("[l_1 \\mapsto 10]", Reduce.configurations.last.store)
  }

  @Test def reducesEveryForm(): Unit = {
    bothModes("(λf: Int -> Int. f (if false then 1 else (2 :: Int))) (λn: Int. n + 1)", INumber(3))
    bothModes("if true then unit else unit", IUnit())
    bothModes("(λb: Bool. b :: Bool) true", IBool(true))
  }

  @Test def bindersScopeLexically(): Unit = {
    bothModes("(λx: Int. (λx: Int. x) 2) 1", INumber(2))
    // f was made where x is 1, so the inner binding x = 5 must not be seen, giving 1.
    bothModes("(λx: Int. (λf: Int -> Int. (λx: Int. f 0) 5) (λy: Int. x)) 1", INumber(1))
    // A closure's body runs in what it captured and its argument; the caller's g and y stay out.
    assertEquals("<λw: Int. z, [z -> 3]>",
      reduce("(λg: Int -> Int -> Int. (λy: Int. g y) 3) (λz: Int. λw: Int. z)", SubstitutionModel.Explicit).pprint)
  }

  @Test def locationsAreDistinct(): Unit =
    // a holds 1 and b is set from 2 to 5, so the sum is 6 only if the two refs got different
    // locations.
    bothModes("(λa: Ref Int. (λb: Ref Int. (λu: Unit. !a + !b) (b := 5)) (ref 2)) (ref 1)", INumber(6))

  @Test def unboundNamesAndUnknownLocationsThrow(): Unit = {
    assertThrows(classOf[VariableNotFoundException], () => Reduce(IVar("x", IntType))())
    assertThrows(classOf[LocationFoundOnInitException], () => Reduce(IDeref(ILoc("l_1", IntType)))())
    // An environment passed as the second argument supplies x, so the same variable now yields 7.
    assertEquals(INumber(7), Reduce(IVar("x", IntType), new Env[IVar](Map(IVar("x", IntType) -> INumber(7))))())
  }
}
