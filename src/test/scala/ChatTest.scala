/*
 * End-to-end check of the chat websocket. It starts a production Play server on a port the system
 * picks and connects two JDK WebSocket clients to /chat. It checks that a room-1 message reaches
 * both clients and is stored with its room. It then checks that a message without roomId closes
 * only its sender's socket, while the other client keeps chatting.
 */
import java.net.URI
import java.net.http.{HttpClient, WebSocket}
import java.util.concurrent.{CompletableFuture, CompletionStage, LinkedBlockingQueue, TimeUnit}

import scala.concurrent.Await
import scala.concurrent.duration._

import models.daos.BaseDAO
import models.persistence.SlickTables
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.libs.json.{JsValue, Json}
import play.core.server.{ProdServerStart, RealServerProcess, Server}
import slick.jdbc.H2Profile.api._

class ChatTest {
  /**
   * Opens its socket on construction, waiting up to 10 seconds, and queues each complete JSON text
   * message it receives.
   */
  class Client(port: Int) extends WebSocket.Listener {
    val received = new LinkedBlockingQueue[JsValue]()
    val closed = new CompletableFuture[Integer]()
    private val text = new StringBuilder
    val socket: WebSocket = HttpClient.newHttpClient().newWebSocketBuilder()
      .buildAsync(URI.create(s"ws://localhost:$port/chat"), this).get(10, TimeUnit.SECONDS)

    override def onText(ws: WebSocket, data: CharSequence, last: Boolean): CompletionStage[_] = {
      text.append(data)
      // A message may arrive in several fragments; only the last one completes the text to parse.
      if (last) { received.add(Json.parse(text.toString)); text.clear() }
      // Asks for one more message; without this the listener receives nothing further.
      ws.request(1)
      null
    }
    /**
     * Records the close status so the test can wait for the server to close the socket.
     */
    override def onClose(ws: WebSocket, status: Int, reason: String): CompletionStage[_] = { closed.complete(status); null }

    def send(json: String): Unit = socket.sendText(json, true).get(10, TimeUnit.SECONDS)
    /**
     * Waits up to 10 seconds and fails the test if nothing arrives.
     */
    def next(): JsValue = Option(received.poll(10, TimeUnit.SECONDS)).getOrElse(fail("no message arrived"))
  }

  @Test def everyClientReceivesEachMessageAndABadMessageClosesOnlyItsSender(): Unit = {
    // Port 0 lets the system choose a free port, which is read back from httpPort.
    System.setProperty("http.port", "0")
    val server = ProdServerStart.start(new RealServerProcess(Nil)).asInstanceOf[Server]
    try {
      val port = server.httpPort.get
      val first = new Client(port)
      first.send("""{"roomId": 1, "message": "first here"}""")
      assertEquals("first here", (first.next() \ "message").as[String])

      val second = new Client(port)
      second.send("""{"roomId": 1, "message": "hi"}""")
      for (client <- Seq(first, second)) {
        val m = client.next()
        assertEquals(Set("id", "message", "date", "roomId"), m.as[Map[String, JsValue]].keySet)
        // Both clients get the same message, carrying id 0 rather than a database-generated id.
        assertEquals((0, "hi", 1), ((m \ "id").as[Int], (m \ "message").as[String], (m \ "roomId").as[Int]))
      }
      // ChatActor broadcasts without waiting for its insert, so the row may land a little later.
      val deadline = 10.seconds.fromNow
      def stored = Await.result(BaseDAO.db.run(SlickTables.messagesTableQ.filter(_.message === "hi").result), 10.seconds)
      // Polls every 50 ms until the row shows up or 10 seconds pass.
      while (stored.isEmpty && deadline.hasTimeLeft()) Thread.sleep(50)
      assertEquals(Seq(1L), stored.map(_.roomId))

      first.send("""{"message": "no room"}""")
      first.closed.get(10, TimeUnit.SECONDS)
      second.send("""{"roomId": 2, "message": "still here"}""")
      assertEquals("still here", (second.next() \ "message").as[String])
      // After its socket closed, first got nothing more, including second's room-2 message.
      assertTrue(first.received.isEmpty)
    } finally server.stop()
  }
}
