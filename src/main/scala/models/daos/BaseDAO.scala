package models.daos

import scala.concurrent.Future

import slick.jdbc.H2Profile.api._

/**
  * Inserts into the table of tableQ, in the database that the settings name.
  */
abstract class BaseDAO[T <: Table[A], A] extends AbstractBaseDAO[T, A] {
  val tableQ: TableQuery[T]

  def insert(row: A): Future[Int] = BaseDAO.db.run(tableQ += row)
}

object BaseDAO {
  // One database for every DAO, opened on first use; its URL applies schema.sql on connecting.
  lazy val db: Database = Database.forConfig("slick.dbs.default.db")
}
