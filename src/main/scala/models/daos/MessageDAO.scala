/*
 * Points the shared insert at the MESSAGES table; ChatController hands an instance to each
 * ChatActor.
 */
package models.daos

import models.entities.Message
import models.persistence.SlickTables
import models.persistence.SlickTables.MessagesTable
import slick.lifted.TableQuery

class MessageDAO extends BaseDAO[MessagesTable, Message] {
  override val tableQ: TableQuery[MessagesTable] = SlickTables.messagesTableQ
}
