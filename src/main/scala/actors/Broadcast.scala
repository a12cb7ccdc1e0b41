/*
 * Wraps a Message for the manager actor to fan out.
 */
package actors

import models.entities.Message

case class Broadcast(m: Message)
