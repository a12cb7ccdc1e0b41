/*
 * Relays each broadcast message to every flowActor child of any top-level user actor, without room
 * filtering.
 */
package actors

import akka.actor.{Actor, Props}
import models.entities.Message

object ManagerActor {
  def props() = Props[ManagerActor]
}

class ManagerActor extends Actor {
  println(self.path)

  def receive = {
    case Broadcast(m: Message) =>
      context.actorSelection("/user/*/flowActor") ! m
  }
}
