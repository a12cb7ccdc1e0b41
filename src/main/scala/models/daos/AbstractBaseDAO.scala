/*
 * Generic insert-only DAO interface over a table type T and its row type A.
 */
package models.daos

import scala.concurrent.Future

trait AbstractBaseDAO[T, A] {
  def insert(row: A): Future[Int]
}
