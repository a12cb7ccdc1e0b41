package models.persistence

import java.sql.Timestamp

import models.entities.{Message, Supplier}
import slick.jdbc.H2Profile.api._

/**
  * The tables of schema.sql, whose unquoted names H2 keeps in upper case; their ids are generated
  * by the database.
  */
object SlickTables {

  class SuppliersTable(tag: Tag) extends Table[Supplier](tag, "SUPPLIERS") {
    def id = column[Long]("ID", O.PrimaryKey, O.AutoInc)
    def name = column[String]("NAME")
    def * = (id, name) <> (Supplier.tupled, Supplier.unapply)
  }

  val suppliersTableQ = TableQuery[SuppliersTable]

  class MessagesTable(tag: Tag) extends Table[Message](tag, "MESSAGES") {
    def id = column[Long]("ID", O.PrimaryKey, O.AutoInc)
    def message = column[String]("MESSAGE")
    def date = column[Timestamp]("DATE")
    def roomId = column[Long]("ROOM_ID")
    def * = (id, message, date, roomId) <> (Message.tupled, Message.unapply)
  }

  val messagesTableQ = TableQuery[MessagesTable]
}
