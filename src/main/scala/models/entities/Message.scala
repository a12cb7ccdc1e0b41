/*
 * A row of the MESSAGES table; the database generates id on insert.
 */
package models.entities

import java.sql.Timestamp

case class Message(id: Long, message: String, date: Timestamp, roomId: Long)
