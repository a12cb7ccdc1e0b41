package controllers

import javax.inject.{Inject, Singleton}

import actors.{ChatActor, ManagerActor}
import akka.actor.ActorSystem
import akka.stream.Materializer
import models.daos.MessageDAO
import play.api.libs.json.JsValue
import play.api.libs.streams.ActorFlow
import play.api.mvc.WebSocket

@Singleton
class ChatController @Inject()(messageDAO: MessageDAO)(implicit system: ActorSystem, mat: Materializer) {
  // The one top-level actor that ChatActor sends each message to, made once with the controller.
  system.actorOf(ManagerActor.props(), "manager")

  // Each client's ChatActor is the child named flowActor of a top-level actor that ActorFlow makes.
  def socket: WebSocket = WebSocket.accept[JsValue, JsValue] { _ =>
    ActorFlow.actorRef(out => ChatActor.props(out, messageDAO))
  }
}
