package controllers

import javax.inject.Inject

import play.api.routing.Router.Routes
import play.api.routing.SimpleRouter
import play.api.routing.sird._

/**
  * The routes, named by play.http.router in application.conf.
  */
class ChatRouter @Inject()(chat: ChatController) extends SimpleRouter {
  override def routes: Routes = {
    case GET(p"/chat") => chat.socket
  }
}
