/*
 * Per-connection actor: client JSON becomes a stored Message broadcast through /user/manager, and
 * Messages it receives are sent back out as JSON.
 */
package actors

import java.sql.Timestamp
import java.util.Date

import akka.actor.{Actor, ActorRef, Props}
import models.daos.MessageDAO
import models.entities.Message
import play.api.libs.json.{JsValue, Json}

object ChatActor {
  def props(out: ActorRef, messageDAO: MessageDAO) = Props(classOf[ChatActor], out, messageDAO)
}

class ChatActor(out: ActorRef, messageDAO: MessageDAO) extends Actor{
  implicit val messageWrites = Json.writes[Message]
  println(self.path)

  def receive = {
    case msg: JsValue =>
      // as[...] throws if roomId or message is missing or mistyped.
      val roomId = (msg \ "roomId").as[Long]
      val message = (msg \ "message").as[String]
      val date = new Date()
      // Id 0 is passed for every new message.
      val me = Message(0, message, new Timestamp(date.getTime), roomId)
      messageDAO.insert(me)
      context.actorSelection("/user/manager") ! Broadcast(me)
    case m:Message => out ! Json.toJson(m)
    case other => println("no entendi tu mensaje ", other)
  }
}
